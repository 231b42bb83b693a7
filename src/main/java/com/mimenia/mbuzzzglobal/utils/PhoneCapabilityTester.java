package com.mimenia.mbuzzzglobal.utils;

/**
 * Remembers whether the phone's capabilities were probed; deinit() forces a new probe.
 */
public class PhoneCapabilityTester {

    private static boolean sIsInitialized;

    public static void deinit() {
        sIsInitialized = false;
    }
}
