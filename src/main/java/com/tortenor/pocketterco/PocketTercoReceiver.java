package com.tortenor.pocketterco;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortenor.pocketterco.util.Preferencias;

/**
 * PocketTercoReceiver - Broadcast Receiver para tarefas em background
 *
 * Responsável por:
 * - Executar ações em background como marcar músicas/orações como visualizadas
 * - Processa tarefas sem abrir novas Activities
 *
 * Actions suportadas:
 * - marcarVisualizado: Marca um objeto como visualizado nas preferências
 */
public class PocketTercoReceiver extends BroadcastReceiver {

    // Custom action para identificar tarefas do nosso app
    public static final String ACTION_BACKGROUND_TASK = "com.tortenor.pocketterco.receiver.ACTION_BACKGROUND_TASK";

    // Sub-actions suportadas
    public static final String SUB_ACTION_MARCAR_VISUALIZADO = "marcarVisualizado";

    // Extras
    public static final String EXTRA_SUB_ACTION = "subAction";
    public static final String EXTRA_OBJECT_ID = "objectId";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any other action is ignored, so the receiver only acts on broadcasts
        // carrying exactly this action string.
        if (intent == null || !ACTION_BACKGROUND_TASK.equals(intent.getAction())) {
            return;
        }

        String subAction = intent.getStringExtra(EXTRA_SUB_ACTION);
        // Switching on a null String throws NullPointerException, so a missing sub-action has to
        // return here, before the switch.
        if (subAction == null) {
            return;
        }

        // There is no default branch, so unknown sub-actions are ignored without any effect.
        switch (subAction) {
            case SUB_ACTION_MARCAR_VISUALIZADO:
                handleMarcarVisualizado(context, intent);
                break;
        }
    }

    /**
     * Marca um objeto (música/oração) como visualizado nas preferências
     */
    private void handleMarcarVisualizado(Context context, Intent intent) {
        String objectId = intent.getStringExtra(EXTRA_OBJECT_ID);

        // A missing or empty id is skipped, so nothing is ever recorded under an empty key.
        if (objectId != null && !objectId.isEmpty()) {
            Log.d("PocketTerco", "PocketTercoReceiver: Marcando objeto como visualizado: " + objectId);
            Preferencias.sharedInstance(context).setVisualizado(objectId, true);
        }
    }
}
