package com.mimenia.mbuzzzglobal.wizards;

import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.models.Filter;
import com.mimenia.mbuzzzglobal.utils.PreferencesWrapper;

import java.util.List;

/**
 * A kind of SIP account: the settings and filters that a new account of that kind brings.
 */
public interface WizardIface {

    void setDefaultParams(PreferencesWrapper prefs);

    /** The filters a new account gets, or null for none. */
    List<Filter> getDefaultFilters(SipProfile acc);

    /** True when the SIP service must restart to take the account up. */
    boolean needRestart();
}
