/*
 * Shows a searchable list of countries with dialing codes and returns the chosen one to the caller
 * as an activity result. Names, codes and ids come as three parallel lists from CountryCodesList.
 * searchCountryOrCode rebuilds mCountryCodesList from those lists on every query change, and the
 * SimpleAdapter built in onCreate reads that same list instance. Tapping a row puts its code,
 * country and id into the result Intent and finishes the activity.
 */
package com.mimenia.mbuzzzglobal.wizards;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.utils.CountryCodesList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class CountrylistActivity extends Activity implements
		AdapterView.OnItemClickListener {

	ListView mLVCountryList;
	SearchView msearchView;
	/**
	 * Rows behind the adapter, one map per country with keys country, code (with a leading plus)
	 * and countryid; created once so the adapter keeps pointing at it while searches clear and
	 * refill it.
	 */
	ArrayList<HashMap<String, String>> mCountryCodesList;
	ListAdapter adapter;
	ArrayList<String> countrynames, countrycodes, countryids;

	public CountrylistActivity() {
		mCountryCodesList = new ArrayList<HashMap<String, String>>();

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_countrylist);
		mLVCountryList = (ListView) findViewById(R.id.LVCountryList);
		msearchView = (SearchView) findViewById(R.id.searchView);
		mLVCountryList.setOnItemClickListener(this);
		
		CountryCodesList countrycodelist = CountryCodesList.getInstance();
		msearchView
				.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					public boolean onQueryTextSubmit(String query) {
						return false;
					}

					public boolean onQueryTextChange(String newText) {
						searchCountryOrCode(newText);
						return true;
					}
				});
		countrynames = countrycodelist.getCountryNames();
		countrycodes = countrycodelist.getCountryCodes();
		countryids = countrycodelist.getCountryIds();
		// Fills the rows before the adapter is built; the empty query takes the branch that adds
		// every country.
		searchCountryOrCode("");
		adapter = new SimpleAdapter(this, mCountryCodesList,
				R.layout.countrycode_list_item,
				new String[] { "country", "code" }, new int[] {
						R.id.TVCountryName, R.id.TVCountryCode });
		mLVCountryList.setAdapter(adapter);
	}

	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes the filtered rows directly, so it matches the row the user sees.
		HashMap<String, String> countrymap = mCountryCodesList.get(position);
		Intent intent = new Intent();
		intent.putExtra("code", countrymap.get("code"));
		intent.putExtra("country", countrymap.get("country"));
		intent.putExtra("countryid", countrymap.get("countryid"));
		// The caller reads extras code (for example "+44"), country and countryid.
		setResult(RESULT_OK, intent);
		finish(); // finishing activity
	}

	private void searchCountryOrCode(String query) {
		mCountryCodesList.clear();
		// The three lists run in parallel, so skipped entries still advance the other iterators
		Iterator<String> nameIter = countrynames.iterator();
		Iterator<String> codeIter = countrycodes.iterator();
		Iterator<String> idIter = countryids.iterator();
		String temp;
		// Stored codes have no plus, so it is stripped from the query; a query of just "+" becomes
		// empty and lists every country.
		String input = query.replace("+", "");
		if (input.length() == 0) {
			while (nameIter.hasNext()) {
				HashMap<String, String> listitem = new HashMap<>();
				listitem.put("country", nameIter.next());
				listitem.put("code", "+" + codeIter.next());
				listitem.put("countryid", idIter.next());
				mCountryCodesList.add(listitem);
			}
		} else if (input.charAt(0) >= '0' && input.charAt(0) <= '9') {
			while (codeIter.hasNext()) {
				temp = codeIter.next();
				if (temp.toLowerCase().contains(input.toLowerCase())) {
					HashMap<String, String> listitem = new HashMap<>();
					listitem.put("country", nameIter.next());
					listitem.put("countryid", idIter.next());
					listitem.put("code", "+" + temp);
					mCountryCodesList.add(listitem);
				} else {
					nameIter.next();
					idIter.next();
				}
			}
		} else {
			while (nameIter.hasNext()) {
				temp = nameIter.next();
				if (temp.toLowerCase().contains(input.toLowerCase())) {
					HashMap<String, String> listitem = new HashMap<>();
					listitem.put("country", temp);
					listitem.put("code", "+" + codeIter.next());
					listitem.put("countryid", idIter.next());
					mCountryCodesList.add(listitem);
				} else {
					codeIter.next();
					idIter.next();
				}
			}
		}
		// Setting the adapter again makes the ListView re-read the rebuilt rows.
		mLVCountryList.setAdapter(adapter);
		mLVCountryList.invalidate();
	}
}
