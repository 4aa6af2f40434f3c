package com.calretec.smart;

import android.content.Context;
import android.content.Intent;

/**
 * Shared constants and helpers used for GCM.
 */
public final class CommonUtilities {

    /**
     * Base URL of the Demo Server (such as http://my_host:8080/gcm-demo)
     */
    static final String SERVER_URL = "http://" + System.getProperty("smart.gcm_server", "203.0.113.1") + ":8080";

    /**
     * Google API project id registered to use GCM.
     */
    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Tag used on log messages.
     */
    static final String TAG = "GCMDemo";

    /**
     * Intent used to display a message in the screen.
     */
    public static final String DISPLAY_MESSAGE_ACTION =
            "com.example.gcm.DISPLAY_MESSAGE";

    /**
     * Intent's extra that contains the message to be displayed.
     */
    public static final String EXTRA_MESSAGE = "message";

    /**
     * Notifies UI to display a message.
     * <p>
     * This method is defined in the common helper because it's used both by
     * the UI and the background service.
     *
     * @param context application's context.
     * @param message message to be displayed.
     */
    static void displayMessage(Context context, String message) {
        // This app's receivers registered for DISPLAY_MESSAGE_ACTION get the text under EXTRA_MESSAGE.
        // sendBroadcast returns without waiting for receivers, so the background service never
        // blocks on the UI. The message may be null.
        Intent intent = new Intent(DISPLAY_MESSAGE_ACTION);
        intent.putExtra(EXTRA_MESSAGE, message);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
