/*
 * Shows the device's phone contacts in a searchable list. When a row is tapped, it opens a
 * full-screen bottom sheet with up to three of that contact's numbers. A CursorLoader queries
 * phone rows filtered by the search text, and onLoadFinished keeps one row per contact for
 * PhoneBookAdapter, whose taps come back through handleClick to invokeContactSheet. For each
 * number, the sheet checks the local chat database to choose between free call/chat buttons and an
 * SMS invite, and it fetches a per-minute rate on a background task. Calls go to SipCallDelegate
 * after a runtime permission check, and the pending number is kept so a later grant can retry the
 * call.
 */
package com.mimenia.mbuzzzglobal.ui.contacts;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.adapter.ChatDBAdapter;
import com.mimenia.mbuzzzglobal.adapter.PhoneBookAdapter;
import com.mimenia.mbuzzzglobal.models.CallerInfo;
import com.mimenia.mbuzzzglobal.ui.SipCallDelegate;
import com.mimenia.mbuzzzglobal.ui.calllog.RecentHistoryActivity;
import com.mimenia.mbuzzzglobal.ui.chat.ChatActivity;
import com.mimenia.mbuzzzglobal.ui.chat.ChatListActivity;
import com.mimenia.mbuzzzglobal.ui.util.GrantAccessActivity;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.utils.contacts.ContactsWrapper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own loader callback, adapter click listener and bottom-navigation listener, so the
 * list, the search box and the tab bar all report back into this one instance.
 */
