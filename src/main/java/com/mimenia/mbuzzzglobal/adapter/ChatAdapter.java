/*
 * Feeds a chat conversation to a ListView by turning each ChatItem into one of three row layouts:
 * a date header, a sent bubble or a received bubble. getItemViewType and getView classify an item
 * by the same two fields, mTimeUTC and mSentOrReceived, so the kind the list recycles by matches
 * the layout built. Rows picked for deletion are kept as list positions in a set. The row builders
 * read that set to paint highlighted backgrounds, and getMessageSelections maps it back to items.
 * updateResults and updateList swap the backing list by assignment alone; neither notifies the
 * list itself.
 */
package com.mimenia.mbuzzzglobal.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.models.ChatItem;
import com.mimenia.mbuzzzglobal.ui.util.Utils;

import hani.momanii.supernova_emoji_library.Helper.EmojiconTextView;

import java.util.ArrayList;
import java.util.HashSet;

public class ChatAdapter extends BaseAdapter {

    private Context context;
    private ArrayList<ChatItem> chatItemArrayList;
    ChatDBAdapter baseAdapter;
    /**
     * Set by setSelection and clearSelection. While it is set, the next row builder handed a
     * recycled view reuses it and clears the flag. Every other call inflates a fresh layout.
     */
    boolean mRefresh = false;
    /**
     * Holds positions, not items, so entries are indexes into whatever list is current; adding a
     * position twice has no effect.
     */
    private HashSet<Integer> mDeleteSelectionList = new HashSet<>();

    public ChatAdapter(Context ctx, ArrayList<ChatItem> chatListItemArrayList) {
        context = ctx;
        chatItemArrayList = chatListItemArrayList;
        // The database helper is opened during construction, before any row is drawn.
        baseAdapter = new ChatDBAdapter(context);
        baseAdapter.open();
    }

    public void setSelection(int position) {
        mDeleteSelectionList.add(position);
        // Lets the next row built from a recycled view reuse it (see mRefresh).
        mRefresh = true;
    }

    public void clearSelection(int position) {
        // Removes the boxed position value from the set; a position that is not selected leaves
        // the set unchanged.
        mDeleteSelectionList.remove(position);
        mRefresh = true;
    }

    /**
     * Unlike the single-position methods, this leaves mRefresh untouched.
     */
    public void clearAllSelection() {
        mDeleteSelectionList.clear();
    }

    /**
     * Each stored position is looked up in the current list, so it must still be a valid index
     * after updateResults or updateList, or get throws. HashSet gives no iteration order, so
     * selecting 5 and then 2 may return item 2 first.
     */
    public ArrayList<ChatItem> getMessageSelections() {
        ArrayList<ChatItem> selectionList = new ArrayList<>();
        for (int index : mDeleteSelectionList) {
            selectionList.add(chatItemArrayList.get(index));
        }
        return selectionList;

    }


    public boolean isOnSelection() {
        return mDeleteSelectionList.size() == 0 ? false : true;
    }

    public void updateResults(ArrayList<ChatItem> results) {
        chatItemArrayList = results;
    }

