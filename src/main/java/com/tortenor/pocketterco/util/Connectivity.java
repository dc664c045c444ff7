package com.tortenor.pocketterco.util;

import android.content.Context;

/**
 * Consulta sem bloquear: usa o último estado informado pelo ConnectivityObserver.
 */
public class Connectivity {

    public static boolean hasInternetAccess(Context context) {
        return Boolean.TRUE.equals(ConnectivityObserver.getInstance(context).isConnected().getValue());
    }
}
