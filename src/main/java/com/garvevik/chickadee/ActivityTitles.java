package com.garvevik.chickadee;

import android.content.Context;

/** Titles of the screens listed in R.array.activity_000_classes. */
public final class ActivityTitles {
    private ActivityTitles() {
    }

    /** The title at that index of R.array.activity_000_titles, or "" when out of range. */
    public static String get(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        return index >= 0 && index < titles.length ? titles[index] : "";
    }
}
