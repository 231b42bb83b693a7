/*
 * Holds the content-provider authority and URIs, the broadcast action names, and process-wide
 * mutable static settings. The settings start at the defaults shown and are reassigned at runtime.
 * As plain static fields they are shared by every caller in the process, with no synchronization.
 */
package com.mimenia.mbuzzzglobal.api;

import android.net.Uri;

/**
 * Dialer-wide SIP settings, loaded from MyPrefs by SplashScreen, SipCallDelegate and
 * RecentHistoryActivity, and the provider URIs and broadcast actions of the SIP service.
 */
public class SipManager {

    public static final String AUTHORITY = "com.mimenia.mbuzzzglobal.db";
    /**
     * Served by DBProvider's outgoing_filters path.
     */
    public static final Uri FILTER_URI = Uri.parse("content://" + AUTHORITY + "/outgoing_filters");

    public static final String ACTION_SIP_REQUEST_RESTART = "com.mimenia.mbuzzzglobal.service.ACTION_SIP_REQUEST_RESTART";
    public static final String ACTION_OUTGOING_UNREGISTER = "com.mimenia.mbuzzzglobal.service.ACTION_OUTGOING_UNREGISTER";
    /** Local broadcast of SipService when a call changes state; extra EXTRA_CALL_ID. */
    public static final String ACTION_SIP_CALL_CHANGED = "com.mimenia.mbuzzzglobal.service.ACTION_SIP_CALL_CHANGED";
    public static final String EXTRA_CALL_ID = "call_id";

    public static String IP_ADDRESS = "";
    public static String OPERATORCODE = "";
    public static String SIP_IP_ADDRESS = "";
    /**
     * Both port fields start at 5060, the default SIP port.
     */
    public static String SIP_PORT = "5060";
    public static String PORT_NUM = "5060";
    public static String BALANCE_LINK = "";
    public static String CDR_LINK = "";
    public static String DIALER_NAME = "A1Dialer";
    public static String TRANSFERFUND_LINK = "";
    public static String RECHARGE_LINK = "";
    public static String DISPLAYNUMUPDATE_LINK = "";
    public static String UPD_LINK = "";
    public static String OTP_LINK = "";
    public static String USER_AGENT = "";
    public static String CODECCONFIG = "G729";
    public static String USERNAME = "";
    public static String LOGSYNC_LINK = "";
    public static String ACL_LINK = "";
    /**
     * Unlike the other string settings, this one starts as null, so readers must handle null until
     * it is set.
     */
    public static String PUBLIC_IP = null;
    public static String CALLEE = "";

    public static int CONSOLE_LOGLEVEL = 0;
    public static int ENC_VALUE = 0;
    public static int COMP_VALUE = 0;
    public static int SIP_ENC_VALUE = 0;
    public static int SIP_COMP_VALUE = 0;

    public static boolean LOCALCDRDB = false;
    public static boolean HYBRIDCDR = false;
    public static boolean LOG_SYNC = false;
    public static boolean ACL_LOG = false;

    /**
     * The SIP service binder; it is null until set, so callers must test it before use.
     */
    public static ISipService SERVICE = null;
}
