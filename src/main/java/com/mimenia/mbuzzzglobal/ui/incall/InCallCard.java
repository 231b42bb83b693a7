/*
 * Shows one SIP call on screen: the caller's name, number and photo, a status line, a call timer,
 * accept and end buttons, and a row of speaker, mute, bluetooth and keypad toggles. A call session
 * enters through setCallState, which refreshes the name, status text, timer and button visibility,
 * then saves the session's values so the next update can be compared with them. Taps go through
 * onClick to the IOnCallActionTrigger listener as trigger codes, and the end buttons also call the
 * hosting context as an OnDisconnectListener. Contact details are looked up on a background thread
 * and delivered through a static handler that drops results for a caller no longer shown.
 */
package com.mimenia.mbuzzzglobal.ui.incall;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.api.SipCallSession;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.api.SipUri;
import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.models.CallerInfo;
import com.mimenia.mbuzzzglobal.service.SipService;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.utils.ContactsAsyncHelper;
import com.mimenia.mbuzzzglobal.utils.CustomDistribution;
import com.mimenia.mbuzzzglobal.utils.Log;
import com.mimenia.mbuzzzglobal.utils.PreferencesProviderWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * View for call card
 */
public class InCallCard extends FrameLayout implements View.OnClickListener {

	/**
	 * Tag for this class's Log calls.
	 */
	private static final String THIS_FILE = "InCallCard";

	/**
	 * Created on the thread that builds the card; onLayout posts postLayout to it.
	 */
	private final Handler handler = new Handler();

	/**
	 * Toggle states of this card: each new card starts with all off, as its icons show. Value 1
	 * means off and 2 means on.
	 */
	public int SPEAKER_COUNT = 1;
	public int MUTE_COUNT = 1;
	public int DTMF_COUNT = 1;
	/**
	 * BLUETOOTH_CODE is shared by the speaker and bluetooth branches of onClick, so speaker
	 * toggles only while bluetooth is off and bluetooth only while speaker is off.
	 */
	public int BLUETOOTH_CODE = 1;

	/**
	 * Only logs the width-to-height ratio, read 100 ms after a layout change so the new size is in
	 * place; for example 1080 by 1920 logs 0.5625.
	 */
	private final Runnable postLayout = new Runnable() {
		@Override
		public void run() {

			float width = InCallCard.this.getWidth();
			float height = InCallCard.this.getHeight();

			// Skips the log while either size is still zero, as before the first layout pass.
			if (width > 0.0f && height > 0.0f) {
				float ratio = width / height;
				Log.d(THIS_FILE, "Current ratio is " + ratio);
			}
		}
	};

	// Main screen elements
	private IOnCallActionTrigger onTriggerListener;

	/**
	 * These view fields are filled in by initControllerView.
	 */
	private ImageView photo;
	private TextView remoteName;
	private TextView mTVCallerNumber;

	private Chronometer elapsedTime;
	// Cache values

	private String cachedRemoteUri = "";

	/**
	 * The same start values are restored by setCallState when the session becomes null, so the
	 * next session is compared against them.
	 */
	private int cachedInvState = -1;
	private int cachedMediaState = 4;

	private boolean cachedCanRecord = false;
	private boolean cachedIsRecording = false;
	private boolean cachedIsHold = false;
	private boolean cachedVideo = false;
	private boolean cachedZrtpActive;
	private boolean cachedZrtpVerified;
	/**
	 * The call shows video only when both are true: hasVideo comes from the session's media,
	 * canVideo from the "use_video" preference read once in the constructor.
	 */
	private boolean hasVideo = false;
	private boolean canVideo = false;

	/**
	 * Current session, or null when none; onClick and terminate check it before use.
	 */
	private SipCallSession callInfo;

	private ImageView speakers, mute, bluetooth, dtmf;



	private TextView mtVStatusMessage;
	/**
	 * Holds the call id set in updateQuickActions; onClick declares its own local id that hides
	 * this field.
	 */
	int id;
	/**
	 * "MyPrefs" store, read for the fdate and fnumber keys when a call ends.
	 */
	SharedPreferences preferences;
	OnDisconnectListener disconnectListener;
	/**
	 * Created only when SipManager.LOCALCDRDB is set and otherwise null, so it is checked before
	 * use.
	 */
	CdrDataBaseAdapter dataBaseAdapter;
	ImageButton btnaccept, btnend, mEndCenterButton;

