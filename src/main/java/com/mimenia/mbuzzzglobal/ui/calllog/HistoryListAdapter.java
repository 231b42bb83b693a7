/*
 * Feeds a RecyclerView with one row per call map. Each holder inflates the row layout once and
 * looks its views up once in ViewHolder. Each time a row is shown, those views are refilled from
 * the map at the bound position.
 */
package com.mimenia.mbuzzzglobal.ui.calllog;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Calls of one number on the call detail screen; each map holds "calldate", "calltypeicon" (a
 * drawable id), "calltype" and "duration".
 */
public class HistoryListAdapter extends RecyclerView.Adapter<HistoryListAdapter.ViewHolder> {

    /**
     * The caller's list itself rather than a copy, so the row count and content follow whatever
     * the caller changes in it.
     */
    ArrayList<HashMap<String, String>> mCalls;
    Context context;

    public HistoryListAdapter(Context context, ArrayList<HashMap<String, String>> calls) {
        this.context = context;
        this.mCalls = calls;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with attachToRoot false because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_list_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> call = mCalls.get(position);
        // The icon id is stored as a string, so it is parsed back here; a missing or non-numeric
        // value throws NumberFormatException and the row is not bound.
        holder.icon.setImageResource(Integer.parseInt(call.get("calltypeicon")));
        holder.date.setText(call.get("calldate"));
        holder.type.setText(call.get("calltype"));
        holder.duration.setText(call.get("duration"));
    }

    @Override
    public int getItemCount() {
        return mCalls.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView icon;
        TextView date, type, duration;

        public ViewHolder(View itemView) {
            super(itemView);
            icon = (ImageView) itemView.findViewById(R.id.IVHistoryCallType);
            date = (TextView) itemView.findViewById(R.id.TVHistoryDate);
            type = (TextView) itemView.findViewById(R.id.TVHistoryType);
            duration = (TextView) itemView.findViewById(R.id.TVHistoryDuration);
        }
    }
}
