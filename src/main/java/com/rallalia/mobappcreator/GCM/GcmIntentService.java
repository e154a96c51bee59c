/*
 * Handles incoming Cloud Messaging intents on the IntentService worker thread and turns each into
 * a status-bar notification. Regular messages also save their "message" text in the
 * "mobappcreator_store" preferences under "pushMessage" before notifying, while send errors and
 * server deletions are reported with the raw extras. Every handled intent ends with
 * GcmBroadcastReceiver.completeWakefulIntent.
 */
package com.rallalia.mobappcreator.GCM;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.rallalia.mobappcreator.MainActivity;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.ralronia.app_29529_32071.R;

public class GcmIntentService extends IntentService
{
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

	public GcmIntentService() 
	{
		// IntentService uses this name for its worker thread.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) 
	{		
		Bundle extras = intent.getExtras();
	    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
	    // The getMessageType() intent parameter must be the intent you received
	    // in your BroadcastReceiver.
	    String messageType = gcm.getMessageType(intent);

	    // An intent with no extras posts nothing but still reaches completeWakefulIntent below, as
	    // does an unknown message type.
	    if (!extras.isEmpty()) 
	    {
	        if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) 
	        	sendNotification("Send error: " + extras.toString());
	        else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) 
	        	sendNotification("Deleted messages on server: " + extras.toString());
	        else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) 
	        {
	        	String message = extras.getString("message");  
	        	
	        	// Mode 0 is MODE_PRIVATE; commit writes synchronously, so the message is stored
	        	// before the notification is posted.
	        	SharedPreferences prefs = getSharedPreferences("mobappcreator_store", 0);	        	
	        	prefs.edit().putString("pushMessage", message).commit();
	        	
	            sendNotification(message);
	        }
	    }
	    
	    GcmBroadcastReceiver.completeWakefulIntent(intent);
	}
	
	private void sendNotification(String message) 
	{		
	    int icon = R.drawable.icon;
	    long when = System.currentTimeMillis();
	    mNotificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
	    builder = new NotificationCompat.Builder(this).setSmallIcon(icon).setTicker(message).setWhen(when);
	    String title = this.getString(at.technikum.mti.fancycoverflow.R.string.app_name);
	    
	    Intent notificationIntent = new Intent(this, MainActivity.class);
	    // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the task instead of
	    // stacking a new one.
	    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    
	    // Request code 0 with no flags gives every notification an equal PendingIntent.
	    PendingIntent intent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
	    Notification notification = builder.setContentTitle(title).setContentText(message).setContentIntent(intent).build();
	    // Auto-cancel removes the notification once it is tapped; sound and vibration follow the
	    // system defaults.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;
	    // The fixed id 0 makes each new notification replace the previous one rather than add
	    // another.
	    mNotificationManager.notify(0, notification);	    
	}
}
