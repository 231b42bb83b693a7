/*
 * Logs the user out as soon as it is shown. It sets the has_been_quit flag, broadcasts an
 * outgoing-unregister action, wipes the MyPrefs preferences, and disconnects XMPP and unbinds the
 * chat service when connected. The OK button and Back both close every activity in the task and
 * restart at SplashScreen.
 */
package com.mimenia.mbuzzzglobal.wizards;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.ui.ChatApplication;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.utils.PreferencesProviderWrapper;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;

public class DialogActivity extends Activity implements View.OnClickListener {

	Button ok_btn;
	SharedPreferences preferences;
	XMPPHandler xmppHandler;
	private ChatApplication mChatApp;
	private PreferencesProviderWrapper prefProviderWrapper;

	public DialogActivity() {
		mChatApp = ChatApplication.getInstance();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		prefProviderWrapper = new PreferencesProviderWrapper(this);
		xmppHandler = XMPPHandler.getInstance();

		prefProviderWrapper.setPreferenceBooleanValue(
				"has_been_quit", true);

		Intent i = new Intent(
				"com.mimenia.mbuzzzglobal.service.ACTION_OUTGOING_UNREGISTER");
		// Receivers of the unregister action get RecentHistoryActivity as the outgoing_activity
		// component.
		i.putExtra("outgoing_activity",
				new ComponentName(this, RecentHistoryActivity.class));
		sendBroadcast(i);

		// Removes every key in MyPrefs; commit writes before the next step runs.
		SharedPreferences.Editor mEditor = preferences.edit();
		mEditor.clear();
		mEditor.commit();

		// Disconnect and unbind happen only when a handler exists and reports a live connection.
		if (xmppHandler != null && xmppHandler.isConnected()) {
			xmppHandler.disconnect();
			mChatApp.UnbindService();
		}

		ok_btn = (Button) findViewById(R.id.ok_btn_id);
		ok_btn.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.ok_btn_id:
			disconnect();
			break;
		}

	}

	@Override
	public void onBackPressed() {

		// finishAffinity closes this task's activities before SplashScreen starts, so Back cannot
		// return to screens opened before logout.
		finishAffinity();
		Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
		startActivity(intent);
	}

	/**
	 * Runs the same sequence as onBackPressed.
	 */
	private void disconnect() {

		finishAffinity();
		Intent intent = new Intent(getApplicationContext(), SplashScreen.class);
		startActivity(intent);

	}

}
