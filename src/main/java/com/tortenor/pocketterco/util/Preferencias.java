/*
 * Wraps one private SharedPreferences file behind a lazily created shared instance, with typed get
 * and set helpers and a named accessor pair for each setting. Per-item settings build their key by
 * appending an id to a fixed prefix, so each rosary, fragment or cache gets its own entry. Getters
 * return the caller's default when a key is absent, and setters write through apply(). The
 * notification history is a string set of JSON objects. The history methods read it, copy it, edit
 * the copy and write the whole set back.
 */
package com.tortenor.pocketterco.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.appcompat.app.AppCompatDelegate;

import com.tortenor.pocketterco.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class Preferencias {
    private static final String kVERSAO_APP = "com.tortenor.PocketTerco.preferencias.versaoApp";

    private static final String kTOCAR_SOM = "com.tortenor.PocketTerco.preferencias.tocarSom";
    private static final String kMODO_ESCURO = "com.tortenor.PocketTerco.preferencias.modoEscuro";
    private static final String kINDICE_PAROU = "com.tortenor.PocketTerco.preferencias.indiceParou";
    private static final String kPOSICAO_PAROU = "com.tortenor.PocketTerco.preferencias.posicaoParou";
    private static final String kVISUALIZADO = "com.tortenor.PocketTerco.preferencias.visualizado";
    private static final String kCOMPRADO = "com.tortenor.PocketTerco.preferencias.comprado";
    private static final String kFAVORITO = "com.tortenor.PocketTerco.preferencias.favorito";
    private static final String kCODIGO_DO_PEDIDO = "com.tortenor.PocketTerco.preferencias.codigoDoPedido";
    private static final String kPRECO = "com.tortenor.PocketTerco.preferencias.preco";
    private static final String kULTIMA_DATA_DA_ATUALIZACAO = "com.tortenor.PocketTerco.preferencias.ultimaDataDaAtualizacao";
    private static final String kFILTRO_FAVORITOS = "com.tortenor.PocketTerco.preferencias.filtroFavoritos";
    private static final String kESTADO_DOWNLOAD = "com.tortenor.PocketTerco.preferencias.estadoDownload";
    private static final String kNOTIFICATION_HISTORY = "com.tortenor.PocketTerco.preferencias.notificationHistory";
    private static final String kHAS_UNREAD_NOTIFICATIONS = "com.tortenor.PocketTerco.preferencias.hasUnreadNotifications";

    /**
     * The single instance, created on the first sharedInstance call; later calls ignore their
     * context argument.
     */
    private static Preferencias preferencias;
    private SharedPreferences preferences;

    static public Preferencias sharedInstance(Context context) {
        if (preferencias == null) {
            preferencias = new Preferencias(context);
        }

        return preferencias;
    }

    private Preferencias(Context context) {
        // The file name comes from the preference_file_key string resource, and MODE_PRIVATE
        // limits access to this app.
        preferences = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    /***********************************************************************
     * 	Versão App
     **********************************************************************/
    public String versaoDoAppSalva() {
        return getStringValue(kVERSAO_APP, null);
    }

    public String versaoApp() {
        return String.valueOf(251030);
    }

    /**
     * Compares the stored version with versaoApp(). When they differ, or nothing is stored yet, it
     * saves the new one and returns true. Because of that write, a second call within the same
     * version returns false, so only the first caller sees the change.
     */
    public boolean versaoDoAppMudou() {
        String versaoAntiga = versaoDoAppSalva();
        String versaoNova = versaoApp();
        boolean versaoMudou = versaoAntiga == null || !versaoNova.equals(versaoAntiga);

        if (versaoMudou) {
            setStringValue(kVERSAO_APP, versaoNova);
            String antiga = (versaoAntiga == null ? "primeira instalação" : versaoAntiga);
            Log.d("PocketTerco", "Versão do app mudou: " + antiga + " -> " + versaoNova);
        }

        return versaoMudou;
    }

    /***********************************************************************
     * 	Preferences
     **********************************************************************/
    public void setStringValue(String key, String value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after a set already sees the new value. Storing null through putString removes
        // the key, so the next get returns its default.
        preferences.edit().putString(key, value).apply();
    }

    public String getStringValue(String key, String defaultValue) {
        // Each getter returns the caller's default when the preferences field is null, and also
        // when the key is absent.
        if (preferences != null) {
            return preferences.getString(key, defaultValue);
        }
        return defaultValue;
    }

    public void setStringSetValue(String key, Set<String> values) {
        preferences.edit().putStringSet(key, values).apply();
    }

    public Set<String> getStringSetValue(String key, Set<String> defaultValues) {
        if (preferences != null) {
            return preferences.getStringSet(key, defaultValues);
        }
        return defaultValues;
    }

    public void setBoolValue(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public boolean getBoolValue(String key, boolean defaultValue) {
        if (preferences != null) {
            return preferences.getBoolean(key, defaultValue);
        }
        return defaultValue;
    }

    public void setIntValue(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public int getIntValue(String key, int defaultValue) {
        if (preferences != null) {
            return preferences.getInt(key, defaultValue);
        }
        return defaultValue;
    }

    public void setLongValue(String key, long value) {
        preferences.edit().putLong(key, value).apply();
    }

    public long getLongValue(String key, long defaultValue) {
        if (preferences != null) {
            return preferences.getLong(key, defaultValue);
        }
        return defaultValue;
    }

    public void setDateValue(String key, Date val) {
        // Dates are stored as epoch milliseconds under a long key, so val must be non-null.
        preferences.edit().putLong(key, val.getTime()).apply();
    }

    public Date getDateValue(String key, Date defaultValue) {
        if (preferences != null) {
            // defaultValue is dereferenced here, so it must be non-null whenever preferences
            // exists. The stored millis, or the default's, are wrapped in a new Date; for example,
            // 0 becomes the epoch start.
            long def = defaultValue.getTime();
            long val = preferences.getLong(key, def);
            return new Date(Long.valueOf(val));
        }
        return defaultValue;
    }


    /***********************************************************************
     * 	Keys
     **********************************************************************/
    public void setTocarSom(boolean valor) {
        setBoolValue(kTOCAR_SOM, valor);
    }

    public boolean getTocarSom() {
        // Sound counts as on until it is explicitly turned off.
        return getBoolValue(kTOCAR_SOM, true);
    }

    public void setModoEscuro(int valor) {
        setIntValue(kMODO_ESCURO, valor);
    }

    public int getModoEscuro() {
        // Returns MODE_NIGHT_FOLLOW_SYSTEM when no mode has ever been saved.
        return getIntValue(kMODO_ESCURO, AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    /**
     * Stored under the kINDICE_PAROU prefix followed by the id, so id "abc" gets a key ending in
     * "indiceParouabc". Each rosary therefore keeps its own index, and the getter returns 0 for
     * one never saved.
     */
    public void setIndiceParou(String objectIdTerco, int valor) {
        setIntValue(kINDICE_PAROU + objectIdTerco, valor);
    }

    public int getIndiceParou(String objectIdTerco) {
        return getIntValue(kINDICE_PAROU + objectIdTerco, 0);
    }

    public void setPosicaoParou(String objectIdTerco, long valor) {
        setLongValue(kPOSICAO_PAROU + objectIdTerco, valor);
    }

    public long getPosicaoParou(String objectIdTerco) {
        return getLongValue(kPOSICAO_PAROU + objectIdTerco, 0);
    }


    /**
     * Each per-id flag here and below reads as false until set for that id.
     */
    public void setVisualizado(String objectIdTerco, boolean valor) {
        setBoolValue(kVISUALIZADO+objectIdTerco, valor);
    }

    public boolean getVisualizado(String objectIdTerco) {
        return getBoolValue(kVISUALIZADO+objectIdTerco, false);
    }

    public void setComprado(String objectIdTerco, boolean valor) {
        setBoolValue(kCOMPRADO+objectIdTerco, valor);
    }

    public boolean getComprado(String objectIdTerco) {
        return getBoolValue(kCOMPRADO+objectIdTerco, false);
    }

    public void setCodigoDoPedido(String objectIdTerco, String valor) {
        setStringValue(kCODIGO_DO_PEDIDO+objectIdTerco, valor);
    }

    public String getCodigoDoPedido(String objectIdTerco) {
        // putString with null removes the key, so the getter falls back to the empty string rather
        // than returning null.
        return getStringValue(kCODIGO_DO_PEDIDO+objectIdTerco, "");
    }

    public void setPreco(String objectIdTerco, String valor) {
        setStringValue(kPRECO+objectIdTerco, valor);
    }

    public String getPreco(String objectIdTerco) {
        return getStringValue(kPRECO+objectIdTerco, "");
    }

    public void setUltimaDataDaAtualizacao(String cache, Date valor) {
        Log.i("PocketTerco", "Cache [" + cache + "] atualizado em: " + valor);
        setDateValue(kULTIMA_DATA_DA_ATUALIZACAO + cache, valor);
    }

    public Date getUltimaDataDaAtualizacao(String cache) {
        // When no date was saved for this cache, the result is whatever Utils.dataAntiga()
        // returns.
        return getDateValue(kULTIMA_DATA_DA_ATUALIZACAO + cache, Utils.dataAntiga());
    }

    public void setFavorito(String objectIdTerco, boolean valor) {
        setBoolValue(kFAVORITO+objectIdTerco, valor);
    }

    public boolean getFavorito(String objectIdTerco) {
        return getBoolValue(kFAVORITO+objectIdTerco, false);
    }

    public void setFiltroFavoritos(String fragmento, boolean valor) {
        setBoolValue(kFILTRO_FAVORITOS+fragmento, valor);
    }

    public boolean getFiltroFavoritos(String fragmento) {
        return getBoolValue(kFILTRO_FAVORITOS+fragmento, false);
    }

    public void setEstadoDownload(String objectIdTerco, String valor) {
        setStringValue(kESTADO_DOWNLOAD+objectIdTerco, valor);
    }

    public String getEstadoDownload(String objectIdTerco) {
        return getStringValue(kESTADO_DOWNLOAD+objectIdTerco, "");
    }

    /***********************************************************************
     * 	Notification History
     **********************************************************************/

    /**
     * Retorna a lista de notificações recebidas
     * @return Set de strings JSON das notificações
     */
    public Set<String> getNotificationHistory() {
        // The set returned by getStringSet must not be modified, so the editing methods below copy
        // it before changing anything. The new LinkedHashSet is only the default used when nothing
        // is stored.
        return getStringSetValue(kNOTIFICATION_HISTORY, new LinkedHashSet<String>());
    }

    /**
     * Salva a lista de notificações
     * @param notifications Set com as notificações em formato JSON
     */
    public void saveNotificationHistory(Set<String> notifications) {
        setStringSetValue(kNOTIFICATION_HISTORY, notifications);
    }

    /**
     * Verifica se há notificações não lidas
     * @return true se houver notificações novas
     */
    public boolean hasUnreadNotifications() {
        return getBoolValue(kHAS_UNREAD_NOTIFICATIONS, false);
    }

    /**
     * Marca se há notificações não lidas
     * @param hasUnread true se houver notificações não lidas
     */
    public void setHasUnreadNotifications(boolean hasUnread) {
        setBoolValue(kHAS_UNREAD_NOTIFICATIONS, hasUnread);
    }

    /**
     * Remove uma notificação específica do histórico
     * @param notificationJson String JSON da notificação a ser removida
     */
    public void removeNotificationFromHistory(String notificationJson) {
        // Copying first leaves the stored instance untouched. A string that is not present still
        // causes the unchanged copy to be written back.
        Set<String> currentHistory = new LinkedHashSet<>(getNotificationHistory());
        currentHistory.remove(notificationJson);
        saveNotificationHistory(currentHistory);
    }

    /**
     * Remove uma notificação por posição na lista
     * @param position Posição da notificação na lista (0-indexed)
     */
    public void removeNotificationByPosition(int position) {
        Set<String> currentHistory = getNotificationHistory();
        // Positions follow the iteration order of the set from getNotificationHistory, so they
        // match a list built by iterating that same set.
        List<String> notificationList = new ArrayList<>(currentHistory);

        // Verificar se a posição é válida
        if (position >= 0 && position < notificationList.size()) {
            // Only reached when 0 <= position < size; position 3 in a three-item history skips
            // this block and nothing is saved.
            notificationList.remove(position);

            // Converter de volta para Set e salvar
            Set<String> updatedHistory = new LinkedHashSet<>(notificationList);
            saveNotificationHistory(updatedHistory);
        }
    }

    /**
     * Limpa todo o histórico de notificações
     */
    public void clearNotificationHistory() {
        // Both the stored set and the unread flag are reset together.
        saveNotificationHistory(new LinkedHashSet<String>());
        setHasUnreadNotifications(false);
    }

    /**
     * Verifica se uma notificação já existe no histórico
     * @param notificationId ID da notificação para verificar
     * @return true se a notificação já existe
     */
    public boolean notificationExists(String notificationId) {
        // Null or empty ids are rejected first. optString turns a missing notificationId into an
        // empty string, so entries without the field can never match.
        if (notificationId == null || notificationId.isEmpty()) {
            return false;
        }

        try {
            Set<String> currentHistory = getNotificationHistory();
            for (String jsonString : currentHistory) {
                // Verificar no campo notificationId do JSON
                try {
                    // Each entry is parsed on its own; the inner catch skips a malformed entry
                    // instead of ending the search.
                    JSONObject json = new JSONObject(jsonString);
                    String existingId = json.optString("notificationId", "");
                    if (notificationId.equals(existingId)) {
                        return true;
                    }
                } catch (Exception e) {
                    // Continue checking other notifications if one fails to parse
                }
            }
            return false;
        } catch (Exception e) {
            Log.e("Preferencias", "Erro ao verificar existência da notificação", e);
            return false;
        }
    }

    /**
     * Remove notificações antigas com base na data
     * @param daysToKeep Número de dias de notificações para manter
     */
    public void cleanOldNotifications(int daysToKeep) {
        try {
            Set<String> currentHistory = getNotificationHistory();
            List<String> notificationList = new ArrayList<>(currentHistory);

            // The 24L literal makes the product long, so large day counts do not overflow int; 7
            // days gives 604,800,000 ms before the current time.
            long cutoffTime = System.currentTimeMillis() - (daysToKeep * 24L * 60L * 60L * 1000L);
            List<String> filteredList = new ArrayList<>();
            int removedCount = 0;

            for (String jsonString : notificationList) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    // A missing receivedTimestamp reads as 0. That falls at or below the cutoff
                    // unless daysToKeep reaches back past the epoch, so such entries are dropped.
                    long timestamp = json.optLong("receivedTimestamp", 0);

                    // Manter apenas notificações dentro do período
                    if (timestamp > cutoffTime) {
                        filteredList.add(jsonString);
                    } else {
                        removedCount++;
                    }
                } catch (Exception e) {
                    // Em caso de erro, manter a notificação
                    filteredList.add(jsonString);
                }
            }

            // Storage is rewritten only when something was removed, so a run that drops nothing
            // does no write. The rebuilt set follows the list order.
            if (removedCount > 0) {
                saveNotificationHistory(new LinkedHashSet<>(filteredList));
                Log.d("Preferencias", "Limpeza automática: " + removedCount + " notificações antigas removidas. Restam: " + filteredList.size());
            }
        } catch (Exception e) {
            Log.e("Preferencias", "Erro ao limpar notificações antigas", e);
        }
    }
}
