/*
 * Carries a peer's jid and integer presence code across a Parcel, for example inside an intent.
 * writeToParcel writes the jid and then the code, and the Parcel constructor must read them back
 * in that same order. CREATOR is the factory Android calls to rebuild an instance.
 */
package com.mimenia.mbuzzzglobal.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A peer's presence as XMPPHandler reports it: the bare jid and the presence code of
 * XMPPHandler.getPresence (1 online, 2 away, 3 busy, 0 offline).
 */
public class PresenceModel implements Parcelable {

    public String mJid;
    public int mPresence;

    public PresenceModel(String jid, int presence) {
        mJid = jid;
        mPresence = presence;
    }

    protected PresenceModel(Parcel in) {
        mJid = in.readString();
        mPresence = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeInt(mPresence);
    }

    public static final Creator<PresenceModel> CREATOR = new Creator<PresenceModel>() {
        @Override
        public PresenceModel createFromParcel(Parcel in) {
            return new PresenceModel(in);
        }

        @Override
        public PresenceModel[] newArray(int size) {
            return new PresenceModel[size];
        }
    };
}
