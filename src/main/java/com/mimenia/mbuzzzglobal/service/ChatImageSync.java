/*
 * Applies profile changes off the main thread. startActionUpdateProfile packs the image bytes,
 * image action, nickname and status into an intent. onHandleIntent makes sure the XMPP connection
 * is up, unpacks the intent and calls updateProfile, which loads the user's vcard, applies the
 * changes and saves it. On success it sends a local ACTION_PROFILE_UPDATED broadcast; if a vcard
 * was loaded but its save was not confirmed, it broadcasts the vcard's stanza id instead. The
 * local picture file, keyed by the phoneNo preference, is written or deleted only after a
 * successful save or a save that timed out without a response.
 */
package com.mimenia.mbuzzzglobal.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.mimenia.mbuzzzglobal.ui.ChatApplication;
import com.mimenia.mbuzzzglobal.ui.util.ChatImageStore;
import com.mimenia.mbuzzzglobal.xmpp.XMPPHandler;
import com.mimenia.mbuzzzglobal.xmpp.XMPPService;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.vcardtemp.VCardManager;
import org.jivesoftware.smackx.vcardtemp.packet.VCard;

/**
 * Service that updates the user's vcard (profile pic, nickname and status)
 * on the server and stores the profile pic locally.
 */

public class ChatImageSync extends IntentService{
	
	String THIS_FILE = this.getClass().getSimpleName();
    private static final String ACTION_MY_PROFILE_UPDATE = "MY_PROFILE_UPDATE";
    private static final String ACTION_MY_PROFILE_GET_PIC = "MY_PROFILE_GET_PIC";
	public static final String ACTION_PROFILE_UPDATED = "UPDATE_PROFILE_DONE";
	public static final String ACTION_PROFILE_UPDATE_NOTIFY_STANZA_ID = "UPDATE_PROFILE_STANZA_ID";
	
	
    /**
     * Values for the imageaction extra: NONE leaves the avatar alone, UPDATE replaces it with the
     * supplied bytes, and REMOVE deletes it.
     */
    public static final int PROFILE_PIC_UPDATE_NONE = 0;
    public static final int PROFILE_PIC_UPDATE = 1;
    public static final int PROFILE_PIC_REMOVE = 2;
  
    private XMPPHandler mXMPPHandler; 
    LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
    SharedPreferences preferences;
    String phoneno;
	
	public ChatImageSync() {
		super("ChatImageSync");
		
	}
	
