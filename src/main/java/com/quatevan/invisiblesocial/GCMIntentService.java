/*
 * Handles Google Cloud Messaging callbacks for the app. When registration succeeds, the new
 * registration id is sent to the server through HttpUtil. When a message arrives with the RECEIVE
 * action, the shared IVTAPP object is flagged as having a new message. A system notification is
 * also shown, but only while get_now_chat_userid returns an empty string. The error and
 * unregistration callbacks do nothing.
 */
package com.quatevan.invisiblesocial;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;

import java.util.Iterator;

public class GCMIntentService  extends GCMBaseIntentService
{
	public static final String PROJECT_ID = "YOUR_GCM_PROJECT_ID";
	
	public GCMIntentService()
	{
		// Android creates services through their no-argument constructor, so this one must forward
		// the sender id to the base class.
		this(PROJECT_ID);
	}
	
	public GCMIntentService(String project_id)
	{
		super(project_id);
	}

	@Override
	protected void onError(Context context, String errorId)
	{

	}

	@Override
	protected void onMessage(Context context, Intent intent)
	{
		Bundle b = intent.getExtras();
		Iterator<String> iterator = b.keySet().iterator();
		while (iterator.hasNext()) 
		{
		    String key = iterator.next();
		    Object value = b.get(key);
		    value.toString();
		}
		
		// Only the RECEIVE action changes app state; any other action leaves the new-message flag
		// as it was.
		if(intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE"))
		{			
			IVTAPP app = (IVTAPP) context.getApplicationContext();
					
			String text = intent.getStringExtra("msg");
			String from = intent.getStringExtra("from");
			
			String msg = intent.getStringExtra("alert");
			String p = intent.getStringExtra("phone");
			String n = intent.getStringExtra("name");
			
			if(p != null && p.equals(""))
			{
			}
			if(n != null && n.equals(""))
			{
			}
			app.set_new_message("Y");
			
			// When get_now_chat_userid returns a non-empty value, only the flag is set and no
			// notification appears.
			if(app.get_now_chat_userid().equals("") == true) showMessage(context, intent);
		}
	}
		
	
	
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		// Null or empty registration ids are never sent to the server.
		if(registrationId != null && registrationId.equals("") == false)
		{
			HttpUtil http = new HttpUtil(this);
			http.update_push_token(registrationId);
		}
		
		
	}
	
	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		
	}
	
	private void showMessage(Context context, Intent intent)
	{
		String title = getApplicationContext().getResources().getString(R.string.app_name);
		String msg = intent.getStringExtra("msg");
		String ticker = msg;
		
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		Intent intent_activity = new Intent(context, MainActivity.class);
		// Tapping the notification opens MainActivity. The intent carries no extras, so the
		// message text is not passed on to that screen.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent_activity, 0);
		
		Notification notification = new Notification.Builder(context)
        	.setSmallIcon(R.drawable.ic_launcher)
        	.setTicker(ticker)
        	.setWhen(System.currentTimeMillis())
        	.setVibrate(new long[] {100, 100, 200, 300})
        	.setDefaults(Notification.DEFAULT_ALL)
        	.setAutoCancel(true)
        	.setContentTitle(title)
        	.setContentText(msg)
        	.setContentIntent(contentIntent)
        	.build();
        
        // The fixed notification id 0 makes each new notification replace the previous one instead
        // of stacking.
        notificationManager.notify(0, notification);	
	}
}
