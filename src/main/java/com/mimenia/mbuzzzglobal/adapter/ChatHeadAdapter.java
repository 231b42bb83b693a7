/*
 * Shows one row per conversation from a list of ContactModel entries. Each row is bound from the
 * entry's chat head with the "@chat.example" suffix removed: that number picks the avatar from
 * ChatImageStore and is looked up in the device contacts for a display name, falling back to the
 * number itself. The row also shows the last message, the date and time, a delivery receipt for
 * sent messages, bold text for state 10 and an unread badge. Taps and long presses are forwarded
 * to the Context given to the constructor, which must implement adapterCallback or the cast throws
 * ClassCastException.
 */
package com.mimenia.mbuzzzglobal.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.provider.Contacts;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.models.ContactModel;
import com.mimenia.mbuzzzglobal.ui.util.ChatImageStore;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class ChatHeadAdapter extends RecyclerView.Adapter<ChatHeadAdapter.ViewHolder>{

        /**
         * Held by reference rather than copied, and getList returns this same instance, so changes
         * the caller makes to it appear on the next bind.
         */
        private ArrayList<ContactModel> userArrayList;
        private Context context;

public ChatHeadAdapter(Context context, ArrayList<ContactModel> users) {
        this.context = context;
        this.userArrayList = users;
        }

/**
 * Only swaps the reference; no change notification is sent here, so the caller has to notify the
 * adapter before rows redraw with the new data.
 */
public void updateList(final ArrayList<ContactModel> updatedUsers) {

              this.userArrayList = updatedUsers;

        }
  public  ArrayList<ContactModel> getList() {
              return userArrayList;
      }

@Override
public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.chat_head_item, parent, false);

        return new ViewHolder(itemView);
        }

@Override
public void onBindViewHolder(ViewHolder holder, int position) {

        final ContactModel chatUser = userArrayList.get(position);
        String number = chatUser.getChatHead().replace("@chat.example", "");
        setPhoto(number, holder.avatar);
        // Runs a content-resolver query on the calling thread for every bind; an empty result
        // means no contact matched, so the bare number is shown instead.
        String con_name = getContactName(number);
        if (con_name.length() > 0)
        holder.userNameTv.setText(con_name);
        else
        holder.userNameTv.setText(number);
        holder.tvUserLastMsg.setText(chatUser.message);

        holder.userDate.setText(chatUser.date+" "+chatUser.time);
        // Only state 4 sets a tint, so any tint left on a recycled row is cleared before the
        // receipt is chosen.
        holder.IVreceipt.clearColorFilter();
        // A value of 0 shows a receipt; any other value hides the icon with GONE.
        if(chatUser.mSentOrReceived==0){
        holder.IVreceipt.setVisibility(View.VISIBLE);
        // State 1 shows a clock, 2 a single tick, 3 a double tick and 4 a double tick tinted with
        // the viewed colour; any other value shows an untinted double tick.
        switch(chatUser.msgstate){
        case 1:
        holder.IVreceipt.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_schedule_black_18dp));
        break;
        case 2:
        holder.IVreceipt.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_done_black_18dp));
        break;
        case 3:
        holder.IVreceipt.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_done_all_black_18dp));
        break;
        case 4:
        holder.IVreceipt.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_done_all_black_18dp));
        holder.IVreceipt.setColorFilter(ContextCompat.getColor(context,R.color.viewed));
        break;
        default:
        holder.IVreceipt.setImageDrawable(ContextCompat.getDrawable(context,R.drawable.ic_done_all_black_18dp));
        break;

        }
        }else{
        holder.IVreceipt.setVisibility(View.GONE);
        }
        // Both branches set the typeface, so a recycled row that was bold goes back to the normal
        // face.
        if(chatUser.msgstate==10){
        holder.tvUserLastMsg.setTypeface(Typeface.DEFAULT_BOLD);
        }else{
        holder.tvUserLastMsg.setTypeface(Typeface.DEFAULT);
        }
        // Any non-zero count is shown as its number, e.g. 3 gives "3". INVISIBLE keeps the badge's
        // layout space, so the row does not shift.
        if(chatUser.unreadcount!=0)
        {
        holder.dot.setVisibility(View.VISIBLE);
        holder.dot.setText(Integer.toString(chatUser.unreadcount));
        }else{
        holder.dot.setVisibility(View.INVISIBLE);
        }

        }
    /**
     * When ChatImageStore has an image, fetching and drawing it is posted to a Handler on the
     * calling thread's looper, so it runs after the current bind returns; the bitmap becomes a
     * circular background. Without an image, the default drawable is set right away.
     */
    private void setPhoto(final String number, final ImageView dpimageview) {
        if(ChatImageStore.hasDPImage(number)){
            Handler pmHandler = new Handler();
            pmHandler.post(new Runnable() {
                @Override
                public void run() {
                    Bitmap img = ChatImageStore.getProfilePic(number);

                    RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(context.getResources(), img);
                    dr.setCircular(true);
                    if (dr != null) {
                        dpimageview.setBackground(dr);
                    }
                }
            });
        }else{
            dpimageview.setBackgroundResource(R.drawable.contacts_dp);
        }
    }

        /**
         * Starts from the legacy Contacts.Phones filter URI and its "name" column. If reflection
         * finds ContactsContract.PhoneLookup.CONTENT_FILTER_URI, that URI and "display_name" are
         * used instead; any exception keeps the legacy pair. Field.get ignores its argument for a
         * static field.
         */
        public String getContactName(String phoneNumber) {

                Uri mBaseUri = Contacts.Phones.CONTENT_FILTER_URL;
                String[] projection = new String[]{"name"};
                try {

                // Prefer the ContactsContract phone lookup when the platform provides it
                Field phoneLookupFilterUriField = null;
                phoneLookupFilterUriField = Class.forName("android.provider.ContactsContract$PhoneLookup").getField("CONTENT_FILTER_URI");
                try {
                mBaseUri = (Uri) phoneLookupFilterUriField.get(mBaseUri);
                projection = new String[]{"display_name"};
                } catch (Exception e) {
                }

        } catch (Exception e) {
        }

        // The number is URI-encoded and appended as the filter path segment. Only column 0 of the
        // first row is read, and if there are no rows "" is returned.
        Uri uri = Uri.withAppendedPath(mBaseUri, Uri.encode(phoneNumber));
        Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);

        String contactName = "" ;
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(0);
        }

        cursor.close();

        return contactName;
        }
