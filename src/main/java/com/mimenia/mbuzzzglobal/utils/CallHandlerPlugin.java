package com.mimenia.mbuzzzglobal.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the call handlers found in installed packages; cleared when packages change.
 */
public class CallHandlerPlugin {

    private static final Map<String, String> AVAILABLE = new HashMap<String, String>();

    public static void clearAvailableCallHandlers() {
        AVAILABLE.clear();
    }
}
