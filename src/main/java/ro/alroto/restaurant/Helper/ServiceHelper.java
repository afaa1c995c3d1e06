/*
 * Starts and stops the app's own services by class, addressing each with an explicit component
 * built from the app package and the class name. startService first asks ActivityManager whether a
 * service of that class is running and, if so, does not start it again; on API 19 it stops and
 * restarts the running one instead.
 */
package ro.alroto.restaurant.Helper;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public enum ServiceHelper {

    INSTANCE;

    public void startService(Class<?> serviceClass, Context context) {
        boolean isServiceRunning = isServiceRunning(serviceClass, context);

        if (isServiceRunning) {
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
                stopService(serviceClass, context);
                start(serviceClass, context);
            }

            Log.d(serviceClass.getSimpleName(), serviceClass.getSimpleName() + " is already running");
        } else {
            start(serviceClass, context);
        }
    }

    private void start(Class<?> serviceClass, Context context) {
        // Android returns null from startService when no service matches the component; this is
        // logged, not thrown.
        ComponentName componentName = new ComponentName(context.getPackageName(), serviceClass.getName());

        Intent intent = new Intent().setComponent(componentName);
        try {
            if (context.startService(intent) == null) {
                Log.e(serviceClass.getSimpleName(), "Could not start service " + componentName.toString());
            }
        } catch (IllegalStateException exception) {
            //not allowed to start service, yet
            exception.printStackTrace();
        }
    }

    public void stopService(Class<?> serviceClass, Context context) {
        ComponentName componentName = new ComponentName(context.getPackageName(), serviceClass.getName());

        Intent intent = new Intent().setComponent(componentName);
        try {
            // False means no matching service was running to stop.
            boolean stopped = context.stopService(intent);
            if (!stopped) {
                Log.e(serviceClass.getSimpleName(), "Could not stop service " + componentName.toString());
            }
        } catch (IllegalStateException exception) {
            //not allowed to stop service, yet
            exception.printStackTrace();
        }

    }

    private boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Compares full class names and returns true at the first running service whose class
        // matches.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
