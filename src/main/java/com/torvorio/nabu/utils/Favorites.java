/*
 * Keeps favourite post ids in the private preferences file "Favoriten": a favourite is a key
 * holding true, and clearing a favourite removes the key. get looks up the id's decimal string, so
 * set("42", true) makes get(42) true. getInstance builds a new object on every call.
 */
package com.torvorio.nabu.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ids of the favourite posts, kept in SharedPreferences as id strings mapped to true.
 */
public class Favorites {

    private final SharedPreferences mPreferences;

    private Favorites(Context context) {
        mPreferences = context.getSharedPreferences("Favoriten", Context.MODE_PRIVATE);
    }

    public static Favorites getInstance(Context context) {
        return new Favorites(context);
    }

    public boolean get(int id) {
        return mPreferences.getBoolean(String.valueOf(id), false);
    }

    public void set(String id, boolean favorite) {
        if (favorite) {
            mPreferences.edit().putBoolean(id, true).apply();
        } else {
            mPreferences.edit().remove(id).apply();
        }
    }
}
