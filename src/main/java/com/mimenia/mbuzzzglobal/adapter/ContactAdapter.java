/*
 * Lists rows stored as string maps with the keys "chathead", "chatmsg" and "chaticon", and filters
 * them by a case-insensitive substring match on "chathead". Filtering runs through ItemFilter:
 * performFiltering builds a subset from the full list, and publishResults swaps that subset in as
 * the shown list and notifies the view. The constructor also reads the current user from
 * SessionManager and opens a ChatDBAdapter.
 */
package com.mimenia.mbuzzzglobal.adapter;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.ui.util.SessionManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter with name filtering; fullItemArrayList holds the full list and chatItemArrayList
 * the currently shown subset.
 */
public class ContactAdapter extends BaseAdapter implements Filterable {

    private ArrayList<HashMap<String,String>> chatItemArrayList;
    private ArrayList<HashMap<String,String>>  fullItemArrayList;
    private Context context;
    int flag=0;
    SessionManager sessionManager;
    private String currentUser;
    ChatDBAdapter baseAdapter;

    private ItemFilter mFilter = new ItemFilter();

    public ContactAdapter(Context context, ArrayList<HashMap<String,String>> chatListItemArrayList){
        this.context = context;
        this.chatItemArrayList = chatListItemArrayList;
        // Both fields start as the same list instance, so until the first filter result is
        // published the shown rows are the full rows.
        this.fullItemArrayList = chatListItemArrayList;
        sessionManager=new SessionManager(context);
        currentUser = sessionManager.getUser();
        baseAdapter=new ChatDBAdapter(context);
        baseAdapter.open();
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int index) {
        // The id is the position in the shown list, so the same row gets a different id after
        // filtering.
        return index;
    }


    @Override
    public int getCount() {
        return chatItemArrayList.size();
    }

    public static class ViewHolder {
        ImageView avatar;
        TextView contact;
        TextView status;
    }

    public static ViewHolder viewHolder;

    /**
     * Inflates a new row on every call rather than reusing currentView, and stores a fresh holder
     * in the static viewHolder field and in the row's tag.
     */
    @Override
    public View getView(int position, View currentView, ViewGroup parent) {
        View rowView = currentView;
        LayoutInflater inflater = LayoutInflater.from(context);
        viewHolder = new ViewHolder();
        rowView = inflater.inflate(R.layout.chat_list_item, parent, false);
        viewHolder.avatar = (ImageView) rowView.findViewById(R.id.imageViewAvatar);
        viewHolder.contact = (TextView) rowView.findViewById(R.id.user_name);
        viewHolder.status = (TextView) rowView.findViewById(R.id.user_status);
        rowView.setTag(viewHolder);
        HashMap<String,String> list = chatItemArrayList.get(position);
        viewHolder.contact.setText(list.get("chathead"));
        viewHolder.status.setText(list.get("chatmsg"));

        // The literal "no_image" selects the built-in account icon; any other value is parsed as
        // an image URI.
        if(list.get("chaticon").equals("no_image"))
        {
            viewHolder.avatar.setImageResource(R.drawable.ic_account_circle_black);
        }else
        {
            viewHolder.avatar.setImageURI(Uri.parse(list.get("chaticon")));
        }
        return rowView;
    }

    private class ItemFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // The constraint must be non-null, because both this line and toString would throw on
            // null.
            System.out.println(constraint.length());

            // Lowercasing both sides makes the match case-insensitive: "an" matches "Dan" and
            // "ANNA", and an empty constraint matches every row.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            // Filtering always starts from the full list, so narrowing a query then widening it
            // brings rows back. The shown list changes only in publishResults, on the UI thread.
            final ArrayList<HashMap<String,String>> list = fullItemArrayList;


            int count = list.size();
            // Sized to the full list, which is the most rows a match can keep.
            final ArrayList<HashMap<String,String>> nlist = new ArrayList<>(count);

            HashMap<String,String> row ;

            for (int i = 0; i < count; i++) {
                row = list.get(i);
                if (row.get("chathead").toLowerCase().contains(filterString)) {
                    nlist.add(row);
                }
            }

            results.values = nlist;

            results.count = nlist.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the shown list with the filter output; the full list in fullItemArrayList
            // is untouched.
            chatItemArrayList=(ArrayList<HashMap<String,String>>)results.values;
            notifyDataSetChanged();
        }
    }
}
