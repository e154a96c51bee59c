// Stand-in for Google Play services' GoogleCloudMessaging (com.google.android.gms.gcm): only the
// part the app's GcmIntentService uses, telling which kind of push an intent delivered by the
// GCM broadcast carries. The push service itself is not part of this build; a push arrives as
// the intent GCM would deliver (extras of the message, "message_type" for the special kinds).
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {

    /** A message sent by the app's server. */
    public static final String MESSAGE_TYPE_MESSAGE = "gcm";
    /** The server deleted pending messages because there were too many. */
    public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
    /** An upstream message could not be sent. */
    public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";

    /** Extra of the delivered intent that names the kind of a special message. */
    private static final String EXTRA_MESSAGE_TYPE = "message_type";

    private static GoogleCloudMessaging instance;

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /**
     * @param intent the intent the GCM broadcast delivered
     * @return the kind of message: its "message_type" extra, or {@link #MESSAGE_TYPE_MESSAGE}
     *         for a normal message, which has none
     */
    public String getMessageType(Intent intent) {
        // The action goes unchecked here; real GCM returns null for intents not of its receive
        // action.
        String type = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
        return type != null ? type : MESSAGE_TYPE_MESSAGE;
    }
}
