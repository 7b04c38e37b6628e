package com.zenvevia.amp.lib.locations;

import android.content.Intent;
import android.location.Location;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.google.inject.Inject;
import com.zenvevia.amp.lib.AppDomain;
import com.zenvevia.amp.lib.FileService;
import com.zenvevia.amp.lib.host.HostProvider;
import com.zenvevia.amp.lib.http.HttpAmpService;

import roboguice.service.RoboService;

/**
 * Sends the device's last known location to the data service, then stops. It is started by
 * ServiceManager and by the alarm of AmpLocationManager.scheduleSendLocationToServer.
 */
public class SendLocationService extends RoboService {

	private static final String TAG = "SendLocationService";
	private static final String CURRENT_LOCATION_PATH = "data/content.svc/currentlocation";

	@Inject private AmpLocationManager locationManager;
	@Inject private HostProvider hostProvider;

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Location location = locationManager.getLastLocation();
		if (location == null) {
			Log.d(TAG, "no location to send");
			stopSelf(startId);
		} else {
			final String url = hostProvider.getDataServiceUrl() + CURRENT_LOCATION_PATH;
			final String body = getBody(location);
			new Thread(new Runnable() {
				public void run() {
					Log.d(TAG, "post body is " + body);
					HttpAmpService service = new HttpAmpService(url);
					FileService.getStringForInputStream(service.post(body));
					Log.d(TAG, "location sent: " + service.isSuccess());
					stopSelf(startId);
				}
			}).start();
		}
		return START_NOT_STICKY;
	}

	/**
	 * {"LocationType":provider,"Accuracy":…,"UDID":…,"AppDomainID":…,"Latitude":…,"Longitude":…},
	 * every value as a string.
	 */
	private String getBody(Location location) {
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return "{\"LocationType\":\"" + location.getProvider() +
				"\",\"Accuracy\":\"" + location.getAccuracy() +
				"\",\"UDID\":\"" + deviceId +
				"\",\"AppDomainID\":\"" + AppDomain.getAppDomainID() +
				"\",\"Latitude\":\"" + location.getLatitude() +
				"\",\"Longitude\":\"" + location.getLongitude() + "\"}";
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
