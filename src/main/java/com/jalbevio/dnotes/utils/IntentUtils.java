/*
 * Small intent checks: whether an intent can be launched on this device, and whether its action or
 * type matches given values.
 */
package com.jalbevio.dnotes.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class IntentUtils {

    public static boolean canResolveIntent(Context context, Intent intent, String[] requiredFeatures) {
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which are the
        // ones startActivity can reach implicitly.
        boolean canResolve = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;

        // A null array checks resolution only; otherwise every listed feature must also be
        // present.
        if (requiredFeatures != null) {
            for (String feature : requiredFeatures) {
                // Must also be supported by device
                canResolve = canResolve && pm.hasSystemFeature(feature);
            }
        }

        return canResolve;
    }

    public static boolean hasAction(Intent intent, String action) {
        // A null action on the intent gives false.
        return intent.getAction() != null && action.equals(intent.getAction() );
    }

    /**
     * With no actions given, the result is false.
     */
    public static boolean hasAnyAction(Intent intent, String ... actions) {
        for (String action : actions) {
            if (hasAction(intent, action)) {
                return true;
            }
        }

        return false;
    }

    public static boolean hasType(Intent intent, String type) {
        // The type argument must be non-null. A null type on the intent gives false.
        return type.equals(intent.getType());
    }
}
