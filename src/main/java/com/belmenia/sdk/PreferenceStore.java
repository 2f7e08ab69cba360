/*
 * Lazily looks up and caches the default SharedPreferences through the Carnival singleton's
 * application context, which must exist on the first call.
 */
package com.belmenia.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class PreferenceStore {
    private SharedPreferences preferences;

    protected SharedPreferences getSharedPreferences() {
        Context context = Carnival.getInstance().getApplicationContext();
        if (this.preferences == null) {
            this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return this.preferences;
    }
}
