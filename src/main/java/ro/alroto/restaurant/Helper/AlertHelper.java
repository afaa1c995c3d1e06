/*
 * Singleton that shows simple themed alert dialogs from message text or a string resource id.
 * Every variant builds an AlertDialog with the AppDialog style, sets title, message and buttons,
 * makes it cancelable and shows it at once, so the given Context must be one that can display
 * dialogs.
 */
package ro.alroto.restaurant.Helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import ro.alroto.restaurant.R;

public enum AlertHelper {

    INSTANCE;

    public void showAlertWithMessage(String message, Context context) {
        showAlertWithTitle(android.R.string.dialog_alert_title, message , context);
    }

    /**
     * Here message is a string resource id, not a number to display.
     */
    public void showAlertWithMessage(int message, Context context) {
        showAlertWithTitle(android.R.string.dialog_alert_title, message , context);
    }

    /**
     * OK runs the given listener; Cancel only dismisses the dialog.
     */
    public void showAlertWithMessage(int message, Context context, DialogInterface.OnClickListener onClickListener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialog);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, onClickListener);
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showAlertWithTitle(int title, String message, Context context) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener means OK just closes the dialog.
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    public void showAlertWithTitle(int title, int message, Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppDialog);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, null);
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * A String is shown as text and an Integer as a resource id; any other type, null included,
     * shows nothing.
     */
    public void showErrorAlertWithMessage(Object message, Context context) {
        if (message instanceof String) {
            showAlertWithTitle(R.string.error_message_title, (String) message, context);
        } else if (message instanceof Integer) {
            showAlertWithTitle(R.string.error_message_title, (Integer) message, context);
        }
    }
}
