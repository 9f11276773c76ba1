package com.torrator.android.dyscan;

import android.util.Log;

/**
 * Where the SDK's crypto failures go. The callers return null after it.
 */
final class ae {
    static void b() {
        Log.w("DYS", "Cipher setup failed");
    }
}
