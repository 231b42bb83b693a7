/*
 * Builds the recharge tab of the wallet screen by reading three parallel resource arrays into a
 * list of vendor entries, which a row adapter draws in a ListView. Tapping a row compares its name
 * with two string resources and opens either the plan offers screen or the recharge-by-PIN screen.
 * The same list object is handed to the adapter and read by the click listener, so a clicked
 * position always refers to the entry drawn in that row.
 */
package com.mimenia.mbuzzzglobal.ui.wallet;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.ui.recharge.PlanOffersActivity;
import com.mimenia.mbuzzzglobal.ui.recharge.RechargeByPinActivity;

import java.util.ArrayList;

public class RechargeTab extends Fragment {


    private ListView mLVRechargeList;
    /**
     * Filled in onCreateView and then read by position, both by the adapter when drawing rows and
     * by the click listener when a row is tapped.
     */
    private ArrayList<RechargeElement> mVendorList=new ArrayList<>();
    Resources mRes;
    RechargeListAdapter mRechargeListAdapter;
    public RechargeTab() {

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result=inflater.inflate(R.layout.wallet_recharge_tab,container,false);
        mLVRechargeList=(ListView)result.findViewById(R.id.LVRechargeList);
        mRes=inflater.getContext().getResources();
        // The three arrays are read by the same index, so they must list vendors in the same
        // order. The loop length comes from vendornames alone, so the other two arrays need at
        // least as many entries.
        TypedArray vendornames=mRes.obtainTypedArray(R.array.vendornames);
        TypedArray vendordesc=mRes.obtainTypedArray(R.array.vendordescription);
        TypedArray vendoricon=mRes.obtainTypedArray(R.array.vendoricons);

        // onCreateView can run again on the same fragment instance when its view is rebuilt.
        // Without this clear, every rebuild would append another full copy of the vendors.
        mVendorList.clear();
        for(int i=0;i<vendornames.length();i++){
            RechargeElement ele=new RechargeElement();
            ele.vendorIcon=vendoricon.getDrawable(i);
            ele.vendorName=vendornames.getString(i);
            ele.vendorDesc=vendordesc.getString(i);
            mVendorList.add(ele);

        }

        // The adapter receives the very list built above, not a copy, so its positions match
        // mVendorList indices.
        mRechargeListAdapter=new RechargeListAdapter(getContext(),R.layout.walletrecharge_list_item,mVendorList);
        mLVRechargeList.setAdapter(mRechargeListAdapter);

        mLVRechargeList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        // Rows are matched by their display name, not by position, so the text in
                        // vendornames must equal these string resources exactly, since equals is
                        // case-sensitive. A row whose name matches neither resource does nothing
                        // when tapped.
                        if(mVendorList.get(i).vendorName.equals(getString(R.string.mbuzzzplans))){
                            Intent intent=new Intent(getContext(), PlanOffersActivity.class);
                            startActivity(intent);
                        }else if(mVendorList.get(i).vendorName.equals(getString(R.string.mbuzztopup))){
                            startActivity(new Intent(getContext(), RechargeByPinActivity.class));
                        }

                    }
                }

                );



        return result;
    }

    /**
     * Holds the data for one list row: icon, title and short description, set once while the list
     * is built.
     */
    private class RechargeElement{
        Drawable vendorIcon;
        String vendorName;
        String vendorDesc;
    }

    /**
     * Draws each RechargeElement into the walletrecharge_list_item layout, using a view holder
     * stored in the row's tag.
     */
    private class RechargeListAdapter extends ArrayAdapter<RechargeElement>{
        Context context;
        int layoutResourceId;
        ArrayList<RechargeElement> data=null;


        public RechargeListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<RechargeElement> objects) {
            super(context, resource, objects);
            this.context=context;
            layoutResourceId=resource;
            data=objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            // A non-null convertView is a recycled row that already carries its holder in the tag.
            // Only a brand-new row is inflated and has its child views looked up.
            View row=convertView;
            RechargeHolderAdapter holder;
            if(row==null){
                LayoutInflater inflater=getLayoutInflater();
                row=inflater.inflate(layoutResourceId,parent,false);

                holder=new RechargeHolderAdapter();
                holder.sIVIcon=(ImageView)row.findViewById(R.id.IVIcon);
                holder.sTVOption=(TextView)row.findViewById(R.id.TVOption);
                holder.sTVBriefInfo=(TextView)row.findViewById(R.id.TVBriefInfo);
                holder.sIVGo=(ImageView)row.findViewById(R.id.IVGo);

                row.setTag(holder);

            }else{
                holder=(RechargeHolderAdapter)row.getTag();
            }
            // Every field is rebound on each call because a recycled row still shows the values of
            // whichever vendor used it last.
            RechargeElement vendor = data.get(position);
            holder.sIVIcon.setImageDrawable(vendor.vendorIcon);
            holder.sTVOption.setText(vendor.vendorName);
            holder.sTVBriefInfo.setText(vendor.vendorDesc);
            // The arrow icon is tinted with the hint colour on every bind, whichever vendor the
            // row shows.
            holder.sIVGo.setColorFilter(ContextCompat.getColor(context, R.color.hint_color));


            return row;
        }
    }

    /**
     * Caches the four child views of a row so that findViewById runs only once per inflated row.
     */
    static class RechargeHolderAdapter{
        ImageView sIVIcon;
        TextView sTVOption;
        TextView sTVBriefInfo;
        ImageView sIVGo;
    }
}
