// Stand-in for the Baidu map/location SDK, which cannot run here.
// The position is the setting tt365.lat / tt365.lng (degrees, default 31.2304 / 121.4737) with
// accuracy tt365.accuracy (metres, default 30). Fixes arrive on the main thread after start(), then
// every scanSpan ms when that is 1000 or more, until stop().
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class LocationClient {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<BDLocationListener> listeners = new ArrayList<>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;

	public LocationClient(Context context) {
	}

	public void registerLocationListener(BDLocationListener listener) { listeners.add(listener); }

	public void setLocOption(LocationClientOption option) { this.option = option; }

	public void start() {
		if (started) return;
		started = true;
		handler.post(this::fix);
	}

	public void stop() {
		started = false;
		handler.removeCallbacksAndMessages(null);
	}

	private static BDLocation getLocation() {
		BDLocation l = new BDLocation();
		l.latitude = Double.parseDouble(System.getProperty("tt365.lat", "31.2304"));
		l.longitude = Double.parseDouble(System.getProperty("tt365.lng", "121.4737"));
		l.radius = Float.parseFloat(System.getProperty("tt365.accuracy", "30"));
		return l;
	}

	private void fix() {
		if (!started) return;
		BDLocation l = getLocation();
		for (BDLocationListener listener : new ArrayList<>(listeners))
			listener.onReceiveLocation(l);
		if (option.scanSpan >= 1000)
			handler.postDelayed(this::fix, option.scanSpan);
	}
}
