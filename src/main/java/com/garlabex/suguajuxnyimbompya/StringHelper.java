/*
 * Stateless helpers. getThemeStyle looks up the theme declared for an activity component and falls
 * back to the application's. getAppName reads the application label through a context wrapped in a
 * given style and falls back to the literal label, then to the package name.
 */
package com.garlabex.suguajuxnyimbompya;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.ContextThemeWrapper;

/** The app's name and theme, for texts such as "Listening to … on <app>". */
public final class StringHelper {

    private StringHelper() {
    }

    /** The theme style of the context: the activity's theme, else the application's, else 0. */
    public static int getThemeStyle(Context context) {
        if (context instanceof Activity) {
            try {
                // getActivityInfo with no flags reads this activity's manifest entry; a theme
                // resource of 0 means the entry declares none.
                int theme = context.getPackageManager()
                        .getActivityInfo(((Activity) context).getComponentName(), 0).getThemeResource();
                if (theme != 0) {
                    return theme;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Not in the manifest: the application's theme applies.
            }
        }
        return context.getApplicationInfo().theme;
    }

    /** The app's label, read with the theme style {@code themeStyle} (0 or -1: the context's own). */
    public static String getAppName(Context context, int themeStyle) {
        // Only a positive style wraps the context; 0 and -1 read the string from the context
        // itself.
        Context source = themeStyle > 0 ? new ContextThemeWrapper(context, themeStyle) : context;
        ApplicationInfo info = context.getApplicationInfo();
        if (info.labelRes != 0) {
            return source.getString(info.labelRes);
        }
        // Without a label resource the literal manifest label is used, and without that the
        // package name, so the result is never null.
        CharSequence label = info.nonLocalizedLabel;
        return label != null ? label.toString() : context.getPackageName();
    }
}
