package ro.alroto.restaurant.Helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Enum singleton that hands links from the web app to the apps that handle them.
 */
public enum ShowIntentHelper {

    INSTANCE;

    /**
     * Opens the dialer with the number of a "tel:" link; the call is left to the user.
     */
    public void handlePhone(Context context, String url) {
        start(context, new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
    }

    /**
     * Opens the app that views the link, e.g. maps for "geo:", mail for "mailto:", a browser for
     * another site.
     */
    public void handleUri(Context context, String url) {
        start(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void start(Context context, Intent intent) {
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException exception) {
            Log.e(ShowIntentHelper.class.getSimpleName(), "No app handles " + intent.getData());
        }
    }
}
