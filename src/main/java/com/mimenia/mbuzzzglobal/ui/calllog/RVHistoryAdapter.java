/*
 * Binds call log entries to rows showing the caller's name, start date and a call-type icon, and
 * routes taps to the hosting Context. Short taps on the photo, name, time or info views call
 * handleClick with the tapped view, and a long press on the whole row calls handleLongClick. Both
 * carry the position the row had when it was bound.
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

/**
 * Rows of the call history; the Context must implement ClickEvents because every click casts it.
 */
public class RVHistoryAdapter extends RecyclerView.Adapter<RVHistoryAdapter.ViewHolder> {

    /**
     * Indexed by the model's call type: 0 gives the incoming icon, 1 the outgoing and 2 the missed
     * one.
     */
    private static final int[] CALLTYPE_ICONS = new int[]{R.drawable.ic_call_history_incoming_call,
            R.drawable.ic_call_history_outgoing_call, R.drawable.ic_call_history_missed_call};
    ArrayList<CalllogModel> mCallsList;
    Context context;

    public RVHistoryAdapter(Context context, ArrayList<CalllogModel> callslist) {
        this.context = context;
        this.mCallsList = callslist;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.rv_history_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        CalllogModel call = mCallsList.get(position);
        holder.name.setText(call.getName());
        holder.time.setText(call.getStartDate());
        int type = call.getCallType();
        // An out-of-range type such as -1 or 3 gets no icon. INVISIBLE rather than GONE keeps the
        // icon's space so the row does not shift. VISIBLE is set again in the other branch because
        // a recycled holder may have been hidden.
        if (type >= 0 && type < CALLTYPE_ICONS.length) {
            holder.type.setImageResource(CALLTYPE_ICONS[type]);
            holder.type.setVisibility(View.VISIBLE);
        } else {
            holder.type.setVisibility(View.INVISIBLE);
        }

        // One listener is shared by the four views; its view argument lets the receiver tell which
        // one was tapped.
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ClickEvents) context).handleClick(view, position);
            }
        };
        holder.photo.setOnClickListener(click);
        holder.name.setOnClickListener(click);
        holder.time.setOnClickListener(click);
        holder.info.setOnClickListener(click);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                ((ClickEvents) context).handleLongClick(position);
                // Returning true marks the long press as handled.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCallsList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView photo, type, info;
        TextView name, time;

        public ViewHolder(View itemView) {
            super(itemView);
            photo = (ImageView) itemView.findViewById(R.id.IVCallerPhoto);
            type = (ImageView) itemView.findViewById(R.id.IVCallTypeIcon);
            info = (ImageView) itemView.findViewById(R.id.IVCallInfo);
            name = (TextView) itemView.findViewById(R.id.TVCallerName);
            time = (TextView) itemView.findViewById(R.id.TVCallTime);
        }
    }

    /**
     * Implemented by the Context given to the constructor; the position passed is the one fixed
     * when the row was bound.
     */
    public interface ClickEvents {
        void handleClick(View v, int position);

        void handleLongClick(int position);
    }
}