	/**
	 * Queues an update; IntentService runs queued intents one at a time on its worker thread, so
	 * concurrent calls never overlap.
	 */
	public static void startActionUpdateProfile(Context context,int imageaction, byte[] bitmap,String nickname,String status){
		
		Intent intent = new Intent(context,ChatImageSync.class);
		intent.setAction(ACTION_MY_PROFILE_UPDATE);
		intent.putExtra("newimage", bitmap);
		intent.putExtra("imageaction", imageaction);
		intent.putExtra("nickname",nickname);
		intent.putExtra("status",status);
		context.startService(intent); 
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// Loaded here because the finally block in updateProfile reads phoneNo from it to find the
		// local picture file.
		preferences = getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);
		// A reconnect is tried only when the XMPP service object exists and reports itself
		// running; otherwise updateProfile relies on the current value of XMPPHandler.connected.
		if(ChatApplication.getXmppService()!=null){ 
			mXMPPHandler = ChatApplication.getXmppService().xmpp;
			if (XMPPService.isServiceRunning) {
				if (!mXMPPHandler.checkConnection()) {
					mXMPPHandler.connect();
				}
			}
		}
		 if (intent != null) {
	            final String action = intent.getAction();
	            
            	if(ACTION_MY_PROFILE_UPDATE.equals(action)){
            		byte[] newImage = intent.getByteArrayExtra("newimage");
            		// A missing extra falls back to PROFILE_PIC_UPDATE_NONE, so only nickname and
            		// status change.
            		int picaction = intent.getIntExtra("imageaction",PROFILE_PIC_UPDATE_NONE);
            		String nickname =  intent.getStringExtra("nickname");
            		String status =  intent.getStringExtra("status");
            		updateProfile(picaction,newImage,nickname,status);
            	}else if(ACTION_MY_PROFILE_GET_PIC.equals(action)){
            		
            	}
		 	}
		
	}
	
	public void updateProfile(int picaction, byte[] sendpic,String nickname,String status)
	{ 
		  VCard mMyVcard = null;
          boolean sentbroadcast=false;
          boolean storefile=false;
	      Log.i(THIS_FILE, "XMPPHandler.connected="+XMPPHandler.connected);
	      // When not connected, the whole update is skipped silently and no broadcast is sent.
	      if(XMPPHandler.connected){
	    	  VCardManager vCardManager = VCardManager.getInstanceFor(XMPPHandler.getConnection());
	    	  try {
		        	
		         // The server's current vcard is edited rather than a new one being built, so
		         // fields not set below keep their stored values.
		         mMyVcard = vCardManager.loadVCard();
		         // UPDATE with null bytes leaves the avatar as it is on the server.
		         if(picaction==PROFILE_PIC_UPDATE && sendpic!=null){
		        	 Log.i(THIS_FILE, "image set for upload");
		        	 mMyVcard.setAvatar(sendpic);
		         }else if(picaction==PROFILE_PIC_REMOVE){
		        	 mMyVcard.removeAvatar();
		         }
					
				// Nickname and status are written on every call, whatever picaction is; the status
				// goes into the DESC field.
				mMyVcard.setNickName(nickname);
				mMyVcard.setField("DESC", status);
				
		        vCardManager.saveVCard(mMyVcard);
		        Intent intent_vcarddone = new Intent(); 
				intent_vcarddone.setAction(ACTION_PROFILE_UPDATED); 
				mLocalBroadcastManager.sendBroadcast(intent_vcarddone); 
				sentbroadcast = true;
				storefile=true;
				Log.i(THIS_FILE, "mMyVcard success");
						
			}catch(SmackException.NoResponseException e){
				
				// The vcard may still have been saved, so keep the local copy in sync
				storefile=true;
				e.printStackTrace();
			}catch (XMPPException.XMPPErrorException e) {
				
				e.printStackTrace();
				
			} catch (SmackException.NotConnectedException e) {
				
				e.printStackTrace();
				
			}catch (Exception e) {
				
				e.printStackTrace();
			}finally{
				// If loadVCard threw, mMyVcard is still null and nothing below runs: no broadcast
				// and no change to the local file.
				if(mMyVcard!=null){
					// Reached after an error reply, a disconnect or a timeout; listeners then get
					// the stanza id of the vcard packet instead of ACTION_PROFILE_UPDATED.
					if(!sentbroadcast){
					  Intent intent_stanzaid = new Intent(); 
					  intent_stanzaid.setAction(ACTION_PROFILE_UPDATE_NOTIFY_STANZA_ID);
					  intent_stanzaid.putExtra("stanza_id", mMyVcard.getStanzaId());
					  mLocalBroadcastManager.sendBroadcast(intent_stanzaid);
					}
					Log.i(THIS_FILE, "Image get stanzaid="+mMyVcard.getStanzaId());
					// storefile is true only after success or a no-response timeout, so an error
					// reply or a disconnect leaves the local file as it was.
					if(picaction==PROFILE_PIC_UPDATE && storefile && sendpic!=null){
						Bitmap newImage = BitmapFactory.decodeByteArray(sendpic, 0, sendpic.length);
						ChatImageStore.saveProfilePic(newImage, preferences.getString("phoneNo", ""));
					}
			        else if(picaction==PROFILE_PIC_REMOVE && storefile)
			        		ChatImageStore.deleteProfilePic(preferences.getString("phoneNo", ""));
				}
		
			} 
	          
	      }	    	  
	    	 
	    
	  }



}
