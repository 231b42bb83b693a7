/*
 * Binds each plan package to a row with its name, description and price, plus the expiry and an
 * auto-renew box for active plans. The same click listener goes on the row and on the box, and
 * both report the bound position to the callback given to the constructor.
 */
package com.mimenia.mbuzzzglobal.ui.recharge;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;

import java.util.ArrayList;

/**
 * Rows of the plan list. A tap on the auto-renew box reaches ClickEvents with the box itself, in
 * its new state; a tap anywhere else on the row with the row view.
 */
public class PlanOffersAdapter extends RecyclerView.Adapter<PlanOffersAdapter.ViewHolder> {

    ArrayList<PlanOffersActivity.APackage> mPackages;
    ClickEvents mCallback;

    public PlanOffersAdapter(ArrayList<PlanOffersActivity.APackage> packages, ClickEvents callback) {
        mPackages = packages;
        mCallback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.plan_offers_row, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        PlanOffersActivity.APackage apackage = mPackages.get(position);
        holder.name.setText(apackage.mPackageName);
        holder.description.setText(apackage.mDescription);
        // Example: "5,10" becomes "5$ / 10" and then "5$ / 10$"; a single price "5" becomes "5$".
        holder.amount.setText(apackage.mAmount.replace(",", "$ / ") + "$");
        boolean active = apackage.PLAN_ACTIVE.equals(apackage.mStatus);
        // The status text is cleared for inactive plans so a recycled row keeps no old expiry.
        holder.status.setText(active ? "Active, expires " + apackage.mExpiry : "");
        holder.autorenew.setVisibility(active ? View.VISIBLE : View.GONE);
        // setChecked does not reach the callback, since only clicks are listened to, so binding
        // never looks like a user toggle.
        holder.autorenew.setChecked(apackage.PLAN_AUTO_RENEWED.equals(apackage.mAutorenewal));

        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallback.handleClick(view, position);
            }
        };
        holder.itemView.setOnClickListener(click);
        // Position is fixed at bind time; the box handles its own taps, so tapping it does not
        // also fire the row's listener.
        holder.autorenew.setOnClickListener(click);
    }

    @Override
    public int getItemCount() {
        return mPackages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView name, description, amount, status;
        CheckBox autorenew;

        public ViewHolder(View itemView) {
            super(itemView);
            name = (TextView) itemView.findViewById(R.id.TVPlanRowName);
            description = (TextView) itemView.findViewById(R.id.TVPlanRowDescription);
            amount = (TextView) itemView.findViewById(R.id.TVPlanRowAmount);
            status = (TextView) itemView.findViewById(R.id.TVPlanRowStatus);
            autorenew = (CheckBox) itemView.findViewById(R.id.checkBoxAutoRenewal);
        }
    }

    public interface ClickEvents {
        void handleClick(View v, int position);
    }
}
