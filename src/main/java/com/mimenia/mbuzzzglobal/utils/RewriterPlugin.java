package com.mimenia.mbuzzzglobal.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Cache of the number rewriters found in installed packages; cleared when packages change.
 */
public class RewriterPlugin {

    private static final Map<String, String> AVAILABLE = new HashMap<String, String>();

    public static void clearAvailableRewriters() {
        AVAILABLE.clear();
    }
}