public class PhoneBookActivity extends AppCompatActivity implements LoaderManager
		.LoaderCallbacks<Cursor>, PhoneBookAdapter.PhoneClickEvents, BottomNavigationView.OnNavigationItemSelectedListener {
	/**
	 * Current search box text, read by onCreateLoader each time the loader is restarted.
	 */
	private String mSearchText = "";
	/**
	 * Columns read from every phone row, both by the list loader and by getMultipleContacts.
	 */
	private static final String[] PROJECTION =
			{
					ContactsContract.CommonDataKinds.Phone.CONTACT_ID,
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
					ContactsContract.CommonDataKinds.Phone.NUMBER,
					ContactsContract.CommonDataKinds.Phone.TYPE,
					ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
			};
	private static String[] sNumberTypes = {"Home","Mobile","Work","Work Mobile","Other"};

	/**
	 * Caller details for the number shown in the sheet header, kept as a field so the posted photo
	 * task can read contactContentUri later.
	 */
	private CallerInfo mBScallerinfo;
	private ContactsWrapper mBScontactswrapper;

	/**
	 * Contact whose sheet is open and the numbers shown on its cards, in card order;
	 * placeCall(View) indexes mBTSNumbers, so the sheet must have been opened first.
	 */
	private AContact mBTSAcontact;
	private ArrayList<AContact> mBTSNumbers;

	private BottomSheetBehavior mBSLContactView;
	private ImageView mBSPBPhotoContact;
	private TextView mBSName;

	/**
	 * Tags passed to ReadJSONFeedTask so each rate response is written to the cost text of its own
	 * card (first, second or third).
	 */
	private final int ASYNC_TASK_CALLRATE=0;
	private final int ASYNC_TASK_CALLRATE2=1;
	private final int ASYNC_TASK_CALLRATE3=2;

	/**
	 * Chat JID of each card's number, or null when none was found; the chat button listeners read
	 * these fields when tapped.
	 */
	private String mBTSChatJid3;
	private String mBTSChatJid2;
	private String mBTSChatJid;

	private ChatDBAdapter mdbAdapter;

	private String mCountryCode;
	private SharedPreferences mPreferences;
	BottomNavigationView mBottomNavigationView;

	RecyclerView mRVlistView;
	private RecyclerView.Adapter mListAdapter;
	private RecyclerView.LayoutManager mLayoutManager;

	ArrayList<AContact> mContactList = new ArrayList<AContact>();

	/**
	 * Fills the first number card. The cost text is blanked first and then filled when the async
	 * rate lookup returns. A number with a chat JID gets free-call and chat buttons. Otherwise
	 * those are hidden and an invite button opens the SMS app with the number and a prefilled
	 * body. addMobileNumberSecond and addMobileNumberThird do the same for the other two cards.
	 */
	private void addMobileNumberFirst(final AContact a_contact) {
		mBTSChatJid = a_contact.mChatJid;

		((TextView)findViewById(R.id.TVCallMainReg)).setText(a_contact.mNumber+getNumberType(a_contact.mPhonetype));
		((TextView)findViewById(R.id.TVCallCostReg)).setText("");
		setCallRate(a_contact,ASYNC_TASK_CALLRATE);
		if (mBTSChatJid != null) {
			findViewById(R.id.TVChatFree).setVisibility(View.VISIBLE);
			findViewById(R.id.IVChat).setVisibility(View.VISIBLE);
			findViewById(R.id.TVCallFree).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.TVCallMainFree)).setText("mBuzzz Talk");
			((TextView)findViewById(R.id.TVCallMainFree)).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
			findViewById(R.id.BTNInvite).setVisibility(View.GONE);
			findViewById(R.id.IVCallFree).setVisibility(View.VISIBLE);
			findViewById(R.id.IVCallFree).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					placeCall(a_contact.mNumber, true);
				}
			});
			findViewById(R.id.IVChat).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The chat screen receives the JID under "roaster" and the contact's display
					// name under "userjid".
					Intent chatintent = new Intent(getApplicationContext(),ChatActivity.class);
					chatintent.putExtra("roaster",mBTSChatJid);
					chatintent.putExtra("userjid", a_contact.mName);
					startActivity(chatintent);
				}
			});
		}
		else {
			((TextView)findViewById(R.id.TVCallMainFree)).setText("mBuzzz Talk & Chat\n(Free)");
			((TextView)findViewById(R.id.TVCallMainFree)).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
			findViewById(R.id.TVChatFree).setVisibility(View.GONE);
			findViewById(R.id.TVCallFree).setVisibility(View.GONE);
			findViewById(R.id.IVCallFree).setVisibility(View.GONE);
			findViewById(R.id.IVChat).setVisibility(View.GONE);
			findViewById(R.id.BTNInvite).setVisibility(View.VISIBLE);
			findViewById(R.id.BTNInvite).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String shareBody = "Check out mBuzzz for your smart phone. Download it from playstore.";
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("sms:"));
					intent.putExtra("address", a_contact.mNumber);
					intent.putExtra("sms_body", shareBody);
					startActivity(intent);
				}
			});
		}

	}

	/**
	 * Same as addMobileNumberFirst but for the second card's views, rate tag and mBTSChatJid2.
	 */
	private void addMobileNumberSecond(final AContact a_contact) {
		mBTSChatJid2 = a_contact.mChatJid;

		((TextView)findViewById(R.id.TVCallMainReg2)).setText(a_contact.mNumber+getNumberType(a_contact.mPhonetype));
		((TextView)findViewById(R.id.TVCallCostReg2)).setText("");
		setCallRate(a_contact,ASYNC_TASK_CALLRATE2);
		if (mBTSChatJid2 != null) {
			findViewById(R.id.TVChatFree2).setVisibility(View.VISIBLE);
			findViewById(R.id.IVChat2).setVisibility(View.VISIBLE);
			findViewById(R.id.TVCallFree2).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.TVCallMainFree2)).setText("mBuzzz Talk");
			((TextView)findViewById(R.id.TVCallMainFree2)).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
			findViewById(R.id.BTNInvite2).setVisibility(View.GONE);
			findViewById(R.id.IVCallFree2).setVisibility(View.VISIBLE);
			findViewById(R.id.IVCallFree2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					placeCall(a_contact.mNumber, true);
				}
			});
			findViewById(R.id.IVChat2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent chatintent = new Intent(getApplicationContext(),ChatActivity.class);
					chatintent.putExtra("roaster",mBTSChatJid2);
					chatintent.putExtra("userjid", a_contact.mName);
					startActivity(chatintent);
				}
			});
		}
		else {
			((TextView)findViewById(R.id.TVCallMainFree2)).setText("mBuzzz Talk & Chat\n(Free)");
			((TextView)findViewById(R.id.TVCallMainFree2)).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
			findViewById(R.id.IVCallFree2).setVisibility(View.GONE);
			findViewById(R.id.IVChat2).setVisibility(View.GONE);
			findViewById(R.id.TVChatFree2).setVisibility(View.GONE);
			findViewById(R.id.TVCallFree2).setVisibility(View.GONE);
			findViewById(R.id.BTNInvite2).setVisibility(View.VISIBLE);
			findViewById(R.id.BTNInvite2).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String shareBody = "Check out mBuzzz for your smart phone. Download it from playstore.";
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("sms:"));
					intent.putExtra("address", a_contact.mNumber);
					intent.putExtra("sms_body", shareBody);
					startActivity(intent);
				}
			});
		}

	}

	/**
	 * Gives the label shown under a number on its card, starting with a newline so it sits on its
	 * own line. For example, TYPE_WORK appended to "555 1234" shows "555 1234" then "(Work)". Any
	 * type outside the five listed is labelled "(Mobile)".
	 */
	private String getNumberType(int mPhonetype) {

		String numberType = "";
		switch(mPhonetype) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				numberType = "\n(Home)";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				numberType = "\n(Mobile)";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				numberType = "\n(Work)";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
				numberType = "\n(Work Mobile)";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				numberType = "\n(Other)";
				break;
			default:
				numberType = "\n(Mobile)";
				break;
		}
		return numberType;
	}

	/**
	 * Same as addMobileNumberFirst but for the third card's views, rate tag and mBTSChatJid3.
	 */
	private void addMobileNumberThird(final AContact a_contact) {
		mBTSChatJid3 = a_contact.mChatJid;

		((TextView)findViewById(R.id.TVCallMainReg3)).setText(a_contact.mNumber+getNumberType(a_contact.mPhonetype));
		((TextView)findViewById(R.id.TVCallCostReg3)).setText("");
		setCallRate(a_contact,ASYNC_TASK_CALLRATE3);
		if (mBTSChatJid3 != null) {
			findViewById(R.id.TVChatFree3).setVisibility(View.VISIBLE);
			findViewById(R.id.IVChat3).setVisibility(View.VISIBLE);
			findViewById(R.id.TVCallFree3).setVisibility(View.VISIBLE);
			((TextView)findViewById(R.id.TVCallMainFree3)).setText("mBuzzz Talk");
			((TextView)findViewById(R.id.TVCallMainFree3)).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
			findViewById(R.id.BTNInvite3).setVisibility(View.GONE);
			findViewById(R.id.IVCallFree3).setVisibility(View.VISIBLE);
			findViewById(R.id.IVCallFree3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					placeCall(a_contact.mNumber, true);
				}
			});
			findViewById(R.id.IVChat3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent chatintent = new Intent(getApplicationContext(),ChatActivity.class);
					chatintent.putExtra("roaster",mBTSChatJid3);
					chatintent.putExtra("userjid", a_contact.mName);
					startActivity(chatintent);
				}
			});
		}
		else {
			findViewById(R.id.TVChatFree3).setVisibility(View.GONE);
			((TextView)findViewById(R.id.TVCallMainFree3)).setText("mBuzzz Talk & Chat\n(Free)");
			((TextView)findViewById(R.id.TVCallMainFree3)).setTextColor(ContextCompat.getColor(this, R.color.primaryColor));
			findViewById(R.id.IVCallFree3).setVisibility(View.GONE);
			findViewById(R.id.TVCallFree3).setVisibility(View.GONE);
			findViewById(R.id.IVChat3).setVisibility(View.GONE);
			findViewById(R.id.BTNInvite3).setVisibility(View.VISIBLE);
			findViewById(R.id.BTNInvite3).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final String shareBody = "Check out mBuzzz for your smart phone. Download it from playstore.";
					final Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.setData(Uri.parse("sms:"));
					intent.putExtra("address", a_contact.mNumber);
					intent.putExtra("sms_body", shareBody);
					startActivity(intent);
				}
			});
		}

	}

	/**
	 * Back only hides the sheet when it is expanded. Otherwise it opens the history screen, and
	 * super is not called, so back never finishes this activity by itself.
	 */
	@Override
	public void onBackPressed() {

		if(mBSLContactView.getState() == BottomSheetBehavior.STATE_EXPANDED) {
			mBSLContactView.setState(BottomSheetBehavior.STATE_HIDDEN);
		}
		else {
			final Intent	intent=new Intent(this, RecentHistoryActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Sets the peek height to the full screen height in pixels, so the sheet is either hidden or
	 * covers the screen. It starts hidden until a contact is tapped.
	 */
	private void initializeBottomSheet() {

		mBSLContactView = BottomSheetBehavior.from(findViewById(R.id.BSLContactView));

		final DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		mBSLContactView.setPeekHeight(displaymetrics.heightPixels);
		mBSLContactView.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
			@Override
			public void onStateChanged(@NonNull View bottomSheet, int newState) {
			}

			@Override
			public void onSlide(@NonNull View bottomSheet, float slideOffset) {
			}
		});
		mBSLContactView.setState(BottomSheetBehavior.STATE_HIDDEN);
	}

	/**
	 * The loader starts before the chat database and country code are set up. Those are only read
	 * by getChatUserJID, which runs once a contact sheet is opened.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_phonebook);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarcontact);
		setSupportActionBar(toolbar);

		mRVlistView = (RecyclerView) findViewById(R.id.listView);
		final DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(this,
				LinearLayoutManager.VERTICAL);
		mRVlistView.addItemDecoration(mDividerItemDecoration);
		mLayoutManager = new LinearLayoutManager(this);
		mRVlistView.setLayoutManager(mLayoutManager);
		getSupportLoaderManager().initLoader(CONTACTS_LOADER, null, this);

		mBottomNavigationView = (BottomNavigationView)findViewById(R.id.bottom_navigation);
		mBottomNavigationView.setSelectedItemId(R.id.BNContacts);
		mBottomNavigationView.setSelected(true);
		mBottomNavigationView.setOnNavigationItemSelectedListener(this);

		initializeBottomSheet();
		mdbAdapter = new ChatDBAdapter(this);
		mdbAdapter.open();
		mPreferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
		// Country code used by getChatUserJID to build an alternative JID for numbers without a
		// leading '+'; "91" is used when no preference is stored.
		mCountryCode = mPreferences.getString("countrycode", "91");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Marks the Contacts tab again on return from the other tabs' activities.
	 * onNavigationItemSelected does nothing for this id, so no activity is launched if the
	 * selection is reported to the listener.
	 */
	@Override
	protected void onResume() {
		mBottomNavigationView.setSelectedItemId(R.id.BNContacts);
		super.onResume();
	}

	/**
	 * Reruns onCreateLoader so the new mSearchText takes effect; onLoadFinished then rebuilds the
	 * list.
	 */
	private void restartLoader() {
		getSupportLoaderManager().restartLoader(CONTACTS_LOADER, null, this);
	}

	final int CONTACTS_LOADER=0;
	/**
	 * Matches any display name containing the search text, sorted by name. With an empty search
	 * the argument is "%%", which matches every non-null display name.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {

		final String[] mSelectionArgs = {"%"+mSearchText+"%"};
		return new CursorLoader(
				this,
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				PROJECTION,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
						+ " LIKE ?",
				mSelectionArgs,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
						+ " ASC");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		getMenuInflater().inflate(R.menu.contact_option_search, menu);

		final SearchManager searchManager =
				(SearchManager) getSystemService(Context.SEARCH_SERVICE);

		final SearchView searchView =
				(SearchView) menu.findItem(R.id.search).getActionView();

		searchView.setSearchableInfo(
				searchManager.getSearchableInfo(getComponentName()));
		// Each keystroke updates the filter and restarts the loader, so the list narrows while
		// typing without a submit.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return false;
			}
			@Override
			public boolean onQueryTextChange(String newText) {
				mSearchText = newText;
				restartLoader();
				return false;
			}
		});

		return true;
	}

	/**
	 * Column names used to read cursor rows; each is also in PROJECTION, so getColumnIndex finds
	 * it.
	 */
	String DISPLAY_NAME_PRIMARY = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME;
	String NUMBER = ContactsContract.CommonDataKinds.Phone.NUMBER;
	String CONTACT_ID = ContactsContract.CommonDataKinds.Phone.CONTACT_ID;


	/**
	 * One phone row: the number, the contact's display name and id, its phone type, and the chat
	 * JID, which stays null unless getMultipleContacts finds one.
	 */
	public class AContact {

		public String mNumber;
		public String mName;
		public String mId;
		public String mChatJid;
		public int mPhonetype;
		@Override
		public String toString() {
			return "Name="+mName+" Number= "+mNumber+" Id="+mId+" Type="+mPhonetype;
		}
	}

	/**
	 * Builds the list from the loaded phone rows. A contact with several numbers has several rows,
	 * and the set of contact ids keeps only the first one, so each contact appears once in name
	 * order. For an empty cursor, isAfterLast is true at once and the list ends up empty. A new
	 * adapter is set on every load.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

		final HashSet<String> removeduplicate=new HashSet<String>();
		mContactList.clear();

		AContact acontact;
		data.moveToFirst();
		while(!data.isAfterLast()) {
			acontact = new AContact();
			acontact.mName = data.getString(data.getColumnIndex(DISPLAY_NAME_PRIMARY));
			acontact.mNumber = data.getString(data.getColumnIndex(NUMBER));
			acontact.mId = data.getString(data.getColumnIndex(CONTACT_ID));
			acontact.mPhonetype = data.getInt(data.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

			if (removeduplicate.add(acontact.mId)) {
				mContactList.add(acontact);
			}
			data.moveToNext();
		}
		mListAdapter = new PhoneBookAdapter(this, mContactList);
		mRVlistView.setAdapter(mListAdapter);
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {

	}
	/**
	 * Tapping the icon, name or number of a row opens that contact's sheet; other views in the row
	 * are ignored here.
	 */
	@Override
	public void handleClick(View v, int position) {
		switch(v.getId()) {
			case R.id.imageViewIcon:
			case R.id.tvname:
			case R.id.TVNumber:
				invokeContactSheet(position);
				break;
		}

	}

	/**
	 * Fills and expands the sheet for the tapped list position. The header photo is cleared before
	 * initializeToolBarLayout sets a new one, so the previous contact's picture does not show. All
	 * three cards are hidden first, and then only as many as there are numbers are shown again. A
	 * contact with no matching numbers gets an empty sheet.
	 */
	public void invokeContactSheet(int position) {
		mBTSAcontact = mContactList.get(position);

		final ArrayList<AContact> usercontacts=mBTSNumbers=getMultipleContacts(mBTSAcontact.mId);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.maintoolbarcontact);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBSLContactView.setState(BottomSheetBehavior.STATE_HIDDEN);
			}
		});

		mBSPBPhotoContact = (ImageView) findViewById(R.id.PBPhotoContact);
		mBSName = (TextView) findViewById(R.id.textViewName);

		mBSPBPhotoContact.setImageResource(android.R.color.transparent);
		mBSPBPhotoContact.setBackground(null);
		initializeToolBarLayout(mBTSAcontact);
		if (mBTSAcontact.mName != null && mBTSAcontact.mName.length() > 0)
			mBSName.setText(mBTSAcontact.mName);
		else
			mBSName.setText(mBTSAcontact.mNumber);

		findViewById(R.id.CVPhone3).setVisibility(View.GONE);
		findViewById(R.id.CVPhone2).setVisibility(View.GONE);
		findViewById(R.id.CVPhone).setVisibility(View.GONE);

		// Cases fall through so that every card up to the number count is filled
		switch(usercontacts.size()) {

			case 3:
				findViewById(R.id.CVPhone3).setVisibility(View.VISIBLE);
				addMobileNumberThird(usercontacts.get(2));
			case 2:
				findViewById(R.id.CVPhone2).setVisibility(View.VISIBLE);
				addMobileNumberSecond(usercontacts.get(1));
			case 1:
				findViewById(R.id.CVPhone).setVisibility(View.VISIBLE);
				addMobileNumberFirst(usercontacts.get(0));
				break;
			default:
				break;
		}

		mBSLContactView.setState(BottomSheetBehavior.STATE_EXPANDED);
	}

	/**
	 * Queries all phone rows of one contact. Numbers are deduplicated by their digits, so "+1
	 * 555-0100" and "15550100" count as one. Only the five listed phone types are kept, and the
	 * loop stops at three numbers, matching the three cards. Each kept number is given a chat JID
	 * if getChatUserJID finds one. The cursor is assumed to be non-null.
	 */
	private ArrayList<AContact> getMultipleContacts(String contact_id) {

		ArrayList<AContact> contacts = new ArrayList<AContact>();
		AContact acontact;
		final HashSet<String> removeduplicate=new HashSet<String>();
		final Cursor phones = this.getContentResolver().query(ContactsContract.CommonDataKinds
						.Phone.CONTENT_URI, PROJECTION, ContactsContract.CommonDataKinds.Phone
						.CONTACT_ID+"=?", new String[]{contact_id},
				"upper(" + ContactsContract
						.CommonDataKinds.Phone.DISPLAY_NAME + ") ASC");
		while (phones.moveToNext()) {

			acontact = new AContact();
			acontact.mName = phones.getString(phones.getColumnIndex(DISPLAY_NAME_PRIMARY));
			acontact.mNumber = phones.getString(phones.getColumnIndex(NUMBER));
			acontact.mId = phones.getString(phones.getColumnIndex(CONTACT_ID));
			acontact.mPhonetype = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

			if (! removeduplicate.add(acontact.mNumber.replaceAll("[^\\d]",""))) {
				continue;
			}
			switch(acontact.mPhonetype) {
				case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
				case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
					final String jid = getChatUserJID(acontact.mNumber);
					if (jid != null)
						acontact.mChatJid = jid;
					contacts.add(acontact);
					break;
				default:
					break;
			}

			if (contacts.size() == 3)
				break;

		}

		// Move numbers that have a chat account ahead of those without one
		if (contacts.size() > 1) {

			// Moves the first JID-holding entry found after each JID-less entry into that slot.
			// For example, [A (no JID), B (no JID), C (JID)] becomes [C, A, B]: at index 0, C
			// moves in front, and at index 1, nothing after A has a JID.
			for(int v_ind=0; v_ind < contacts.size()-1; v_ind++) {

				if (contacts.get(v_ind).mChatJid == null && contacts.size() - v_ind > 1) {

					for (int lookahead = v_ind + 1; lookahead < contacts.size(); lookahead++) {
						acontact = contacts.get(lookahead);
						if (acontact.mChatJid != null) {
							contacts.remove(lookahead);
							contacts.add(v_ind, acontact);
							break;
						}
					}
				}
			}

		}
		return contacts;
	}

	/**
	 * Looks up caller info for the contact's first list number and sets the header photo. When a
	 * photo URI exists, the bitmap is loaded in a Runnable posted to this thread's handler, so it
	 * runs after the current work, then it is shown cropped to a circle. Without a photo, a tinted
	 * default icon is used.
	 */
	private void initializeToolBarLayout(final AContact acontact) {

		mBScontactswrapper = ContactsWrapper.getInstance();
		mBScallerinfo = mBScontactswrapper.findCallerInfo(this, acontact.mNumber);
		if (mBScallerinfo.photoUri != null) {
			final Handler handler = new Handler();

			handler.post(new Runnable() {
				@Override
				public void run() {

					Bitmap img = mBScontactswrapper.getContactPhoto(getApplicationContext(),mBScallerinfo
									.contactContentUri
							, true, R.drawable.ic_account_circle_white_24dp);

					if (img != null) {
						RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create
								(getApplicationContext().getResources(), img);
						dr.setCircular(true);
						if (dr != null) {
							mBSPBPhotoContact.setImageDrawable(dr);
							mBSPBPhotoContact.clearColorFilter();
						}
					}
				}
			});
		}
		else {
			mBSPBPhotoContact.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_account_circle_black_24dp));
			mBSPBPhotoContact.setColorFilter(ContextCompat.getColor(this,R.color.iconBackground));
		}
	}

	/**
	 * Fills the rate URL template with the stored user and pass, both URL-encoded, the operator
	 * code, and the destination stripped to digits. It then starts a ReadJSONFeedTask tagged with
	 * the card index so the reply reaches the right card.
	 */
	private void setCallRate(final AContact acontact,int task) {

		String link = "https://rates.example/dialer/GetRateWithPassword?OpCode=$OPCODE$&SubscriberId=$USER$&Destination=$DEST$&Password=$PASS$";
		String opcode = "030517";
		if ("030517".equals("0")) {
			opcode = mPreferences.getString("opCode", "0");
		}
		else {
			opcode = "030517";
		}

		link = link.replace("$USER$", Uri.encode(mPreferences.getString("user", "")))
		.replace("$PASS$", Uri.encode(mPreferences.getString("pass", "")))
		.replace("$OPCODE$", opcode)
		.replace("$DEST$", acontact.mNumber.replaceAll("[^\\d]",""));

		new ReadJSONFeedTask(task).execute(new String[]{link});

	}

	/**
	 * Maps each call button of the three cards to the number at the same index in mBTSNumbers, as
	 * a regular call (Reg) or an in-app call (Free). Views with other ids do nothing.
	 */
	public void placeCall(View view) {

		switch(view.getId()) {
			case (R.id.IVCallStartReg):
				placeCall(mBTSNumbers.get(0).mNumber,false);
				break;
			case (R.id.IVCallFree):
				placeCall(mBTSNumbers.get(0).mNumber,true);
				break;
			case (R.id.IVCallStartReg2):
				placeCall(mBTSNumbers.get(1).mNumber,false);
				break;
			case (R.id.IVCallFree2):
				placeCall(mBTSNumbers.get(1).mNumber,true);
				break;
			case (R.id.IVCallStartReg3):
				placeCall(mBTSNumbers.get(2).mNumber,false);
				break;
			case (R.id.IVCallFree3):
				placeCall(mBTSNumbers.get(2).mNumber,true);
				break;
		}

	}

	/**
	 * For an in-app call, the callee is first sent a wake-up push using the local part of its JID;
	 * this happens before the permission and delay checks. The number and call kind are saved for
	 * onRequestPermissionsResult to retry. The nextcalldelay flag is reset after 2000 ms, so a
	 * second call within two seconds of a placed one is ignored.
	 */
	private void placeCall(String digits, boolean isapp2appcall) {

		if (isapp2appcall) {
			final String jid = getChatUserJID(digits);
			new pokeOtherUserAsync().execute(new String[]{jid.split("@")[0]});
		}
		mDialnum = digits;
		mIsapp2appcall = isapp2appcall;
		//getting allow all for no permissions
		if (checkAppPermissions() && !nextcalldelay) {

			nextcalldelay = true;
			new Handler().postDelayed(new Runnable() {
				@Override public void run() {

					nextcalldelay = false;
				}
			}, 2000);
			SipCallDelegate.getInstance(getApplicationContext()).placeCall(digits,isapp2appcall);
		}
	}

	/**
	 * Pending call saved by placeCall so onRequestPermissionsResult can place it again once
	 * permissions are granted.
	 */
	private boolean mIsapp2appcall;
	String mDialnum;

	private Timer timer;
	private TimerTask timerTask;
	/**
	 * True from the permission request until GoToSettingsForPerm first runs about 500 ms later.
	 * onRequestPermissionsResult uses it to tell an immediate result from a later one.
	 */
	private boolean mInvokeSettings = true;
	private int SIPCALL_ALLOW_PERMISSIONS=1;

	/**
	 * Clears mInvokeSettings on the timer's first run and cancels the timer, so after that it
	 * never runs again.
	 */
	private class GoToSettingsForPerm extends TimerTask {
		@Override
		public void run() {
			mInvokeSettings = false;
			if (timer != null) {
				timer.cancel();
				timer = null;
			}

		}
	}

	/**
	 * Below Android M, it always returns true. Otherwise it collects each of the five permissions
	 * not granted and, if any are missing, returns false, arms the 500 ms timer and requests them.
	 * In that case the call is placed only later, from onRequestPermissionsResult.
	 */
	private boolean checkAppPermissions() {
		boolean granted = true;
		ArrayList<String> permissionList=new ArrayList<String>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if ((ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_CONTACTS) !=
					PackageManager.PERMISSION_GRANTED) ||
					ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_CONTACTS)==PackageManager.PERMISSION_DENIED) {
				permissionList.add(Manifest.permission.READ_CONTACTS);
			}
			if ((ContextCompat.checkSelfPermission(this,
					Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) ||
					ContextCompat.checkSelfPermission(this,
							Manifest.permission.CALL_PHONE)==PackageManager.PERMISSION_DENIED) {
				permissionList.add(Manifest.permission.CALL_PHONE);
			}
			if ((ContextCompat.checkSelfPermission(this,
					Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) ||
					ContextCompat.checkSelfPermission(this,
							Manifest.permission.ACCESS_COARSE_LOCATION)==PackageManager.PERMISSION_DENIED) {
				permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			}
			if ((ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) ||
					ContextCompat.checkSelfPermission(this,
							Manifest.permission.RECORD_AUDIO)==PackageManager.PERMISSION_DENIED) {
				permissionList.add(Manifest.permission.RECORD_AUDIO);
			}
			if ((ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) ||
					ContextCompat.checkSelfPermission(this,
							Manifest.permission.READ_EXTERNAL_STORAGE)==PackageManager.PERMISSION_DENIED) {
				permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
			}

			if (permissionList.size() != 0) {
				granted = false;
				final String[] permlist = new String[permissionList.size()];
				int j = 0;
				for (String i : permissionList) {
					permlist[j++] = i;
				}
				mInvokeSettings = true;
				timerTask = new GoToSettingsForPerm();
				timer = new Timer(true);
				timer.scheduleAtFixedRate(timerTask, 500, 500);
				ActivityCompat.requestPermissions(this, permlist, SIPCALL_ALLOW_PERMISSIONS);
			}
		}
		return granted;
	}

	/**
	 * A result arriving after the timer cleared mInvokeSettings is checked: any denied permission
	 * shows a toast and drops the call, and all granted places the saved call again, which for an
	 * in-app call sends the wake-up push again. A result arriving before the timer fired opens
	 * GrantAccessActivity instead.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String permissions[],
										   @NonNull int[] grantResults) {
		if (requestCode == SIPCALL_ALLOW_PERMISSIONS) {
			//By default mInvokeSettings is true and timer task will execute for timer period.
			if (!mInvokeSettings) {
				boolean granted = true;
				int i = 0;
				for (String perm : permissions) {
					if (grantResults[i++] != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(this, "Please allow permissions to function " +
								"consistently!", Toast.LENGTH_SHORT).show();
						granted = false;
						break;
					}
				}
				if (granted) {
					placeCall(mDialnum, mIsapp2appcall);
				}
			}
			else {
				invokeSettings();
			}
		}
	}

	/**
	 * Opens the grant screen asking for all missing permissions.
	 */
	public void invokeSettings() {
		final Intent	intent=new Intent(this,GrantAccessActivity.class);
		intent.putExtra("permission", GrantAccessActivity.GRANT_MESSAGE_TYPE_ALL_MISSING);
		startActivity(intent);
	}

	/**
	 * Set while a call was placed in the last two seconds; see placeCall.
	 */
	private boolean nextcalldelay;

	/**
	 * Fetches a rate URL on a background thread and handles the reply on the UI thread. The
	 * strings "error" and "timeout" from getJSONFeed show connection toasts. Any other text is
	 * parsed as JSON for the card named by task.
	 */
	public class ReadJSONFeedTask extends AsyncTask<String, Integer, String> {

		int task;
		ReadJSONFeedTask(int t) {
			task = t;
		}
		@Override
		protected String doInBackground(String... urls) {

			return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
		}

		@Override
		protected void onPostExecute(String result) {

			if (result.equals("error")) {

				Toast.makeText(getApplicationContext(), getString(R.string.checkyourconnection),Toast.LENGTH_SHORT).show();
			}
			else if (result.equals("timeout")) {

				Toast.makeText(getApplicationContext(), getString(R.string.tryaftersometime),Toast.LENGTH_SHORT).show();
			}
			else {
				switch (task) {
					case ASYNC_TASK_CALLRATE:
					case ASYNC_TASK_CALLRATE2:
					case ASYNC_TASK_CALLRATE3:
						processRate(result);
						break;
				}
			}
		}

		/**
		 * Writes the rate only when "Status" equals "success", ignoring case. A JSON parse error
		 * is printed, and the card keeps the empty cost text set in addMobileNumber*.
		 */
		private void processRate(String result) {

			JSONObject values = null;
			try {
				values = new JSONObject(result);
				if (values.getString("Status").equalsIgnoreCase("success")) {

					switch (task) {
						case ASYNC_TASK_CALLRATE:
							((TextView) findViewById(R.id.TVCallCostReg)).setText(formatRate(values .getString("Rate")));
							break;
						case ASYNC_TASK_CALLRATE2:
							((TextView) findViewById(R.id.TVCallCostReg2)).setText(formatRate(values.getString("Rate")));
							break;
						case ASYNC_TASK_CALLRATE3:
							((TextView) findViewById(R.id.TVCallCostReg3)).setText(formatRate(values .getString("Rate")));
							break;

						default:
							break;
					}
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		/**
		 * Drops trailing zeros from the decimal part and formats the rate per minute. For example,
		 * "0.0250" gives decimal part "0250", whose last non-zero digit is at index 2, so the
		 * result is "$0.025/min". "1.000" has only zeros after the point, so precision stays null
		 * and the result is "$1/min"; "2" gives "$2/min".
		 */
		private String formatRate(String val) {

			final String[] parts = val.split("\\.");
			String precision = null;
			if (parts.length > 1) {
				for (int i = parts[1].length() - 1; i >= 0; i--) {

					if (parts[1].charAt(i) != '0') {

						precision = parts[1].substring(0, i + 1);
						break;
					}
				}
			}
			String rate = parts[0];

			if (precision != null) {

				rate = rate + "." + precision;
			}

			rate = "$"+rate+"/min";

			return rate;

		}
	}

	/**
	 * Sends a wake-up push for the given subscriber, prefixing it with "OTT" and using the message
	 * "sip" and title "wakeup". The reply is returned but not handled, since there is no
	 * onPostExecute.
	 */
	public class pokeOtherUserAsync extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... urls) {

			final String url="http://push.example/mbuzzzPushnotification/SendPriorityNotification?subscriberid=$USER$&message=$MESSAGE$&opcode=$OPCODE$&title=$TITLE$";
			final String link=url.replace("$USER$", "OTT"+urls[0])
					.replace("$MESSAGE$", "sip")
					.replace("$OPCODE$", "030517")
					.replace("$TITLE$", "wakeup");
			System.out.println("Alex call pocked mToOrFromUser="+urls[0]+" link="+link);

			return new HTTPOrHTTPSConnectAndStream().getJSONFeed(link);
		}
	}

	/**
	 * Finds a chat JID for a phone number through the chat database, returning null for numbers
	 * shorter than 8 characters. The number's digits are tried first. Without a leading '+', the
	 * country code is also prepended when the digits do not already start with it, and that form
	 * is tried second. For example, with "91", "98765 43210" tries "9876543210", then
	 * "919876543210". A JID is returned only when hasChatHead gives 2.
	 */
	private String getChatUserJID(String v_numofcontact) {

		String jid = null;
		String newnumfromdir = null;
		String number;

		if (v_numofcontact.length() < 8)
			return jid;
		int clen=mCountryCode.length();
		if (v_numofcontact.charAt(0) != '+') {
			number = v_numofcontact.replaceAll("[^\\d]","");
			newnumfromdir = number;
			if (!mCountryCode.equals(number.substring(0,clen))) {
				newnumfromdir = (mCountryCode + newnumfromdir);
			}
		}
		else {
			number = v_numofcontact.replaceAll("[^\\d]","");
		}
		int status = mdbAdapter.hasChatHead(number+"@chat.example");
		if (status == 2) {

			jid =  number+"@chat.example";
		}
		else if (newnumfromdir!= null) {
			status = mdbAdapter.hasChatHead(newnumfromdir+"@chat.example");
			if (status == 2) {

				jid = newnumfromdir+"@chat.example";
			}
		}
		return jid;
	}

	/**
	 * Opens the history or chat list screen for those tabs and does nothing for the Contacts tab.
	 * It returns true for every item so the tapped tab is shown as selected.
	 */
	@Override
	public boolean onNavigationItemSelected(@NonNull MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.BNHistory) {

			final Intent intent = new Intent(getApplicationContext(), RecentHistoryActivity.class);
			startActivity(intent);
		} else if (id == R.id.BNChat) {

			final Intent intent = new Intent(getApplicationContext(), ChatListActivity.class);
			startActivity(intent);
		}

		return true;
	}
}
