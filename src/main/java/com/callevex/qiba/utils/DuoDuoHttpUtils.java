/*
 * Reports on the active network through ConnectivityManager. Any failure during the lookup counts
 * as having no network, so both checks then return false.
 */
package com.callevex.qiba.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class DuoDuoHttpUtils {

    public static boolean isWifiConnect(Context mContext){
        NetworkInfo info = getConnect(mContext);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isConnect(Context mContext){
        NetworkInfo info = getConnect(mContext);
        return info != null && info.isAvailable();
    }

    public static NetworkInfo getConnect(Context mContext){
        NetworkInfo info = null;
        try {
            ConnectivityManager connManger = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connManger.getActiveNetworkInfo();
        } catch (Exception e) {}
        return info;
    }

}
