package com.pridalio.android.gamebase;

import android.app.Activity;

/**
 * Gives the SDK's screens what they need of the core, and ends the screens the SDK itself owns.
 */
public final class GamebaseActivityHelper {
    private static final GamebaseActivityHelper instance = new GamebaseActivityHelper();

    public static GamebaseActivityHelper getInstance() {
        return instance;
    }

    public GamebaseInternalReport getInternalReport() {
        return GamebaseCore.getInstance().getInternalReport();
    }

    /**
     * Finishes the activity only when it is one of the SDK's own screens; the game's activity stays.
     */
    public static void finish(Activity activity) {
        // The prefix ends with a dot, so only classes inside that package or its subpackages
        // match; a null activity is ignored.
        if (activity != null && activity.getClass().getName().startsWith("com.pridalio.android.gamebase.")) {
            activity.finish();
        }
    }
}
