package telravik;

import android.app.Activity;

/**
 * The engine creates this with its Activity, which the plug-in then reaches through activeInstance.
 */
public class Purchasing {
    public static Purchasing activeInstance;

    public final Activity activity;

    public Purchasing(Activity activity) {
        this.activity = activity;
        activeInstance = this;
    }
}
