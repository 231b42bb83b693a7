package com.mimenia.mbuzzzglobal.wizards.impl;

import com.mimenia.mbuzzzglobal.api.SipProfile;
import com.mimenia.mbuzzzglobal.models.Filter;
import com.mimenia.mbuzzzglobal.utils.PreferencesWrapper;
import com.mimenia.mbuzzzglobal.wizards.WizardIface;

import java.util.List;

/**
 * The plain SIP account that OtpActivity builds: no settings or filters of its own.
 */
public class Basic implements WizardIface {

    @Override
    public void setDefaultParams(PreferencesWrapper prefs) {
    }

    @Override
    public List<Filter> getDefaultFilters(SipProfile acc) {
        return null;
    }

    /** A new account is registered when the SIP service restarts. */
    @Override
    public boolean needRestart() {
        return true;
    }
}
