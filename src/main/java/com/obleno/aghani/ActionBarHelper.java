/*
 * Static helpers the screens call around their ActionBarSherlock action bar: setupActionBar and
 * applyTheme set the logo, home-as-up and title, and handleOptionsItem turns a home press into a
 * restart of the parent activity. getParentActivityName does the lookup behind that by reading the
 * calling activity's own manifest entry on every call.
 */
package com.obleno.aghani;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar set-up shared by the audio screens: title, home-as-up and up navigation to the
 * parent activity that the manifest declares.
 */
public final class ActionBarHelper {

    private ActionBarHelper() {
    }

    /** The app has one theme. */
    public static int getThemeId(Context context) {
        return 0;
    }

    /** The title of the screen, used in the share text. */
    public static String getTitle(Context context, int themeId) {
        // An activity with a title uses it, while a plain Context, or an activity whose getTitle
        // is null, falls back to the app_name string.
        if (context instanceof Activity && ((Activity) context).getTitle() != null)
            return ((Activity) context).getTitle().toString();
        return context.getString(R.string.app_name);
    }

    public static void setupActionBar(ActionBar actionBar, boolean useLogo, boolean homeAsUp) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
        actionBar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public static void applyTheme(Activity activity, ActionBar actionBar, int themeId) {
        actionBar.setTitle(getTitle(activity, themeId));
    }

    public static void updateTheme(ActionBar actionBar, int themeId) {
        // A null action bar, as on a screen without one, is skipped instead of throwing.
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(true);
    }

    /** The screens' own menu holds every item; there are no common ones to add. */
    public static void addMenuItems(MenuInflater inflater, Menu menu) {
    }

    /** Handles home (up): returns to the parent activity named in the manifest. */
    public static boolean handleOptionsItem(Activity activity, MenuItem item) {
        // Any other item returns false, so the caller goes on to its own menu handling.
        if (item.getItemId() != android.R.id.home)
            return false;
        String parent = getParentActivityName(activity);
        // With no declared parent, the home press is left unhandled and the screen stays open.
        if (parent == null)
            return false;
        Intent intent = new Intent().setClassName(activity, parent);
        // If the parent is already in the task, the activities above it are finished instead of a
        // new copy being stacked over this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
        return true;
    }

    public static String getParentActivityName(Activity activity) {
        try {
            ActivityInfo info = activity.getPackageManager().getActivityInfo(
                    new ComponentName(activity, activity.getClass()), PackageManager.GET_META_DATA);
            // The manifest attribute takes precedence, and the support-library meta-data key is
            // read only when it is absent.
            if (info.parentActivityName != null)
                return info.parentActivityName;
            if (info.metaData == null)
                return null;
            String parent = info.metaData.getString("android.support.PARENT_ACTIVITY");
            // A relative name is completed with the package name, so with package p the value
            // ".Main" becomes "p.Main".
            if (parent != null && parent.startsWith("."))
                parent = activity.getPackageName() + parent;
            return parent;
        } catch (PackageManager.NameNotFoundException e) {
            // An activity missing from the manifest is treated as having no parent.
            return null;
        }
    }
}
