package com.tortenor.pocketterco.util;

import android.app.NotificationManager;
import android.content.Context;
import android.service.notification.StatusBarNotification;
import android.util.Log;

/**
 * Utilitário para gerenciar notificações na central de notificações do Android
 */
public class NotificationManagerUtil {

    private static final String TAG = "NotificationManagerUtil";

    /**
     * Remove uma notificação específica da central de notificações do Android
     * @param context Contexto da aplicação
     * @param oneSignalNotificationId ID da notificação do OneSignal
     */
    public static void removeNotificationFromStatusBar(Context context, String oneSignalNotificationId) {
        // Null or empty ids are rejected before the system service is touched.
        if (context == null || oneSignalNotificationId == null || oneSignalNotificationId.isEmpty()) {
            Log.w(TAG, "Contexto ou notificationId inválido para remoção");
            return;
        }

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager == null) {
                Log.w(TAG, "NotificationManager não disponível");
                return;
            }

            // Obtém todas as notificações ativas
            StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();

            // Busca a notificação específica pelo tag (oneSignalNotificationId)
            for (StatusBarNotification sbn : activeNotifications) {
                // A notification matches if it belongs to this package and either its tag or its
                // "oneSignalNotificationId" extra equals the id. It is cancelled by both tag and
                // numeric id, because cancel with the id alone does not reach a tagged
                // notification.
                String tag = sbn.getTag();
                String packageName = sbn.getPackageName();

                // Verifica se a notificação pertence ao nosso app e se o ID bate
                if (context.getPackageName().equals(packageName) &&
                    (oneSignalNotificationId.equals(tag) ||
                     (sbn.getNotification().extras != null &&
                      oneSignalNotificationId.equals(sbn.getNotification().extras.getString("oneSignalNotificationId"))))) {

                    // Remove a notificação usando o ID e o tag
                    notificationManager.cancel(tag, sbn.getId());
                    Log.d(TAG, "Notificação removida da central: " + oneSignalNotificationId);
                    // Stops at the first match, so a second notification carrying the same id
                    // stays visible.
                    return;
                }
            }

            Log.d(TAG, "Notificação não encontrada na central para remoção: " + oneSignalNotificationId);

        } catch (Exception e) {
            Log.e(TAG, "Erro ao remover notificação da central", e);
        }
    }

    /**
     * Remove todas as notificações da central de notificações do Android
     * @param context Contexto da aplicação
     */
    public static void removeAllNotifications(Context context) {
        if (context == null) {
            return;
        }

        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (notificationManager != null) {
                // Removes every notification this app has posted, whatever its source.
                notificationManager.cancelAll();
                Log.d(TAG, "Todas as notificações removidas da central");
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao remover todas as notificações", e);
        }
    }
}