@Override
public int getItemCount() {
        return userArrayList.size();
        }

/**
 * A non-static inner class, so the click handlers can read userArrayList and call getContactName
 * on the adapter.
 */
public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener{
public TextView userNameTv;
public EmojiconTextView tvUserLastMsg;
public TextView userDate;
ImageView avatar;
public TextView dot;
public TextView noChats;
ImageView IVreceipt;

public ViewHolder(View view) {
        super(view);

        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        userNameTv = (TextView) view.findViewById(R.id.user_name);
        tvUserLastMsg = (EmojiconTextView) view.findViewById(R.id.user_status);
        userDate = (TextView) view.findViewById(R.id.user_dateTime);
        avatar = (ImageView) view.findViewById(R.id.imageViewAvatar1);
        dot = (TextView) view.findViewById(R.id.textViewDot);
        IVreceipt = (ImageView) view.findViewById(R.id.receipt);
        }


@Override
public void onClick(View v) {

        // getAdapterPosition is NO_POSITION while a layout change is pending: the tap is dropped.
        if (getAdapterPosition() == RecyclerView.NO_POSITION)
            return;
        // Resolves the display name the same way as the bind does, but passes the full chat head,
        // suffix included, as the first argument.
        ContactModel chatUser = userArrayList.get(getAdapterPosition());
    String name = chatUser.getChatHead().replace("@chat.example", "");
    String con_name=getContactName(name);
    if(con_name.length()<=0)
        con_name=name;
        ((ChatHeadAdapter.adapterCallback) context).invokeChatting(chatUser.getChatHead(),con_name);

        }
@Override
public boolean onLongClick(View v) {
        // Returns true even when the position is invalid, so the long press is still consumed.
        if (getAdapterPosition() == RecyclerView.NO_POSITION)
            return true;
        ContactModel chatUser = userArrayList.get(getAdapterPosition());
        ((ChatHeadAdapter.adapterCallback) context).longPressAction(chatUser);
        return true;
        }

        }

/**
 * The hosting Context must implement this; rows cast to it on every tap and long press.
 */
public interface adapterCallback {
        void invokeChatting(String name, String con_name);

        void longPressAction(ContactModel users);
        }
}
