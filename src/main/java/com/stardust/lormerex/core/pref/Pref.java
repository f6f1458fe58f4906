/*
 * Opens the app's private SharedPreferences file named lormerex through AppContext, which must be
 * initialized first.
 */
package com.stardust.lormerex.core.pref;

import android.content.Context;
import android.content.SharedPreferences;

import base.platform.context.AppContext;

public final class Pref {
    private Pref() {
    }

    public static SharedPreferences get() {
        return AppContext.INSTANCE.get().getSharedPreferences("lormerex", Context.MODE_PRIVATE);
    }
}