	/**
	 * Row of in-call toggles: hidden while ringing or after the call ends, shown once the call is
	 * confirmed and not held.
	 */
	LinearLayout mLLCallFunctions;

	private PreferencesProviderWrapper prefs;

	/**
	 * The layout is inflated into this frame before initControllerView runs, because that method
	 * looks up ids in the inflated views.
	 */
	public InCallCard(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.in_call_ex, this, true);
		preferences = context.getSharedPreferences("MyPrefs",
				Context.MODE_PRIVATE);
		if (SipManager.LOCALCDRDB) {
			dataBaseAdapter = new CdrDataBaseAdapter(context);
		}
		prefs = new PreferencesProviderWrapper(context);
		canVideo = prefs.getPreferenceBooleanValue("use_video");
		initControllerView();

		// The hosting context must implement OnDisconnectListener; otherwise this cast throws
		// ClassCastException.
		disconnectListener = (OnDisconnectListener) context;

	}

	/**
	 * InflateViews
	 */
	private void initControllerView() {

		// Each id must exist in in_call_ex; a missing one leaves a null field and the later
		// setColorFilter or setOnClickListener call throws NullPointerException.
		mLLCallFunctions = (LinearLayout) findViewById(R.id.LLCallFunctions);
		this.photo = (ImageView) findViewById(R.id.IVCallerPhoto);
		this.remoteName = (TextView) findViewById(R.id.MTVCallerName);
		this.mTVCallerNumber = (TextView) findViewById(R.id.TVCallerNumber);
		this.mtVStatusMessage = (TextView) findViewById(R.id.tVStatusMessage);
		this.elapsedTime = (Chronometer) findViewById(R.id.elapsedTime);

		speakers = (ImageView) findViewById(R.id.buttonSpeaker);
		mute = (ImageView) findViewById(R.id.buttonMute);
		bluetooth = (ImageView) findViewById(R.id.buttonBluetooth);
		dtmf = (ImageView) findViewById(R.id.buttonKeypad);

		// White tint matches the off state that every toggle starts in.
		speakers.setColorFilter(ContextCompat.getColor(getContext(),
				R.color.white_color));
		mute.setColorFilter(ContextCompat.getColor(getContext(),
				R.color.white_color));

		bluetooth.setColorFilter(ContextCompat.getColor(getContext(),
				R.color.white_color));
		dtmf.setColorFilter(ContextCompat.getColor(getContext(),
				R.color.white_color));

		// Accept and end appear together for a ringing incoming call; the center end button is
		// used for outgoing and connected calls.
		btnend = (ImageButton) findViewById(R.id.endButton);
		btnaccept = (ImageButton) findViewById(R.id.acceptButton);
		mEndCenterButton = (ImageButton) findViewById(R.id.endcenterButton);

		btnend.setOnClickListener(this);
		btnaccept.setOnClickListener(this);
		speakers.setOnClickListener(this);
		mute.setOnClickListener(this);
		bluetooth.setOnClickListener(this);
		dtmf.setOnClickListener(this);

		mEndCenterButton.setOnClickListener(this);

	}

	/**
	 * Set the call state.
	 * 
	 * @param aCallInfo
	 *            The call state.
	 */
	synchronized public void setCallState(SipCallSession aCallInfo) {
		callInfo = aCallInfo;

		// With no session the timer is stopped and every cached value goes back to its start
		// value.
		if (callInfo == null) {
			updateElapsedTimer();

			cachedInvState = -1;
			cachedMediaState = 4;
			cachedCanRecord = false;
			cachedIsRecording = false;
			cachedIsHold = false;
			cachedVideo = false;
			cachedZrtpActive = false;
			cachedZrtpVerified = false;
		} else {
			Log.d(THIS_FILE, "Set call state : " + callInfo.getCallState());
			// These updates run before the cache is refreshed below, so updateQuickActions and
			// updateRemoteName compare the new session with the previous one; refreshing the cache
			// first would make every change look like no change.
			updateRemoteName();
			updateCallStateBar();
			updateQuickActions();
			updateCallStatus();
			updateElapsedTimer();

			cachedInvState = callInfo.getCallState();
			cachedMediaState = callInfo.getMediaStatus();
			cachedCanRecord = callInfo.canRecord();
			cachedIsRecording = callInfo.isRecording();
			cachedIsHold = callInfo.isLocalHeld();
			cachedVideo = callInfo.mediaHasVideo();
			hasVideo = callInfo.mediaHasVideo();
			cachedZrtpActive = callInfo.getHasZrtp();
			cachedZrtpVerified = callInfo.isZrtpSASVerified();

			// Toggle the in-call screen depending on video.
			if (onTriggerListener != null) {
				// Sends true only when the media has video and the preference allows it.
				onTriggerListener
						.onDisplayVideo(hasVideo && canVideo);

			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (changed) {
			// A delayed post is queued only when the bounds actually changed.
			handler.postDelayed(postLayout, 100);
		}
		super.onLayout(changed, left, top, right, bottom);
	}

	private void updateQuickActions() {

		// Returns early when all eight watched values match the cache; a repeated update with the
		// same state only logs.
		if (cachedInvState == callInfo.getCallState()
				&& cachedMediaState == callInfo.getMediaStatus()
				&& cachedIsRecording == callInfo.isRecording()
				&& cachedCanRecord == callInfo.canRecord()
				&& cachedIsHold == callInfo.isLocalHeld()
				&& cachedVideo == callInfo.mediaHasVideo()
				&& cachedZrtpActive == callInfo.getHasZrtp()
				&& cachedZrtpVerified == callInfo.isZrtpSASVerified()) {
			Log.d(THIS_FILE, "Nothing changed, ignore this update");
			return;
		}
		id = callInfo.getCallId();

		boolean enableDialpadButton = callInfo.isBeforeConfirmed()
				&& callInfo.isIncoming();
		enableDialpadButton |= !callInfo.isAfterEnded()
				&& (!callInfo.isBeforeConfirmed()
				|| !callInfo.isIncoming() && callInfo.isBeforeConfirmed());

		boolean enableHoldButton = !callInfo.isAfterEnded()
				&& !callInfo.isBeforeConfirmed();

		boolean showHoldButton = callInfo.isActive();
		// Media status 1 or 3
		showHoldButton &= (callInfo.getMediaStatus() == 1 || callInfo
				.getMediaStatus() == 3);

		boolean enableAddCallButton = !callInfo.isAfterEnded();

		boolean showRecordStart = CustomDistribution.supportCallRecord()
				&& // Customization MUST enable this
				!callInfo.isRecording() && callInfo.canRecord();
		boolean showRecordStop = callInfo.isRecording();

		boolean enableTransferButton = !callInfo.isAfterEnded();
		boolean enableZrtpSasButton = callInfo.getHasZrtp() && !callInfo
				.isAfterEnded();

	}

	private void updateCallStateBar() {
		boolean activeCall = callInfo.isAfterEnded()
				|| callInfo.isLocalHeld() || callInfo.isRemoteHeld()
				|| !callInfo.isBeforeConfirmed() || callInfo.isIncoming();
		boolean incomingCall = callInfo.isBeforeConfirmed()
				&& callInfo.isIncoming() || callInfo.isAfterEnded();

	}

	private void updateRemoteName() {

		// The displayed number has every "OTT" removed, so "OTT12345" becomes "12345".
		String aRemoteUri = callInfo.getRemoteContact();
		String remoteNumber = SipUri.getDisplayedSimpleContact(aRemoteUri);
		remoteNumber = remoteNumber.replaceAll("OTT", "");

		// The lookup runs only when the remote URI differs, ignoring case, from the cached one;
		// repeated updates for the same caller start no new thread.
		if (aRemoteUri != null && !aRemoteUri.equalsIgnoreCase(cachedRemoteUri)) {
			cachedRemoteUri = aRemoteUri;
			SipUri.ParsedSipContactInfos uriInfos = SipUri
					.parseSipContact(cachedRemoteUri);
			StringBuffer statusTextBuffer = new StringBuffer();
			// Here we could try to find eventual "number@serveraddress" entries
			// in the call log of the phone
			String name = RecentHistoryActivity.getContactName(getContext(),
					remoteNumber);

			if (name == null) {
				name = remoteNumber;
			}

			remoteName.setText(name);
			if (callInfo.getAccId() != -1L) {
				SipProfile acc = SipProfile.getProfileFromDbId(getContext(),
						callInfo.getAccId(),
						new String[] { "id", "display_name" });
				if (acc != null && acc.display_name != null) {
					statusTextBuffer.append("SIP/" + acc.display_name + " : ");
				}
			} else {
				statusTextBuffer.append("SIP : ");
			}
			statusTextBuffer.append(uriInfos.userName);

			// The caller lookup runs off the UI thread. The result is handed to the static
			// handler, which updates the views unless the remote contact has changed since.
			final String lookupUri = cachedRemoteUri;
			// A message is sent only when a matching contact exists; otherwise the name set above
			// stays.
			Thread t = new Thread() {
				public void run() {

					// Try to get more info about this caller asynchronously
					CallerInfo callerInfo = CallerInfo
							.getCallerInfoFromSipUri(getContext(),
									lookupUri);
					if (callerInfo != null && callerInfo.contactExists) {
						LoadCallerInfoMessage lci = new LoadCallerInfoMessage(
								InCallCard.this, callerInfo);
						lci.remoteUri = lookupUri;
						userHandler.sendMessage(userHandler.obtainMessage(
								LOAD_CALLER_INFO, lci));
					}
				};
			};
			t.start();
		}

		// Clears the number line when the name shown is the number itself, so it isn't shown
		// twice.
		if (remoteNumber.equals(remoteName.getText())) {
			mTVCallerNumber.setText("");
		} else {
			mTVCallerNumber.setText(remoteNumber.replaceAll("OTT", ""));
		}

		if (cachedInvState != callInfo.getCallState()
				|| cachedMediaState != callInfo.getMediaStatus()) {
			int newColor = 0;

		}

	}

	/**
	 * Carries the card to update, the contact found, and the URI the lookup was started for.
	 */
	private class LoadCallerInfoMessage {
		CallerInfo callerInfo;
		InCallCard target;
		String remoteUri;

		LoadCallerInfoMessage(InCallCard callCard, CallerInfo ci) {
			callerInfo = ci;
			target = callCard;
		}
	}

	private final static int LOAD_CALLER_INFO = 0;

	/**
	 * Being static, it is built when the class is first used, on that thread's looper, and it
	 * holds no card; each message carries its own target card.
	 */
	private static final Handler userHandler = new ContactLoadedHandler();

	private static class ContactLoadedHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// obtainMessage(what, obj) leaves arg1 at 0, which equals LOAD_CALLER_INFO, so this
			// case runs.
			switch (msg.arg1) {
			case LOAD_CALLER_INFO:
				LoadCallerInfoMessage lci = (LoadCallerInfoMessage) msg.obj;
				// Drops the result when the card has moved on to another caller since the lookup
				// started.
				if (!lci.remoteUri.equals(lci.target.cachedRemoteUri)) {
					break;
				}

				if (lci.callerInfo != null
						&& lci.callerInfo.contactContentUri != null) {
					// Adds hiRes=1 to the contact URI before the photo is loaded.
					lci.callerInfo.contactContentUri = lci.callerInfo.contactContentUri
							.buildUpon().appendQueryParameter("hiRes", "1")
							.build();
				}
				// call_dp_user_big is shown when no contact photo can be loaded.
				ContactsAsyncHelper.updateImageViewWithContactPhotoAsync(
						lci.target.getContext(), lci.target.photo,
						lci.callerInfo, R.drawable.call_dp_user_big);
				lci.target.remoteName.setText(lci.callerInfo.name);
				lci.target.photo.setContentDescription(lci.callerInfo.name);
				break;
			}
		}
	}

	/**
	 * Acts only on DISCONNECTED: an error text for the user replaces the timer, and with no text
	 * the status line is hidden.
	 */
	public void updateCallStatus() {

		if (callInfo.getCallState() == SipCallSession.InvState.DISCONNECTED) {
			String errmsg = callInfo.getErrMessageForUser();
			if (errmsg != null) {
				mtVStatusMessage.setText(errmsg);
				mtVStatusMessage.setVisibility(View.VISIBLE);
				elapsedTime.setVisibility(View.GONE);
			} else
				mtVStatusMessage.setVisibility(View.GONE);
		}

	}

	/**
	 * A null session stops the timer and hides the status line; otherwise the timer base is set
	 * from the connect start and the call state picks which buttons show.
	 */
	private void updateElapsedTimer() {
		if (callInfo == null) {
			elapsedTime.stop();
			elapsedTime.setVisibility(View.VISIBLE);
			mtVStatusMessage.setVisibility(View.GONE);

		} else {

			elapsedTime.setBase(callInfo.getConnectStart());
			int sigSecureLevel = callInfo.getTransportSecureLevel();
			boolean isSecure = callInfo.isMediaSecure()
					|| sigSecureLevel > 0;

			if (isSecure) {
				List<String> secureTxtList = new ArrayList<String>();
				if (sigSecureLevel == SipCallSession.TRANSPORT_SECURE_TO_SERVER) {
					secureTxtList.add(getContext().getString(
							R.string.transport_secure_to_server));
				} else if (sigSecureLevel == SipCallSession.TRANSPORT_SECURE_FULL) {
					secureTxtList.add(getContext().getString(
							R.string.transport_secure_full));
				}
				if (callInfo.isMediaSecure()) {
					secureTxtList.add(callInfo.getMediaSecureInfo());
				}
				String secInfo = TextUtils.join("\r\n", secureTxtList);

			}

			// CALLING, EARLY and CONNECTING share the setup layout; an incoming call in setup
			// shows the same controls as INCOMING.
			switch (callInfo.getCallState()) {
			case SipCallSession.InvState.CALLING:
			case SipCallSession.InvState.EARLY:
			case SipCallSession.InvState.CONNECTING:
				// Call being set up
				elapsedTime.setVisibility(View.INVISIBLE);
				if (callInfo.isIncoming()) {
					mtVStatusMessage.setText(getResources().getString(
							R.string.call_state_incoming));
					mLLCallFunctions.setVisibility(View.INVISIBLE);
					btnaccept.setVisibility(View.VISIBLE);
					btnend.setVisibility(View.VISIBLE);
					mEndCenterButton.setVisibility(View.GONE);

				} else {

					btnaccept.setVisibility(View.GONE);
					btnend.setVisibility(View.GONE);
					mEndCenterButton.setVisibility(View.VISIBLE);
				}

				break;
			case SipCallSession.InvState.INCOMING:
				// Incoming call
				mtVStatusMessage.setText(getResources().getString(
						R.string.call_state_incoming));
				mLLCallFunctions.setVisibility(View.INVISIBLE);
				btnaccept.setVisibility(View.VISIBLE);
				btnend.setVisibility(View.VISIBLE);
				mEndCenterButton.setVisibility(View.GONE);
				break;

			case SipCallSession.InvState.CONFIRMED:
				// Call confirmed

				btnaccept.setVisibility(View.GONE);
				btnend.setVisibility(View.GONE);
				mEndCenterButton.setVisibility(View.VISIBLE);
				// A held call stops and hides the timer, leaving the status line and toggle row as
				// they were.
				if (callInfo.isLocalHeld()) {
					elapsedTime.stop();
					elapsedTime.setVisibility(View.INVISIBLE);
				} else {
					// The chronometer counts from the base set above, so it shows time since
					// connect start, not since the last resume.
					elapsedTime.start();
					mtVStatusMessage.setVisibility(View.GONE);
					mLLCallFunctions.setVisibility(View.VISIBLE);
					elapsedTime.setVisibility(View.VISIBLE);
				}

				break;
			case SipCallSession.InvState.DISCONNECTED:
			case SipCallSession.InvState.NULL:
				// Call disconnected or not started
				mtVStatusMessage.setVisibility(View.GONE);
				elapsedTime.stop();

				// The timer was stopped just above, so its text, for example "02:15", is the final
				// duration written with the caller name into the entry keyed by the stored fdate
				// and fnumber, which default to "00:00" and "".
				if (SipManager.LOCALCDRDB) {
					String fdate = preferences.getString("fdate", "00:00");
					String fnumber = preferences.getString("fnumber", "");
					if (dataBaseAdapter != null)
						dataBaseAdapter.updateEntry(fdate, fnumber, remoteName
								.getText().toString(), elapsedTime.getText()
								.toString());

				}
				// After the call ends the timer stays on view with the final duration, and every
				// call button is hidden.
				elapsedTime.setVisibility(View.VISIBLE);
				mLLCallFunctions.setVisibility(View.INVISIBLE);

				btnaccept.setVisibility(View.GONE);
				btnend.setVisibility(View.GONE);
				mEndCenterButton.setVisibility(View.GONE);

				// The status line was hidden above, so this brings back the error message for a failed
				// call.
				updateCallStatus();

				System.out.println("Call Disconnected");
				break;
			}
		}

	}

	/**
	 * Set the listener to be used to propagate in-call action from widget
	 * events.
	 * 
	 * @param listener
	 *            The listener to propagate actions.
	 */
	public void setOnTriggerListener(IOnCallActionTrigger listener) {
		onTriggerListener = listener;
	}

	/**
	 * Notify the listener of the event.
	 */
	private void dispatchTriggerEvent(int whichHandle) {

		// Without a listener, taps have no effect on the call.
		if (onTriggerListener != null) {

			onTriggerListener.onTrigger(whichHandle, callInfo);

		}
	}

	/**
	 * Clean up video view.
	 */
	public void terminate() {
		// Detaches the video window for this call's id; without a session nothing happens.
		if (callInfo != null) {
			SipService.setVideoWindow(callInfo.getCallId(), null, false);
		}
	}

	/**
	 * Helper to toggle a view visibility with fade animation
	 * 
	 * @param v
	 *            the view to update
	 * @param in
	 *            if true will be visible. Otherwise will be gone
	 */
	private void setVisibleWithFade(View v, boolean in) {
		// Returns at once when the view is already in the target state; INVISIBLE matches neither,
		// so an INVISIBLE view with in false still fades out and becomes GONE.
		if ((v.getVisibility() == View.VISIBLE) && in
				|| (v.getVisibility() == View.GONE) && !in) {
			return;
		}
		Animation anim = AnimationUtils.loadAnimation(getContext(),
				in ? android.R.anim.fade_in : android.R.anim.fade_out);
		// Each fade lasts one second.
		anim.setDuration(1000);
		v.startAnimation(anim);
		v.setVisibility(in ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.endButton || id == R.id.endcenterButton) {
			// Called on every tap of either end button, before any trigger and whether or not a
			// session exists.
			disconnectListener.onDisconnect("disconnect");
			// An unanswered incoming call sends trigger 4. Any other call sends 1 unless it has
			// already ended, and an ended call or a card without a session sends no trigger.
			if (callInfo != null && callInfo.isBeforeConfirmed() && callInfo.isIncoming()) {
				dispatchTriggerEvent(IOnCallActionTrigger.REJECT_CALL);

			} else if (callInfo != null && !callInfo.isAfterEnded()) {
				dispatchTriggerEvent(IOnCallActionTrigger.TERMINATE_CALL);

			}

			terminate();

		} else if (id == R.id.acceptButton && callInfo != null) {
			// Disabled before dispatching, so a second tap cannot send trigger 2 again. Without a
			// session a tap does nothing.
			btnaccept.setEnabled(false);
			if (callInfo.isIncoming()) {
				dispatchTriggerEvent(IOnCallActionTrigger.TAKE_CALL);
			}
		} else if (id == speakers.getId()) {
			// With bluetooth on, SPEAKER_COUNT 1 and BLUETOOTH_CODE 2 match neither branch, so the
			// tap does nothing.
			if (SPEAKER_COUNT == 1 && BLUETOOTH_CODE == 1) {
				dispatchTriggerEvent(IOnCallActionTrigger.SPEAKER_ON);
				speakers.setColorFilter(ContextCompat.getColor(getContext(),
						R.color.primaryColor));
				// The label is found again on each tap and tinted to match the icon.
				TextView tvSpeakers = (TextView) findViewById(R.id.TVSpeaker);
				tvSpeakers.setTextColor(ContextCompat.getColor(getContext(),
						R.color.primaryColor));
				SPEAKER_COUNT = 2;
				BLUETOOTH_CODE = 1;
			} else if (SPEAKER_COUNT == 2 && BLUETOOTH_CODE == 1) {
				dispatchTriggerEvent(IOnCallActionTrigger.SPEAKER_OFF);
				speakers.setColorFilter(ContextCompat.getColor(getContext(),
						R.color.white_color));
				TextView tvSpeakers = (TextView) findViewById(R.id.TVSpeaker);
				tvSpeakers.setTextColor(ContextCompat.getColor(getContext(),
						R.color.white_color));
				SPEAKER_COUNT = 1;
				BLUETOOTH_CODE = 1;
			}
		} else if (id == mute.getId()) {

			// Mute has no link to the other toggles; each tap flips between 1 and 2 and swaps the
			// icon.
			if (MUTE_COUNT == 1) {
				dispatchTriggerEvent(IOnCallActionTrigger.MUTE_ON);
				mute.setImageDrawable(ContextCompat.getDrawable(getContext(),
						R.drawable.ic_mic_off_black_36dp));
				mute.setColorFilter(ContextCompat.getColor(getContext(),
						R.color.primaryColor));
				TextView tvMute = (TextView) findViewById(R.id.TVMute);
				tvMute.setTextColor(ContextCompat.getColor(getContext(),
						R.color.primaryColor));
				MUTE_COUNT = 2;
			} else if (MUTE_COUNT == 2) {
				dispatchTriggerEvent(IOnCallActionTrigger.MUTE_OFF);
				mute.setImageDrawable(ContextCompat.getDrawable(getContext(),
						R.drawable.ic_mic_black_36dp));
				mute.setColorFilter(ContextCompat.getColor(getContext(),
						R.color.white_color));
				TextView tvMute = (TextView) findViewById(R.id.TVMute);
				tvMute.setTextColor(ContextCompat.getColor(getContext(),
						R.color.white_color));
				MUTE_COUNT = 1;
			}
		} else if (id == bluetooth.getId()) {
			// With speaker on, BLUETOOTH_CODE 1 and SPEAKER_COUNT 2 match neither branch, so the
			// tap does nothing.
			if (BLUETOOTH_CODE == 1 && SPEAKER_COUNT == 1) {
				dispatchTriggerEvent(IOnCallActionTrigger.BLUETOOTH_ON);
				bluetooth
						.setImageDrawable(ContextCompat.getDrawable(
								getContext(),
								R.drawable.ic_bluetooth_connected_black_36dp));
				bluetooth.setColorFilter(ContextCompat.getColor(getContext(),
						R.color.primaryColor));
				TextView tvBluetooth = (TextView) findViewById(R.id.TVBluetooth);
				tvBluetooth.setTextColor(ContextCompat.getColor(getContext(),
						R.color.primaryColor));
				BLUETOOTH_CODE = 2;
				SPEAKER_COUNT = 1;
			} else if (BLUETOOTH_CODE == 2 && SPEAKER_COUNT == 1) {
				dispatchTriggerEvent(IOnCallActionTrigger.BLUETOOTH_OFF);
				bluetooth.setImageDrawable(ContextCompat.getDrawable(
						getContext(), R.drawable.ic_bluetooth_black_36dp));
				bluetooth.setColorFilter(ContextCompat.getColor(getContext(),
						R.color.white_color));
				TextView tvBluetooth = (TextView) findViewById(R.id.TVBluetooth);
				tvBluetooth.setTextColor(ContextCompat.getColor(getContext(),
						R.color.white_color));
				BLUETOOTH_CODE = 1;
				SPEAKER_COUNT = 1;
			}

		} else if (id == dtmf.getId()) {

			// The keypad has no stored state; each tap sends TOGGLE_DIALPAD.
			dispatchTriggerEvent(IOnCallActionTrigger.TOGGLE_DIALPAD);

		}

	}

	/**
	 * Implemented by the hosting context; onClick passes the literal "disconnect".
	 */
	public interface OnDisconnectListener {
		void onDisconnect(String disconnectResponse);
	}
}
