/*
 * Supplies the wallet pages to a pager, creating a new fragment each time a page is requested.
 */
package com.mimenia.mbuzzzglobal.ui.wallet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * Pages of the wallet screen: the Recharge tab, then the History tab.
 */
public class WalletPager extends FragmentStatePagerAdapter {

    private final int mNumOfTabs;

    public WalletPager(FragmentManager fm, int numOfTabs) {
        super(fm);
        mNumOfTabs = numOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        // Any position other than 0 yields HistoryTab, so a count above two repeats that page.
        return position == 0 ? new RechargeTab() : new HistoryTab();
    }

    @Override
    public int getCount() {
        // Taken from the constructor rather than derived from the two fragment types.
        return mNumOfTabs;
    }
}