    @Override
    public int getCount() {
        return chatItemArrayList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    /**
     * Header, sent and received rows have their own layouts, so the list recycles a row only into
     * a position of the same kind.
     */
    @Override
    public int getViewTypeCount() {
        return 3;
    }

    @Override
    public int getItemViewType(int position) {
        ChatItem item = chatItemArrayList.get(position);
        // Example: mTimeUTC 0 gives 0 whatever the direction; a timestamped item with
        // mSentOrReceived 0 gives 1; any other direction, such as 1, gives 2. All three values
        // stay below getViewTypeCount.
        return item.mTimeUTC == 0 ? 0 : item.mSentOrReceived == 0 ? 1 : 2;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ChatItem item = chatItemArrayList.get(position);
        LayoutInflater inflater = LayoutInflater.from(context);
        // Items without a timestamp are date headers
        if (item.mTimeUTC == 0) {
            convertView = getViewHeader(item, parent, inflater, convertView);
        } else {
            // Direction 0 is a sent message and every other value counts as received, matching
            // types 1 and 2 in getItemViewType.
            switch (item.mSentOrReceived) {
                case 0:
                    convertView = getViewOfSentMsg(item, parent, inflater, position, convertView);
                    break;
                default:
                    convertView = getViewOfReceivedMsg(item, parent, inflater, position, convertView);
                    break;
            }
        }
        return convertView;
    }

    private View getViewHeader(ChatItem item, ViewGroup parent, LayoutInflater inflater, View convertView) {
        MyViewHolder viewholder;
        // The recycled row and its cached holder are reused only while mRefresh is set. Otherwise
        // a new layout is inflated and its holder is attached with setTag so a later reuse can
        // find it.
        if (mRefresh && convertView != null) {
            viewholder = (MyViewHolder) convertView.getTag();
            mRefresh = false;
        } else {
            convertView = inflater.inflate(R.layout.chatbubble_header, parent, false);
            viewholder = new MyViewHolder(convertView);
            convertView.setTag(viewholder);
        }
        viewholder.chatBubble.setText(item.mDate);
        return convertView;
    }


    private View getViewOfSentMsg(ChatItem item, ViewGroup parent, LayoutInflater inflater, int position, View convertView) {
        MyViewHolder viewholder;
        if (mRefresh && convertView != null) {
            viewholder = (MyViewHolder) convertView.getTag();
            mRefresh = false;
        } else {
            convertView = inflater.inflate(R.layout.chatbubble_sent, parent, false);
            viewholder = new MyViewHolder(convertView);
            convertView.setTag(viewholder);
        }
        viewholder.chatBubble.setText(item.mMessage);
        viewholder.textViewDateTime.setText(Utils.timeFormatter(item.mTime));
        // Both branches set a background so that a recycled row does not keep an old highlight.
        if (mDeleteSelectionList.contains(position))
            viewholder.chatView.setBackgroundColor(context.getResources().getColor(R.color.list_selection));
        else
            viewholder.chatView.setBackgroundResource(R.drawable.transparent);
        // Only state 4 applies a tint, so any tint left on a recycled row is removed before the
        // new icon is chosen.
        viewholder.IVreceipt.clearColorFilter();
        // Receipt icon by message state
        switch (item.mMsgState) {
            // State 1 shows the schedule icon, 2 the done icon and 4 the tinted done-all icon. Any
            // other state, such as 0 or 3, shows the untinted done-all icon.
            case 1:
                viewholder.IVreceipt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_schedule_black_18dp));
                break;
            case 2:
                viewholder.IVreceipt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_black_18dp));
                break;
            case 4:
                viewholder.IVreceipt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_all_black_18dp));
                viewholder.IVreceipt.setColorFilter(ContextCompat.getColor(context, R.color.viewed));
                break;
            default:
                viewholder.IVreceipt.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_done_all_black_18dp));
                break;
        }
        return convertView;
    }

    private View getViewOfReceivedMsg(ChatItem item, ViewGroup parent, LayoutInflater inflater, int position, View convertView) {
        MyViewHolder viewholder;
        // Follows the same reuse rule as the header builder but uses the received layout; no
        // receipt icon is set for received rows.
        if (mRefresh && convertView != null) {
            viewholder = (MyViewHolder) convertView.getTag();
            mRefresh = false;
        } else {
            convertView = inflater.inflate(R.layout.chatbubble_rxed, parent, false);
            viewholder = new MyViewHolder(convertView);
            convertView.setTag(viewholder);
        }
        viewholder.chatBubble.setText(item.getMessage());
        viewholder.textViewDateTime.setText(Utils.timeFormatter((item.mTime)));
        if (mDeleteSelectionList.contains(position))
            viewholder.chatView.setBackgroundColor(context.getResources().getColor(R.color.list_selection));
        else
            viewholder.chatView.setBackgroundResource(R.drawable.transparent);
        return convertView;
    }

    /**
     * Same effect as updateResults: it replaces the list reference without copying it.
     */
    public void updateList(ArrayList<ChatItem> list) {
        chatItemArrayList = list;
    }

    /**
     * Returns the live list, so changes the caller makes show up in later getView calls.
     */
    public ArrayList<ChatItem> getList() {
        return chatItemArrayList;
    }

    /**
     * Caches the child views of one row so rebinding skips repeated lookups. One holder type
     * serves all three layouts, and if a layout lacks one of these ids, findViewById leaves that
     * field null.
     */
    private static class MyViewHolder {
        EmojiconTextView chatBubble;
        TextView textViewDateTime;
        LinearLayout chatView;
        ImageView IVreceipt;

        public MyViewHolder(View item) {
            chatBubble = (EmojiconTextView) item.findViewById(R.id.message_text);
            textViewDateTime = (TextView) item.findViewById(R.id.textViewDateTime);
            IVreceipt = (ImageView) item.findViewById(R.id.receipt);
            chatView = (LinearLayout) item.findViewById(R.id.bubble_layout);

        }

    }
}
