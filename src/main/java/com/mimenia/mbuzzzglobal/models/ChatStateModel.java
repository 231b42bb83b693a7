/*
 * Packs a peer's jid and chat state into a Parcel and rebuilds them from it. writeToParcel and the
 * Parcel constructor must keep the same order, jid first and then state. CREATOR is the factory
 * Android calls to recreate instances.
 */
package com.mimenia.mbuzzzglobal.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.jivesoftware.smackx.chatstates.ChatState;

/**
 * A chat state (XEP-0085) that a peer sent: the peer's bare jid and the state.
 */
public class ChatStateModel implements Parcelable {

    public String mJid;
    private ChatState mChatState;

    public ChatStateModel(String jid, ChatState state) {
        mJid = jid;
        mChatState = state;
    }

    protected ChatStateModel(Parcel in) {
        mJid = in.readString();
        String state = in.readString();
        // The state travels as its enum constant name, and null stays null. A name that matches no
        // constant makes valueOf throw IllegalArgumentException.
        mChatState = state == null ? null : ChatState.valueOf(state);
    }

    public ChatState getChatState() {
        return mChatState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mJid);
        dest.writeString(mChatState == null ? null : mChatState.name());
    }

    public static final Creator<ChatStateModel> CREATOR = new Creator<ChatStateModel>() {
        @Override
        public ChatStateModel createFromParcel(Parcel in) {
            return new ChatStateModel(in);
        }

        @Override
        public ChatStateModel[] newArray(int size) {
            return new ChatStateModel[size];
        }
    };
}
