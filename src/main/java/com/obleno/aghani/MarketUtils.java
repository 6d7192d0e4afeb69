/*
 * Detects Amazon and Samsung devices by manufacturer, and turns store sublinks into a package name
 * or a Samsung Apps link. openMarket opens a store URI and falls back to a web URL when no app
 * handles it.
 */
package com.obleno.aghani;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Store detection and store links for the Market pages. Sublinks have the Google Play form
 * "details?id=PACKAGE" or "developer?id=NAME".
 */
public final class MarketUtils {

    /**
     * Prefix of a details sublink; only sublinks starting with it yield a package.
     */
    private static final String DETAILS = "details?id=";

    private MarketUtils() {
    }

    public static boolean isAmazon() {
        // The manufacturer is compared without regard to case, so "AMAZON" also matches.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static boolean isSamsung() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /** The package name of a details sublink, or "" when the sublink names no package. */
    public static String getAmazonPackageName(String sublink) {
        return packageName(sublink);
    }

    /** The Samsung Apps link for a details sublink, or null when the sublink names no package. */
    public static String getSamsungAppsLink(Context context, String sublink) {
        String pkg = packageName(sublink);
        return pkg.length() == 0 ? null : "samsungapps" + "://ProductDetail/" + pkg;
    }

    private static String packageName(String sublink) {
        // Null and developer sublinks give "", never null.
        if (sublink == null || !sublink.startsWith(DETAILS))
            return "";
        String pkg = sublink.substring(DETAILS.length());
        int end = pkg.indexOf('&');
        // Extra query parameters are cut off: "details?id=a.b&hl=en" gives "a.b".
        return end < 0 ? pkg : pkg.substring(0, end);
    }

    /** Opens uri in the store app, or url in a browser when no app answers uri. */
    public static void openMarket(Context context, String uri, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets a non-activity context start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) == null)
            intent.setData(Uri.parse(url));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The retry sits outside the try, so an ActivityNotFoundException for the web URL
            // reaches the caller.
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
        }
    }
}
