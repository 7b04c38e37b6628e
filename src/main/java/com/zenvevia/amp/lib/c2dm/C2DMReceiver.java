/*
 * Handles push registration and push messages. When a registration id arrives, handleRegistration
 * posts the app domain id, the token, a device type and the device id as JSON to the host's data
 * service URL plus REGISTER_URL. When a message arrives, its payload extra is parsed as JSON and
 * showMessage turns aps.alert into a notification, taking an item id from the last segment of
 * c.Path. Tapping the notification opens NotificationActivity with that id as ItemIdToLoad, where
 * 0 means none.
 */
package com.zenvevia.amp.lib.c2dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.R;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;
import com.google.inject.Inject;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class C2DMReceiver extends C2DMBaseReceiver
{
	public final String REGISTER_URL = "content.svc/push/register";
	public static final String SENDER_ID = "dummy@google.com";

	/**
	 * Injected; supplies the base URL used by handleRegistration.
	 */
	@Inject HostProvider hostProvider;
	
	public C2DMReceiver()
	{
		super(SENDER_ID);
	}

	@Override
	public void onRegistered(Context context, String registrationId) throws IOException
	{
		Log.e("C2DM", "Registration ID arrived: Fantastic!!!");

		 if (registrationId != null)
		 {
			Log.e("C2DM", registrationId);
		 }
		
		// Runs even for a null id; org.json's put with a null value leaves DeviceToken out of the
		// posted object.
		handleRegistration(context, registrationId);
	}
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		Log.e("C2DM", "Message: More Fantastic!!!");

		Bundle extras = intent.getExtras();
		if (extras != null)
		{
			try
			{
				// A payload that is not valid JSON is logged and dropped, so no notification
				// appears.
				JSONObject obj = new JSONObject((String) extras.get("payload"));
				showMessage(context, obj);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}	

	@SuppressWarnings("deprecation")
	private void showMessage(Context ctx, JSONObject message)
	{
		Log.d("C2DM", "begin show message:" + message.toString());
		String alert = null;
		String path = null;
		
		JSONObject aps;
		
		//get the alert from the message
		try
		{
			// Without an aps object the message is dropped with no notification.
			aps = message.getJSONObject("aps");
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
			return;
		}

		try
		{
			// c is optional; if it is absent, path stays null and the item id stays 0.
			JSONObject c = message.getJSONObject("c");
			if(c!= null)
			{
				path = c.getString("Path");
			}
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		try
		{
			// A missing alert leaves the notification text null.
			alert= aps.getString("alert");
		}
		catch (JSONException e1)
		{
			e1.printStackTrace();
		}
		
		int itemId = 0;
		/*
		 * if var c is a path get the item id from the path and place that in the extras
		 * as ItemIdToLoad.
		 */
		if(path != null && path.length() > 0)
		{
			// Example: "/news/42/" is trimmed to "news/42" and split into ["news", "42"], so 42
			// becomes the item id; "/news/" ends as "news", fails to parse, and leaves 0.
			if(path.charAt(0) == '/')
			{
				path = path.substring(1);
			}
			if(path.charAt(path.length() - 1) == '/')
			{
				path = path.substring(0, path.length() - 1);
			}
			
			String[] splitPath = path.split("/");
			try
			{
				itemId = Integer.valueOf(splitPath[splitPath.length-1]);
			}
			catch(NumberFormatException ex)
			{
				/* there was no item id at the end of this string.  
				 * It is most likely a url that cannot be loaded manually
				 * just launch the AMP to default screen
				 */
			}
		}
	 
		// This service, not ctx, is the builder's context; ctx is used only for the app name.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		builder.setContentTitle(ctx.getString(R.string.app_name));
		builder.setContentText(alert);
		builder.setSmallIcon(R.drawable.icon);
		builder.setAutoCancel(true);
		builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
		
		//set the first line of content for the intent and allow it to expand
		builder.setStyle(new NotificationCompat.BigTextStyle().bigText(alert));
		builder.setPriority(NotificationCompat.PRIORITY_HIGH);
		
        Intent notificationIntent = new Intent(this, NotificationActivity.class); 
        
        notificationIntent.putExtra("ItemIdToLoad", itemId);
        /*
         * 268435456 is a flag we use to open a new task for our activity
         */
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 268435456);
		builder.setContentIntent(contentIntent);
     
        //Build the notification and issues it with notification manager.
        NotificationManager notifyManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 1 means each new message replaces the previous notification instead of
        // adding another.
        notifyManager.notify(1, builder.build());
	}
	
	private void handleRegistration(Context context, String registrationId)
	{	
		String url = hostProvider.getDataServiceUrl() + REGISTER_URL;

		Log.d("C2DM", "registering c2dm with server:" + url);

		JSONObject obj = new JSONObject();
		
		String normID = context.getResources().getString(R.string.app_domain_id);
		boolean hasMult = context.getResources().getBoolean(R.bool.has_multiple_domains);
		String myID = AppDomain.getAppDomainID();
		String theAppID = "";
		// Apps serving several domains register with the runtime domain id; the others use the
		// fixed resource id.
		if(hasMult)
		{
			theAppID = myID;
		}
		else
		{
			theAppID = normID;
		}
		
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		try
		{
			obj.put("AppDomainId", theAppID);
			obj.put("DeviceToken", registrationId);
			obj.put("DeviceType", "AndroidDevice");
			obj.put("UDID", tm.getDeviceId());
		}
		catch (Resources.NotFoundException e1)
		{
			e1.printStackTrace();
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		Log.d("C2DM", "registering");
		Log.d("C2DM", "Post object:" + obj.toString());
		// The response is only logged; a failed registration is not retried here.
		HttpAmpService service = new HttpAmpService(url);
		JSONObject response = service.getJsonForPost(obj.toString());
		if(response != null)
			Log.d("C2DM", "response:" + response.toString());
	}

	@Override
	public void onError(Context context, String errorId)
	{
		// Errors are only logged, and errorId is not inspected.
		Log.e("C2DM", "Error occured!!!");
	}
	
}
