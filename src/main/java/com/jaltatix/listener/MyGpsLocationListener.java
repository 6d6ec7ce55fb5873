/*
 * Receives Android location callbacks for a PocService: fixes whose provider is GPS are passed to
 * the service and stamp the shared static lastLocationTime, while provider status changes are only
 * logged. The service is supplied once through the constructor and used by every later callback.
 */
package com.jaltatix.listener;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;

import com.jaltatix.PocService;

public class MyGpsLocationListener implements LocationListener {

    private static final String TAG = "MyGpsLocationListener";
    private PocService service;
    /**
     * Wall-clock milliseconds of the last GPS fix handed to the service; being static, it is
     * shared by every instance and stays 0 until the first such fix.
     */
    public static long lastLocationTime;

    public MyGpsLocationListener(PocService service) {
        this.service = service;
    }

    /**
     * 当位置改变的时候会回调该方法。 一般情况下我们会在这里进行获取新位置后的后续处理，比如：位置上传，位置计算等
     */
    @Override
    public void onLocationChanged(Location location) {
        if(location != null) {
            String provider = location.getProvider();
            // Fixes from network or other providers are dropped here, so neither the service nor
            // lastLocationTime sees them.
            if(provider.equals(LocationManager.GPS_PROVIDER)) {
                service.onReceiveLocation(location);
                lastLocationTime = System.currentTimeMillis();
            }
        }
    }

    /**
     * 当Provider状态改变的时候会回调到该方法。
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status codes other than the three listed pass through without a log entry.
        switch (status) {
            case LocationProvider.AVAILABLE:
                Log.i(TAG, "当前GPS状态为可见状态");
                break;

            case LocationProvider.OUT_OF_SERVICE:
                Log.i(TAG, "当前GPS状态为服务区外状态");
                break;

            case LocationProvider.TEMPORARILY_UNAVAILABLE:
                Log.i(TAG, "当前GPS状态为暂停服务状态");
                break;
        }
    }

    /**
     * 当Provider开启的时候会回调到该方法(如：打开GPS功能时，或者打开无线功能时)
     */
    @Override
    public void onProviderEnabled(String provider) {
        boolean ok = LocationManager.GPS_PROVIDER.equals(provider);
        if(!ok)return;
    }

    /**
     * 当Provider被禁用的时候会回调到该方法(如：关闭GPS功能时，或者关闭无线功能时)
     */
    @Override
    public void onProviderDisabled(String provider) {
        boolean ok = LocationManager.GPS_PROVIDER.equals(provider);
        if(!ok)return;
    }

}
