package com.torrator.android.dyscan;

import android.content.Context;

/** The SDK's entry point: it scans only once init() has given it a key. */
public final class DyScan {
    static String apiKey;

    public static void init(Context context, String apiKey) {
        DyScan.apiKey = apiKey;
    }
}
