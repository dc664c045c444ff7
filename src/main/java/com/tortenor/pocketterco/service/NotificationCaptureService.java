/*
 * Handles each push notification passed in by the OneSignal SDK and keeps a local history of them.
 * onNotificationReceived skips notifications with neither title nor body, and those whose ID is
 * already in the history. saveNotificationToHistory then prunes entries older than
 * MAX_DAYS_TO_KEEP, puts the new one first as a JSON string, stores the set, flags unread
 * notifications and broadcasts the new entry to the UI. Both methods catch and log exceptions
 * instead of passing them back to the SDK.
 */
package com.tortenor.pocketterco.service;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.util.NotificationBroadcastManager;
import com.tortenor.pocketterco.util.Preferencias;
import com.onesignal.notifications.IActionButton;
import com.onesignal.notifications.IDisplayableMutableNotification;
import com.onesignal.notifications.INotificationReceivedEvent;
import com.onesignal.notifications.INotificationServiceExtension;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class NotificationCaptureService implements INotificationServiceExtension {
    private static final String TAG = "NotificationCapture";
    /**
     * Age limit in days passed to cleanOldNotifications before every save.
     */
    private static final int MAX_DAYS_TO_KEEP = 30; // Manter notificações dos últimos 30 dias

    @Override
    public void onNotificationReceived(INotificationReceivedEvent event) {
        IDisplayableMutableNotification notification = event.getNotification();
        String notificationId = notification.getNotificationId();
        
        Log.d(TAG, "Notificação recebida. ID: " + notificationId);
        
        try {
            // Ignorar notificações sem título e descrição
            if (notification.getTitle() == null && notification.getBody() == null) {
                Log.d(TAG, "Notificação sem título ou corpo, ignorando salvamento.");
                return;
            }
            // Verificar se já temos uma notificação com este ID para evitar duplicatas
            if (notificationId != null && !notificationId.isEmpty()) {
                Context context = PocketTercoApplication.getContext();
                if (context != null) {
                    Preferencias prefs = Preferencias.sharedInstance(context.getApplicationContext());
                    if (prefs.notificationExists(notificationId)) {
                        Log.d(TAG, "Notificação já existe no histórico (ID: " + notificationId + "), ignorando duplicata.");
                        return;
                    }
                }
            }
            
            // Obter o contexto da aplicação através do método estático da PocketTercoApplication
            Context context = PocketTercoApplication.getContext();
            if (context != null) {
                saveNotificationToHistory(context, notification);
            } else {
                Log.e(TAG, "Contexto da aplicação é nulo");
            }
            
            // Verificar se a notificação tem botões de ação
            if (notification.getActionButtons() != null) {
                for (IActionButton button : notification.getActionButtons()) {
                    Log.d(TAG, "Action button: " + button.getText());
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Erro ao processar notificação", e);
        }
    }
    
    /**
     * Exceptions are logged and swallowed here, so onNotificationReceived still goes on to log the
     * action buttons.
     */
    private void saveNotificationToHistory(Context context, IDisplayableMutableNotification notification) {
        try {
            Preferencias prefs = Preferencias.sharedInstance(context.getApplicationContext());
            
            // Limpar notificações antigas
            prefs.cleanOldNotifications(MAX_DAYS_TO_KEEP);
            
            // Obter o histórico existente
            Set<String> notificationHistory = prefs.getNotificationHistory();
            
            // Converter para lista para poder manipular
            List<String> historyList = new ArrayList<>(notificationHistory);
            
            // Criar um JSON com os dados da notificação
            JSONObject notificationJson = new JSONObject();
            // JSONObject.put with a null value removes the key, so a missing title or body is
            // simply absent from the stored JSON.
            notificationJson.put("title", notification.getTitle());
            notificationJson.put("body", notification.getBody());
            notificationJson.put("notificationId", notification.getNotificationId());
            // receivedTimestamp holds epoch milliseconds; receivedTime is the same instant as
            // Date.toString text in the device's default time zone.
            long timestamp = System.currentTimeMillis();
            notificationJson.put("receivedTimestamp", timestamp);
            notificationJson.put("receivedTime", new Date(timestamp).toString());
            
            // Adicionar dados adicionais se existirem
            if (notification.getAdditionalData() != null) {
                // Re-parsing the SDK's JSON text gives a separate JSONObject, nested under
                // additionalData.
                JSONObject additionalData = new JSONObject(notification.getAdditionalData().toString());
                notificationJson.put("additionalData", additionalData);
            }
            
            // Adicionar a nova notificação no início da lista
            historyList.add(0, notificationJson.toString());
            
            // Salvar a lista atualizada
            Set<String> updatedHistory = new LinkedHashSet<>(historyList);
            // The LinkedHashSet copy keeps the newest-first order of the list and drops exact
            // duplicate strings.
            prefs.saveNotificationHistory(updatedHistory);
            
            // Marcar que há notificações não lidas
            prefs.setHasUnreadNotifications(true);
            
            // Enviar broadcast para atualizar a UI
            NotificationBroadcastManager.sendNotificationReceived(
                    context,
                    notification.getTitle(),
                    notification.getBody(),
                    notificationJson.toString()
            );
            
            Log.d(TAG, "Notificação salva: " + notificationJson.toString());
            // Counts the list before the set conversion, so exact duplicates are still included in
            // this number.
            Log.d(TAG, "Total de notificações no histórico: " + historyList.size());
            Log.d(TAG, "Timestamp da notificação: " + timestamp + " (" + new Date(timestamp) + ")");
            
        } catch (Exception e) {
            Log.e(TAG, "Erro ao salvar notificação no histórico", e);
        }
    }
}
