/*
 * Shows the subscriber's wallet transactions as a list. onCreateView reads the phone number and
 * password from "MyPrefs" and posts them, with NoOfTransaction, through ASyncTaskLoadTransaction.
 * onPostExecute hands the reply to getHistoryDetails, which turns each TransactionList entry into
 * a HistoryElement and binds the list to HistoryListAdapter. A failure status or a "No Transaction
 * found" message changes the header label instead, and a parse error shows a retry toast.
 */
package com.mimenia.mbuzzzglobal.ui.wallet;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryTab extends Fragment {

    /**
     * One row's data, with every field kept as the string the server sent. TxnType decides whether
     * Credit or Debit is displayed.
     */
    private class HistoryElement {
        final int TXN_CREDIT = 0;
        final int TXN_DEBIT = 1;

        int TxnType;

        String Description, Credit, Debit, Status, Date;

    }

    /**
     * Cleared and refilled by getHistoryDetails. The adapter holds this same list.
     */
    private ArrayList<HistoryElement> mTransactionList = new ArrayList<>();

    final int ASYNCTASK_READ_HISTORY = 0;

    SharedPreferences mSharedPreferences;

    private ListView mLVHistoryList;
    private HistoryListAdapter mHistoryListAdapter;
    private TextView mTVHistoryLabel;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.wallet_history_tab, container, false);

        mSharedPreferences = inflater.getContext().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE);

        mLVHistoryList = mView.findViewById(R.id.LVHistoryList);
        mTVHistoryLabel = mView.findViewById(R.id.TVHistoryLabel);

        JSONObject jsonParam = new JSONObject();
        try {

            jsonParam.put("Subscriber", mSharedPreferences.getString("phoneNo", ""));
            jsonParam.put("Password", mSharedPreferences.getString("pass", ""));
            jsonParam.put("NoOfTransaction", "-1");
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
        }

        // Sends the request each time the view is created, for example when the tab's view is
        // rebuilt.
        new ASyncTaskLoadTransaction(ASYNCTASK_READ_HISTORY).execute("https://wallet-service.example/dialer/ViewWalletTransactionDetails", jsonParam.toString(), "application/json");


        return mView;
    }

    public void getHistoryDetails(String result) {
        try {

            JSONObject jsonObject = new JSONObject(result);
            String status = jsonObject.getString("Status");
            String message = jsonObject.getString("Message");

            // Either condition alone takes the empty path. The colour change applies only on API
            // 23 and above, where Context.getColor exists; older devices keep the default colour.
            if (status.equals("failure") ||
                    message.equals("No Transaction found")) {
                mTVHistoryLabel.setText("No Transactions found");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    mTVHistoryLabel.setTextColor(getContext().getColor(R.color.font_name));
                }

                return;
            }
            JSONArray jsonArray = jsonObject.getJSONArray("TransactionList");
            // Cleared before refilling, so a repeated load does not duplicate rows.
            mTransactionList.clear();

            for (int i = 0; i < jsonArray.length(); i++) {
                HistoryElement ele = new HistoryElement();
                JSONObject oneObject = (JSONObject) jsonArray.get(i);

                ele.Description = oneObject.getString("Description");
                ele.Credit = oneObject.getString("Credit");
                ele.Debit = oneObject.getString("Debit");
                ele.Status = oneObject.getString("Status");
                ele.Date = oneObject.getString("Date");

                // A Credit of "-" marks a debit. Any other Credit value, even "0", marks a credit.
                // For example, Credit "5.00" with Debit "-" shows "+5.00".
                if (!ele.Credit.equals("-"))
                    ele.TxnType = ele.TXN_CREDIT;
                else
                    ele.TxnType = ele.TXN_DEBIT;

                mTransactionList.add(ele);
            }

            // The adapter is set only when there is at least one entry. An empty array leaves both
            // the list and the label unchanged.
            if (mTransactionList.size() > 0) {

                mHistoryListAdapter = new HistoryListAdapter(getContext(),
                        R.layout.rchistory_row,
                        mTransactionList);

                mLVHistoryList.setAdapter(mHistoryListAdapter);

            }

        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getContext(), "Please try after some time", Toast.LENGTH_SHORT).show();
        }
    }

    private class HistoryListAdapter extends ArrayAdapter<HistoryElement> {
        Context context;
        int layoutResourceId;
        ArrayList<HistoryElement> data = null;

        public HistoryListAdapter(@NonNull Context context, int resource, @NonNull ArrayList<HistoryElement> objects) {
            super(context, resource, objects);
            this.context = context;
            layoutResourceId = resource;
            data = objects;
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
            View row = convertView;
            HistoryHolderAdapter holder;

            if (row == null) {
                LayoutInflater inflater = getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new HistoryHolderAdapter();

                holder.sTVTranscationTitle = row.findViewById(R.id.TVTranscationTitle);
                holder.sTVTranscationDate = row.findViewById(R.id.TVTranscationDate);
                holder.sIVTranscationStatusIcon = row.findViewById(R.id.IVTranscationStatusIcon);
                holder.sTVTranscationAmount = row.findViewById(R.id.TVTranscationAmount);
                holder.sTVTranscationStatus = row.findViewById(R.id.TVTranscationStatus);

                row.setTag(holder);
            } else {
                holder = (HistoryHolderAdapter) row.getTag();
            }

            HistoryElement transaction = data.get(position);

            holder.sTVTranscationTitle.setText(transaction.Description);
            holder.sTVTranscationDate.setText(transaction.Date);
            holder.sTVTranscationStatus.setText(transaction.Status);
            if (transaction.TxnType == transaction.TXN_CREDIT)
                holder.sTVTranscationAmount.setText("+"+transaction.Credit);
            else
                holder.sTVTranscationAmount.setText("-"+transaction.Debit);

            // Any status containing "success", case-sensitive, gets the success icon. "Success"
            // with a capital S gets the failed icon.
            if (transaction.Status.contains("success"))
                holder.sIVTranscationStatusIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mywallet_success));
            else
                holder.sIVTranscationStatusIcon.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.ic_mywallet_failed));

            return row;
        }
    }

    /**
     * Per-row view references, stored as the row's tag.
     */
    static class HistoryHolderAdapter {
        TextView sTVTranscationTitle;
        TextView sTVTranscationDate;
        ImageView sIVTranscationStatusIcon;
        TextView sTVTranscationAmount;
        TextView sTVTranscationStatus;
    }

    private class ASyncTaskLoadTransaction extends AsyncTask<String, Void, String> {

        int task_identifier = 0;

        ASyncTaskLoadTransaction(int type) {

            task_identifier = type;
        }

        @Override
        protected String doInBackground(String... params) {

            String FinalFeed = null;
            switch (task_identifier) {
                case ASYNCTASK_READ_HISTORY:
                    FinalFeed = (new HTTPOrHTTPSConnectAndStream()).getJSONFeedByPostMethod(params[0], params[1], params[2]);
                    break;
            }

            return FinalFeed;
        }

        @Override
        protected void onPostExecute(String FinalFeed) {

            // Stops if the fragment is detached, since getResources and getContext need a host
            // activity.
            if (!isAdded())
                return;
            // "error" and "timeout" are treated as connection failures; any other reply goes to
            // getHistoryDetails.
            if (FinalFeed.equals("error") || FinalFeed.equals("timeout")) {
                Toast.makeText(getActivity(), getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT).show();

                return;
            }

            switch (task_identifier) {
                case ASYNCTASK_READ_HISTORY:
                    getHistoryDetails(FinalFeed);
                    break;
            }
        }
    }
}
