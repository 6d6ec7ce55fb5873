/*
 * Passes network-provider fixes to the service only while GPS has been silent for more than a
 * minute, so GPS fixes take priority and network ones act as a fallback.
 */
package com.jaltatix.listener;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.jaltatix.PocService;

public class MyNetworkLocationListener implements LocationListener {

    private PocService service;
    /**
     * Stamped on every network fix, even on fixes that are not forwarded to the service.
     */
    public static long lastLocationTime;

    public MyNetworkLocationListener(PocService service) {
        this.service = service;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {
        boolean ok = LocationManager.NETWORK_PROVIDER.equals(provider);
        if(!ok) return;
    }

    @Override
    public void onProviderDisabled(String provider) {
        boolean ok = LocationManager.NETWORK_PROVIDER.equals(provider);
        if(!ok) return;
    }

    /**
     * 当位置改变的时候会回调该方法。 一般情况下我们会在这里进行获取新位置后的后续处理，比如：位置上传，位置计算等
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location != null) {
            String provider = location.getProvider();
            if(provider.equals(LocationManager.NETWORK_PROVIDER)){
                lastLocationTime = System.currentTimeMillis();
                // Example: a GPS fix 90 s ago gives 90000 > 60000, so this fix is forwarded; a GPS
                // fix 30 s ago means it is dropped.
                if(System.currentTimeMillis() - MyGpsLocationListener.lastLocationTime > 60 * 1000){
                    service.onReceiveLocation(location);
                }
            }
        }
    }

}
