/*
 * Holds one chat message: its text, peer user, receipt id, state, direction and UTC and local
 * timestamps. It is passed between Android components as a Parcel. Both value constructors replace
 * a UTC time that is zero or ahead of the device clock with the current time. The six-argument
 * constructor also derives the date and time strings and supplies a stanza id when none is given.
 */
package com.mimenia.mbuzzzglobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.mimenia.mbuzzzglobal.ui.util.Utils;

import org.jivesoftware.smack.packet.id.StanzaIdUtil;

public class ChatItem implements Parcelable {

    public String mMessage , mDate, mTime, mToOrFromUser, mReceiptId;

    public long mTimeUTC;

    public int mSentOrReceived;
    public int mMsgState;

    public ChatItem() {
    }

    public ChatItem(String message, long timeutc, String date, String time, String userId, int msgstate,String receiptId ,int sentOrReceived) {
        // Zero means no time was given, and a later time is pulled back to now. With the clock at
        // 5000, a timeutc of 7000 is stored as 5000 and 3000 stays 3000. Date, time and receipt id
        // are kept exactly as passed.
        long myutctime = Utils.GetCurrentUTCdatetime();
        if(timeutc == 0)
            this.mTimeUTC=myutctime;
        else if(timeutc>myutctime)
            this.mTimeUTC=myutctime;
        else
            this.mTimeUTC=timeutc;
        this.mMessage = message;
        this.mDate = date;
        this.mTime = time;
        this.mToOrFromUser=userId;
        this.mMsgState=msgstate;
        this.mReceiptId=receiptId;
        this.mSentOrReceived=sentOrReceived;
    }
    /**
     * Sets only the date, leaving every other field at null or zero.
     */
    public ChatItem(String date) {
       mDate=date;
    }

    public ChatItem(String message, long timeutc, String userId , int msgstate  , String receiptid ,int sentOrReceived) {
        long myutctime = Utils.GetCurrentUTCdatetime();
        if(timeutc == 0)
            this.mTimeUTC=myutctime;
        else if(timeutc>myutctime)
            this.mTimeUTC=myutctime;
        else
            this.mTimeUTC=timeutc;
        this.mMessage = message;
        // Tokens 0 and 1 of the whitespace-split local date-time text become date and time, so the
        // text needs at least one whitespace or index 1 is out of bounds.
        String[] dateunit  = Utils.GetUTCtoLocalDateAndTime(mTimeUTC).split("\\s");
        this.mDate = dateunit[0];
        this.mTime = dateunit[1];
        this.mToOrFromUser=userId;
        this.mMsgState=msgstate;
        // A null or empty receipt id is replaced by a newly generated Smack stanza id.
        if(receiptid==null||receiptid.length()==0)
            this.mReceiptId=StanzaIdUtil.newStanzaId();
        else
            this.mReceiptId=receiptid;
        this.mSentOrReceived=sentOrReceived;
    }

    /**
     * Reads in the exact order writeToParcel writes, and restores the time without the zero or
     * future clamp.
     */
    protected ChatItem(Parcel in) {
        mMessage = in.readString();
        mToOrFromUser=in.readString();
        mReceiptId=in.readString();
        mMsgState=in.readInt();
        mTimeUTC=in.readLong();
        mSentOrReceived=in.readInt();
        mDate = in.readString();
        mTime=in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mMessage);
        dest.writeString(mToOrFromUser);
        dest.writeString(mReceiptId);
        dest.writeInt(mMsgState);
        dest.writeLong(mTimeUTC);
        dest.writeInt(mSentOrReceived);
        dest.writeString(mDate);
        dest.writeString(mTime);
    }

    public static final Creator<ChatItem> CREATOR = new Creator<ChatItem>() {
        @Override
        public ChatItem createFromParcel(Parcel in) {
            return new ChatItem(in);
        }

        @Override
        public ChatItem[] newArray(int size) {
            return new ChatItem[size];
        }
    };

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public long getTimeUTC() {
        return mTimeUTC;
    }

    public void setTimeUTC(long mTimeUTC) {
        // Stores the value as given, without the clamp the constructors apply.
        this.mTimeUTC = mTimeUTC;
    }

    public String getToOrFromUser(){
        return mToOrFromUser;
    }

    public void setToOrFromUser(String user){
        this.mToOrFromUser = user;
    }

    public int getState(){
        return mMsgState;
    }

    public void setState(int msgstate){
        this.mMsgState = msgstate;
    }

    public String getReceiptId() {
        return mReceiptId;
    }

    public void setReceiptId(String id) {
        this.mReceiptId = id;
    }

    public int getSentOrReceived() {
        return mSentOrReceived;
    }

    public void setSentOrReceived(int sentOrReceived) {
        this.mSentOrReceived = sentOrReceived;
    }
}
