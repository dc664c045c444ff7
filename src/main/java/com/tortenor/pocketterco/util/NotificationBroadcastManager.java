package com.tortenor.pocketterco.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Gerenciador de broadcasts para notificações
 * Permite comunicação em tempo real entre diferentes componentes do app
 */
public class NotificationBroadcastManager {

    private static final String TAG = "NotificationBroadcast";

    // Actions para diferentes tipos de broadcast
    public static final String ACTION_NOTIFICATION_RECEIVED = "com.tortenor.pocketterco.NOTIFICATION_RECEIVED";
    /**
     * Receivers must register for exactly these action strings and read the extras with the keys
     * below.
     */
    public static final String ACTION_NOTIFICATION_HISTORY_UPDATED = "com.tortenor.pocketterco.NOTIFICATION_HISTORY_UPDATED";


    // Chaves para dados nos intents
    public static final String EXTRA_NOTIFICATION_TITLE = "notification_title";
    public static final String EXTRA_NOTIFICATION_BODY = "notification_body";
    public static final String EXTRA_NOTIFICATION_JSON = "notification_json";

    /**
     * Envia broadcast quando uma nova notificação é recebida
     */
    public static void sendNotificationReceived(Context context, String title, String body, String data) {
        // Sent through LocalBroadcastManager, so only receivers registered inside this process see
        // it.
        Intent intent = new Intent(ACTION_NOTIFICATION_RECEIVED);
        intent.putExtra(EXTRA_NOTIFICATION_TITLE, title);
        intent.putExtra(EXTRA_NOTIFICATION_BODY, body);
        // The payload travels as a raw JSON string and may be null, so receivers parse it
        // themselves.
        intent.putExtra(EXTRA_NOTIFICATION_JSON, data);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.d(TAG, "Broadcast enviado: Nova notificação recebida - " + title);
    }

    /**
     * Envia broadcast quando o histórico é atualizado
     */
    public static void sendNotificationHistoryUpdated(Context context) {
        // Carries no extras, so receivers reload the history on their own.
        Intent intent = new Intent(ACTION_NOTIFICATION_HISTORY_UPDATED);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        Log.d(TAG, "Broadcast enviado: Histórico de notificações atualizado");
    }
}
