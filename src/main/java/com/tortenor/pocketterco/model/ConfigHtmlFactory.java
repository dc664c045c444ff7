/*
 * Loads the single ConfigHtml record, first from its local pin and then from the server when the
 * device is online and the cache is stale or empty.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Connectivity;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;

public class ConfigHtmlFactory extends ParseFactory {

    /**
     * Pin name for the cached record, and the key for its last-update date in Preferencias.
     */
    private static final String kCACHE_CONFIG_HTML = "com.tortenor.PocketTerco.cache.ConfigHtml";

    public static void forcarAtualizacaoDoConfigHtml(Context context) {
        // Stores Utils.dataAntiga() as the last-update date, which the staleness check in
        // configHtml reads back.
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(kCACHE_CONFIG_HTML, Utils.dataAntiga());
    }

    public static void configHtml(final Context context, final ObjetosRetornados objetosRetornados) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("ConfigHtml");
        query.setLimit(1);
        // Reads only from the local pin at first; the same query is reused for the network
        // request, so the limit of one carries over.
        query.fromPin(kCACHE_CONFIG_HTML);
        query.findInBackground((objects0, e) -> {
            // The local result is handled before any connectivity check, so cached data is
            // processed even when offline.
            trataRetornoLocalDatastore(objects0, e, context, objetosRetornados);

            if (Connectivity.hasInternetAccess(context)) {
                final Date date = Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(kCACHE_CONFIG_HTML);
                // Refetches when Utils.atualizado rejects the stored date, or when the pin
                // returned nothing, such as a null or empty list on first run.
                if (!Utils.atualizado(date) || objects0 == null || objects0.size() == 0) {
                    query.fromNetwork();
                    query.findInBackground((objects, e1) -> {
                        long atual = date.getTime();
                        long padrao = Utils.dataAntiga().getTime();
                        boolean atualizado = atual == padrao;
                        trataRetornoConectado(objects, kCACHE_CONFIG_HTML, e1, context, objetosRetornados);
                    });
                }
            }
        });
    }
}
