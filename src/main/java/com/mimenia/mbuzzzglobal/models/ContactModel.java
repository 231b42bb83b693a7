/*
 * Holds one conversation entry for a contact list. It carries the peer, its chat head and status,
 * and an unread count. It also carries the last message with its date, time, state, direction,
 * receipt id and UTC time. It is passed between Android components as a Parcel, so the Parcel
 * constructor and writeToParcel must handle the eleven fields in the same order.
 */
package com.mimenia.mbuzzzglobal.models;

import android.os.Parcel;
import android.os.Parcelable;

public class ContactModel implements Parcelable{

    public String  status,message, date , time , contact,chatHead,mReceiptId;
    public int msgstate,unreadcount;
    public long timeUTC;
    public int mSentOrReceived;



    /**
     * The read order must match writeToParcel exactly, because moving or adding a field in only
     * one of them shifts every later read.
     */
    public ContactModel(Parcel in) {
        this.chatHead = in.readString();
        this.status =in.readString();
        this.contact = in.readString();
        this.message = in.readString();
        this.date=in.readString();
        this.time=in.readString();
        this.msgstate=in.readInt();
        this.unreadcount=in.readInt();
        this.timeUTC =in.readLong();
        this.mSentOrReceived=in.readInt();
        this.mReceiptId=in.readString();
    }

    /**
     * Lets Android rebuild single objects and arrays from a Parcel through the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public ContactModel createFromParcel(Parcel in) {
            return new ContactModel(in);
        }

        public ContactModel[] newArray(int size) {
            return new ContactModel[size];
        }
    };

    /**
     * Leaves strings null and numbers zero, for callers that fill the public fields directly.
     */
    public ContactModel() {
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.chatHead);
        dest.writeString(this.status);
        dest.writeString(this.contact);
        dest.writeString(this.message);
        dest.writeString(this.date);
        dest.writeString(this.time);
        dest.writeInt(this.msgstate);
        dest.writeInt(this.unreadcount);
        dest.writeLong(this.timeUTC);
        dest.writeInt(this.mSentOrReceived);
        dest.writeString(this.mReceiptId);
    }


    @Override
    public String toString() {

        // Lists every field except mReceiptId, one per line.
        return   "ChatHead=" + this.chatHead +
                "\nstatus=" + this.status +
                "\ncontact=" + this.contact +
                "\nmessage=" + this.message +
                "\ndate=" + this.date +
                "\ntime=" + this.time+
                "\nmsgstate="+this.msgstate+
                "\nunreadcount="+this.unreadcount+
                "\ntimeUTC="+this.timeUTC+
                "\nmSentOrReceived="+this.mSentOrReceived;
    }

    public String getChatHead() {
        return chatHead;
    }

    public void setChatHead(String chatHead) {
        this.chatHead = chatHead;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public long getTimeUTC() {
        return timeUTC;
    }

    public void setTimeUTC(long timeUTC) {
        this.timeUTC = timeUTC;
    }
}
