package com.mimenia.mbuzzzglobal.utils;

import com.mimenia.mbuzzzglobal.R;
import com.mimenia.mbuzzzglobal.api.SipManager;
import com.mimenia.mbuzzzglobal.wizards.WizardUtils;
import com.mimenia.mbuzzzglobal.wizards.impl.Basic;

import java.util.Locale;

/**
 * Rules for this distribution, centralized here.
 */
public final class CustomDistribution {

    /**
     * Holds only static rules and is never instantiated.
     */
    private CustomDistribution() {
    }

    /**
     * @return True if user should be able to add other generic accounts.
     */
    public static boolean distributionWantsOtherAccounts() {
        return true;
    }

    /**
     * @return True if user should be able to add other providers.
     */
    public static boolean distributionWantsOtherProviders() {
        return true;
    }

    /**
     * @return the support email
     */
    public static String getSupportEmail() {
        return "support@company.example";
    }

    /**
     * @return the user agent
     */
    public static String getUserAgent() {
        // Returns the shared SIP user agent, so this distribution reports the same value as the
        // SIP API.
        return SipManager.USER_AGENT;
    }

    /**
     * Wizard to use for custom distribution:
     * - "BASIC" is the wizard id
     * - "icallmore" is the label
     * - R.drawable.advaitam is the icon
     * - 9 is the priority
     * - Locale.FRANCE is the list of locales for this wizard
     * - Basic is the wizard class
     *
     * @return the information for the custom wizard
     */
    public static WizardUtils.WizardInfo getCustomDistributionWizard() {
        return new WizardUtils.WizardInfo("BASIC", "icallmore", R.drawable.advaitam, 9, new Locale[]{Locale.FRANCE}, false, false,
                Basic.class);
    }

    /**
     * The feature switches from here on return constants. Edit the return values to change this
     * distribution.
     */
    public static boolean showIssueList() {
        return true;
    }

    public static boolean showFirstSettingScreen() {
        return true;
    }

    public static boolean supportMessaging() {
        return true;
    }

    public static boolean supportFavorites() {
        return true;
    }

    public static boolean supportCallRecord() {
        return true;
    }

    /**
     * @return true if you want to forbid the user to stack multiple calls in your distribution
     */
    public static boolean forceNoMultipleCalls() {
        return false;
    }

    /**
     * @param wizardTag
     * @return True if you may want to allow user to select other from generic settings list.
     */
    public static boolean distributionWantsGeneric(String wizardTag) {
        // wizardTag is not read, so every wizard gets the same answer.
        return true;
    }

    public static String getSDCardFolder() {
        // A bare folder name, not a full path.
        return "VoipDialer";
    }

    public static String getNightlyUpdaterURL() {
        return "http://updates.example/";
    }

    public static boolean showBalanceList() {
        return true;
    }

}
