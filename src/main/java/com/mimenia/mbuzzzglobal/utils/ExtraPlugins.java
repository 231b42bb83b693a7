package com.mimenia.mbuzzzglobal.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the dynamic plugins found in installed packages; cleared when packages change.
 */
public class ExtraPlugins {

    private static final Map<String, String> AVAILABLE = new HashMap<String, String>();

    public static void clearDynPlugins() {
        AVAILABLE.clear();
    }
}
