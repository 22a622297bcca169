package com.alvilia.djtemollaekstrabassofflineterpopulerbonus;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

/** What ColumnGridLayoutManager needs to know of the settings and the display. */
final class DisplayUtils {
    /** Key of the settings screen's checkbox (res/xml/preferences.xml). */
    static final String ADAPTIVE_COLUMNS = "adaptive_columns";

    private DisplayUtils() {
    }

    /** True unless adaptive columns are turned off in the settings. */
    static boolean useAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(ADAPTIVE_COLUMNS, true);
    }

    /** The display's width held upright: its smaller side, in pixels. */
    static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
