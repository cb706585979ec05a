// Stand-in for the outside ACRA crash-report library: the (obfuscated) error reporter. a(key, value)
// keeps a piece of custom data that would go with the next crash report.
package org.acra;

import android.util.Log;

import java.util.concurrent.ConcurrentHashMap;

public class ErrorReporter {
    private static final String TAG = "ACRA";

    private final ConcurrentHashMap<String, String> customData = new ConcurrentHashMap<>();

    public String a(String key, String value) {
        Log.d(TAG, "custom data " + key + " = " + value);
        return value == null ? customData.remove(key) : customData.put(key, value);
    }
}
