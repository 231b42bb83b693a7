/*
 * Keeps one shared list of countries, downloaded from a remote JSON service, and maps phone
 * numbers to country names by their dial-code prefix. The constructor starts a background task,
 * and its onPostExecute callback fills four parallel lists (name, short name, dial code, id) plus
 * a dial-code-to-name map, then sets the load status. Until that callback runs, the lists are
 * empty and lookups return null, so callers should check getLoadStat.
 */
package com.mimenia.mbuzzzglobal.utils;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CountryCodesList {
    private static CountryCodesList sCountryCodesList;
    private ArrayList<String> mArrCountryNames = new ArrayList<String>();
    private ArrayList<String> mArrCountryCodes = new ArrayList<String>();
    private ArrayList<String> mArrCountryShortNames = new ArrayList<String>();
    private ArrayList<String> mArrCountryIds = new ArrayList<String>();
    /**
     * Keyed by dial code, with the country name as value; a repeated dial code keeps the last name
     * put.
     */
    private HashMap<String, String> mCountryNameNCode = new HashMap<String, String>();
    /**
     * 0 while loading, 1 after a successful parse, -1 when the fetch returned "error" or "timeout",
     * a non-success Status or malformed JSON.
     */
    private int mLoadStat = 0;

    private CountryCodesList() {
        new ReadJSONFeedTask().execute(new String[]{"http://service.example/dialer/GetAllCountry"});
    }

    public static CountryCodesList getInstance() {
        // An empty list means either still loading or failed, so each call in that state builds a
        // new instance and sends a new request.
        if (sCountryCodesList == null || sCountryCodesList.getCountryCount() == 0) {
            sCountryCodesList = new CountryCodesList();
        }
        return sCountryCodesList;
    }

    public int getCountryCount() {
        return mArrCountryNames.size();
    }

    public ArrayList<String> getCountryNames() {
        return mArrCountryNames;
    }

    public ArrayList<String> getCountryCodes() {
        return mArrCountryCodes;
    }

    public ArrayList<String> getCountryShortNames() {
        return mArrCountryShortNames;
    }

    public ArrayList<String> getCountryIds() {
        return mArrCountryIds;
    }

    public String getCountryByNumber(String number) {
        int maxCodeLen, i;
        String countryCode;

        // The number must not be null. For "919876543210" the keys tried are "919876", "91987",
        // down to "9", and the first hit wins; numbers shorter than two characters are looked up
        // whole.
        if (number.length() >= 2) {
            // Try the longest dial code prefix first (up to 6 digits)
            maxCodeLen = (number.length() >= 6 ? 6 : number.length());
            for (i = maxCodeLen; i > 0; i--) {
                countryCode = mCountryNameNCode.get(number.substring(0, i));
                if (countryCode != null) {
                    return countryCode;
                }
            }
        }
        return mCountryNameNCode.get(number);
    }

    public int getLoadStat() {
        return mLoadStat;
    }

    /**
     * As an inner class it writes straight into the enclosing instance's lists, on the main thread
     * once the download ends.
     */
    public class ReadJSONFeedTask extends AsyncTask<String, Void, String> {
        @Override
        public String doInBackground(String... urls) {
            return new HTTPOrHTTPSConnectAndStream().getJSONFeed(urls[0]);
        }

        @Override
        public void onPostExecute(String result) {
            if (result.equals("error") || result.equals("timeout")) {
                mLoadStat = -1;
            } else {
                try {
                    JSONObject jsonObj = new JSONObject(result);
                    if (jsonObj.getString("Status").equalsIgnoreCase("success")) {
                        String countrylistarr = jsonObj.getString("CountryList");
                        // CountryList is read as text and then parsed again into an array.
                        JSONArray jsonArray = new JSONArray(countrylistarr);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject c = jsonArray.getJSONObject(i);
                            mArrCountryNames.add(c.getString("CountryName"));
                            mArrCountryShortNames.add(c.getString("CountryCode"));
                            mArrCountryCodes.add(c.getString("DialCode"));
                            mArrCountryIds.add(c.getString("Id"));
                        }
                        mLoadStat = 1;
                    } else {
                        mLoadStat = -1;
                    }
                    // Runs even when Status is not success, using whatever the lists already hold.
                    for (int i = 0; i < mArrCountryCodes.size(); i++) {
                        mCountryNameNCode.put(mArrCountryCodes.get(i), mArrCountryNames.get(i));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    mLoadStat = -1;
                }
            }
        }
    }
}
