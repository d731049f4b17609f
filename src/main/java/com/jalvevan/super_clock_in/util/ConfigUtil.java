package com.jalvevan.super_clock_in.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings kept across restarts. The refusal is stored once the user turns down the permissions,
 * and from then on the app asks for them no more.
 */
public class ConfigUtil {
    private static final String PREFERENCES = "config";
    private static final String REFUSE = "refuse";

    /** 0 until a refusal is stored. */
    public static int getRefuse(Context context) {
        return preferences(context).getInt(REFUSE, 0);
    }

    public static void setRefuse(Context context) {
        preferences(context).edit().putInt(REFUSE, 1).apply();
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
