/*
 * syncRecentCDR queues the work, and onHandleIntent runs it on the IntentService worker thread. It
 * builds the request URL from the link template, fetches JSON and turns each record into a
 * CalllogModel. It skips records already stored under the same number and start time, then inserts
 * the rest sorted by start. A failed fetch, a non-success reply, a parse failure or an empty
 * result ends the run with nothing written and no broadcast.
 */
package com.mimenia.mbuzzzglobal.ui.calllog;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;

import com.mimenia.mbuzzzglobal.db.CdrDataBaseAdapter;
import com.mimenia.mbuzzzglobal.utils.HTTPOrHTTPSConnectAndStream;
import com.mimenia.mbuzzzglobal.utils.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hybrid call log: fetches the server's call records (the "Cdr" link) since the newest local
 * entry, stores the ones not yet held in CdrDataBaseAdapter, oldest first, and tells the history
 * screen through the local broadcast "cdr_db_updated".
 */
public class CdrSyncIntentService extends IntentService {

    private static final String TAG = "CdrSyncIntentService";
    private static final String EXTRA_LINK = "link";
    private static final String EXTRA_FULLSYNC = "fullsync";

    public CdrSyncIntentService() {
        super("CdrSyncIntentService");
    }

    /**
     * @param fullsync true fetches the whole history, false only what follows the newest local entry
     */
    public static void syncRecentCDR(Context context, String cdrlink, boolean fullsync) {
        // A link passed here takes precedence over the stored Cdr link.
        Intent intent = new Intent(context, CdrSyncIntentService.class);
        intent.putExtra(EXTRA_LINK, cdrlink);
        intent.putExtra(EXTRA_FULLSYNC, fullsync);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences preferences = getSharedPreferences("MyPrefs", MODE_PRIVATE);
        String link = intent.getStringExtra(EXTRA_LINK);
        // A missing or empty extra falls back to the stored Cdr link, and with neither there is
        // nothing to fetch.
        if (link == null || link.length() == 0)
            link = preferences.getString("Cdr", "");
        if (link.length() == 0)
            return;

        // cdrformat is the stored form, with an hour of one or two digits and no seconds.
        // queryformat is the form the server's date placeholders take. Start dates are compared as
        // cdrformat text, so changing that format would stop new records from matching old rows.
        SimpleDateFormat cdrformat = new SimpleDateFormat("yyyy-MM-dd H:mm", Locale.US);
        SimpleDateFormat queryformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        CdrDataBaseAdapter cdrDB = new CdrDataBaseAdapter(this);
        CalllogModel last = cdrDB.getLastEntry();
        // This is the start for a full sync or an empty log. A last date that fails to parse also
        // keeps this value, so the whole history is fetched again.
        String from = "2017-01-01 00:00:00";
        if (!intent.getBooleanExtra(EXTRA_FULLSYNC, false) && last != null) {
            try {
                // The last stored start, such as hour 9 and minute 07, is rewritten as 09:07:00
                // for the query.
                from = queryformat.format(cdrformat.parse(last.getStartDate()));
            } catch (ParseException e) {
                Log.d(TAG, "Last entry date not parsed: " + last.getStartDate());
            }
        }
        // The placeholders are filled from the stored credentials, the computed start, a fixed
        // opcode and the end of today, so the window always runs to 23:59:59 of the current day.
        link = link.replace("$USER$", preferences.getString("user", ""))
                .replace("$PASS$", preferences.getString("pass", ""))
                .replace("$FROMDATETIME$", from)
                .replace("$OPCODE$", "030517")
                .replace("$TODATETIME$", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()) + " 23:59:59");

        String result = new HTTPOrHTTPSConnectAndStream().getJSONFeed(link);
        // null and the strings error and timeout are treated as a failed fetch, and the run stops
        // without a word.
        if (result == null || result.equals("error") || result.equals("timeout"))
            return;

        final ArrayList<CalllogModel> records = new ArrayList<>();
        final ArrayList<Date> dates = new ArrayList<>();
        try {
            JSONObject values = new JSONObject(result);
            // Both the status and the trimmed message must match exactly, and any other reply
            // stops the run here.
            if (!values.getString("status").equals("success")
                    || !values.getString("message").trim().equals("records found"))
                return;
            // records is read as a string and then parsed again as an array.
            JSONArray jsonArray = new JSONArray(values.getString("records"));
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);
                // A starttime of 09:07:33 becomes 9:07 before parsing, and the seconds are
                // dropped. A time without a colon throws, which ends the whole run.
                String[] time = c.getString("starttime").trim().split(":");
                Date start = cdrformat.parse(c.getString("startdate").trim() + " "
                        + Integer.parseInt(time[0]) + ":" + time[1]);
                CalllogModel call = new CalllogModel();
                call.setNumber(c.getString("originaldestinationalias"));
                // Formatting the parsed date back gives the stored text the exact cdrformat shape
                // that isStored compares against.
                call.setStartDate(cdrformat.format(start));
                call.setEndDate(call.getStartDate());
                // durationcost holds the duration, then " Cost:", then the cost, so 00:01:05
                // Cost:0.50 gives 00:01:05 and 0.50. Without the marker, the whole string is the
                // duration and the cost is 0.
                String[] durationcost = c.getString("durationcost").split(" Cost:");
                call.setDuration(durationcost[0]);
                call.setCost(durationcost.length == 2 ? durationcost[1] : "0");
                // A record already stored under the same number and start minute is skipped, so
                // overlapping fetch windows don't add the same call twice.
                if (!isStored(cdrDB, call)) {
                    records.add(call);
                    dates.add(start);
                }
            }
        } catch (JSONException | ParseException | RuntimeException e) {
            // One malformed record aborts the whole batch, so nothing from this reply is inserted.
            Log.d(TAG, "CDR records not read: " + e);
            return;
        }
        if (records.isEmpty())
            return;

        // The call log relies on rows being stored in time order
        ArrayList<Integer> order = new ArrayList<>();
        for (int i = 0; i < records.size(); i++) order.add(i);
        // Indices are sorted by the parsed Date rather than the text, because H:mm strings don't
        // sort by time: 9:07 would come after 10:00. The sort is stable, so records with equal
        // times keep their reply order.
        Collections.sort(order, new Comparator<Integer>() {
            @Override
            public int compare(Integer a, Integer b) {
                return dates.get(a).compareTo(dates.get(b));
            }
        });
        for (int i : order)
            cdrDB.insertEntry(records.get(i));
        // The broadcast is sent only after every insert, so a receiver finds the whole batch
        // already stored.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("cdr_db_updated"));
    }

    private boolean isStored(CdrDataBaseAdapter cdrDB, CalllogModel call) {
        // Among the rows returned for this number, one whose start-date text equals the record's
        // counts as already stored.
        for (CalllogModel stored : cdrDB.getCalllogByNumber(call.getNumber())) {
            if (call.getStartDate().equals(stored.getStartDate()))
                return true;
        }
        return false;
    }
}
