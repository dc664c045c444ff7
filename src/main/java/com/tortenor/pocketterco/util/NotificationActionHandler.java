package com.tortenor.pocketterco.util;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tortenor.pocketterco.activity.MainActivity;

import org.json.JSONObject;

/**
 * Turns a notification's click JSON into either an external link or a screen change in
 * MainActivity.
 */
public class NotificationActionHandler {
    // Ação do Intent enviado à MainActivity para mudar de tela.
    public static final String ACTION_EXECUTE_PUSH = "com.tortenor.pocketterco.EXECUTE_PUSH_ACTION";

    // Chaves para os EXTRAS do Intent (dados passados para a MainActivity).
    public static final String EXTRA_VIEW = "push_view";
    public static final String EXTRA_URL = "push_url";
    public static final String EXTRA_OBJECT_ID = "push_object_id";

    // Lê o JSON da notificação e decide qual ação executar: abrir uma URL ou uma view.
    public static void executeAction(Context context, JSONObject clickActionJson) {
        // A null context or null JSON returns silently.
        if (clickActionJson == null || context == null) return;

        // JSON errors and launch failures are logged and not rethrown.
        try {
            // Lógica principal: verifica se a ação é para abrir uma URL.
            String url = null;
            if (clickActionJson.has("url")) {
                url = clickActionJson.getString("url");
            }
            // A non-empty "url" takes priority over "view". An empty url falls through to the view
            // check.
            if (url != null && !url.isEmpty()) {
                Log.d("ActionHandler", "Executando ação: Abrir URL '" + url + "'");
                Utils.abreLinkForaDoApp(context, url, false, null);
                return; // URL tem prioridade, então encerramos aqui.
            }

            // Lógica secundária: se não houver URL, verifica se a ação é para abrir uma view.
            String viewId = null;
            if (clickActionJson.has("view")) { // Mapeia 'view' do JSON para a variável 'viewId'
                viewId = clickActionJson.getString("view");
            }

            // objectId is optional and is null when absent, so the extra may carry null.
            String oId = clickActionJson.optString("objectId", null);

            if (viewId != null && !viewId.isEmpty()) {
                Log.d("ActionHandler", "Executando ação: Abrir view '" + viewId + "' com objectId '" + oId + "'");

                Intent intent = new Intent(context, MainActivity.class);

                // Definimos a ação e as flags para que a MainActivity existente seja trazida à frente.
                intent.setAction(ACTION_EXECUTE_PUSH);
                intent.putExtra(EXTRA_VIEW, viewId);
                intent.putExtra(EXTRA_OBJECT_ID, oId);
                // CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity, which then
                // receives this Intent in onNewIntent instead of a new instance being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                Log.d("ActionHandler", "Enviando Intent para MainActivity com flags CLEAR_TOP + SINGLE_TOP");
                Log.d("ActionHandler", "Action: " + intent.getAction() + ", View: " + viewId + ", ObjectId: " + oId);

                // Inicia a MainActivity com o Intent preparado.
                context.startActivity(intent);
                return;
            }

            // Log de fallback se nem URL nem view foram encontradas.
            Log.d("ActionHandler", "Nenhuma ação válida (url ou view) encontrada no payload.");

        } catch (Exception e) {
            // Log de erro para problemas de parsing do JSON.
            Log.e("ActionHandler", "Erro ao executar ação da notificação.", e);
        }
    }
}
