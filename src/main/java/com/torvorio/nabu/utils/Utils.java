package com.torvorio.nabu.utils;

public class Utils {

    /**
     * "https://example.org/page/" becomes "https://example.org/page"; other strings stay as they
     * are.
     */
    public static String stripTrailingSlash(String url) {
        if (url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }
}
