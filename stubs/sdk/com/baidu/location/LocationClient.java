package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu location SDK, which can't be had here. Between start and stop, each
 * requestLocation gives the listeners one fix from Android's LocationManager, with the address
 * and city from Android's Geocoder, or null when the device has none. Listeners hear it on the
 * main thread.
 */
public class LocationClient {

    private Context context;
    private LocationClientOption option = new LocationClientOption();
    private List<BDLocationListener> listeners = new ArrayList<>();
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean isStarted;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        isStarted = true;
    }

    public void stop() {
        isStarted = false;
    }

    /**
     * Takes the last known location of any enabled provider, else waits for one single update of
     * the first enabled provider. With no enabled provider, or without the permission, the
     * listeners hear null.
     */
    public void requestLocation() {
        if (!isStarted) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            List<String> providers = manager.getProviders(true);
            for (String provider : providers) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null) {
                    deliver(location);
                    return;
                }
            }
            if (!providers.isEmpty()) {
                manager.requestSingleUpdate(providers.get(0), new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (isStarted) {
                            deliver(location);
                        }
                    }
                }, Looper.getMainLooper());
                return;
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        deliver(null);
    }

    private void deliver(Location location) {
        final BDLocation bdLocation = location == null ? null : describe(location);
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BDLocationListener listener : listeners) {
                    listener.onReceiveLocation(bdLocation);
                }
            }
        });
    }

    private BDLocation describe(Location location) {
        if (!option.isNeedAddress) {
            return new BDLocation(null, null);
        }
        try {
            List<Address> addresses = new Geocoder(context).getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && !addresses.isEmpty()) {
                return new BDLocation(addresses.get(0).getAddressLine(0), addresses.get(0).getLocality());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new BDLocation(null, null);
    }
}
