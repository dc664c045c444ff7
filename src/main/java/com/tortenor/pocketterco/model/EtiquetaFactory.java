/*
 * Loads the tags of one escopo from a local Parse pin, then from the network when the device is
 * online and the cache is stale or empty. The pin name and its stored update date both use the
 * fixed prefix plus escopo, so each escopo keeps its own cache.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import androidx.lifecycle.LiveData;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

public class EtiquetaFactory extends ParseFactory {
    private static final String kCACHE_ETIQUETAS = "com.tortenor.PocketTerco.cache.Etiqueta";

    /**
     * Stores Utils.dataAntiga() under the same key that todasAsEtiquetas reads for this escopo's
     * last update.
     */
    public static void forcarAtualizacaoDasEtiquetas(final Context context, final Number escopo){
        Preferencias sharedPref = Preferencias.sharedInstance(context);
        sharedPref.setUltimaDataDaAtualizacao(kCACHE_ETIQUETAS+escopo, Utils.dataAntiga());
    }

    public static void todasAsEtiquetas(final Context context, final Number escopo, final ObjetosRetornados etiquetasRetornadas){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Etiqueta");
        query.whereEqualTo("excluido", false);
        query.whereEqualTo("escopo", escopo);
        query.addAscendingOrder("ordem");
        query.setLimit(1000);
        // The first search reads only the local pin, without touching the network.
        query.fromPin(kCACHE_ETIQUETAS+escopo);
        query.findInBackground((List<ParseObject> list, ParseException e) -> {
            // The cached result is delivered first, so the callback may run twice: once for the
            // local result and again for the remote one.
            trataRetornoLocalDatastore(list, e, context, etiquetasRetornadas);

            LiveData<Boolean> estaConectado = PocketTercoApplication.getConnectivityObserver().isConnected();
            // Boolean.TRUE.equals counts an unknown (null) connectivity value as offline.
            if(Boolean.TRUE.equals(estaConectado.getValue())) {
                Preferencias sharedPref = Preferencias.sharedInstance(context);
                Date dataAtualizacao = sharedPref.getUltimaDataDaAtualizacao(kCACHE_ETIQUETAS+"" + escopo);
                // The same query, with its filters, order and limit, is switched to the network
                // when Utils.atualizado rejects the date or the local list is null or empty.
                if (!Utils.atualizado(dataAtualizacao) || list == null || list.isEmpty()) {
                    query.fromNetwork();
                    query.findInBackground((List<ParseObject> listaRemota, ParseException erro) -> {
                        dataAtualizacao.getTime();
                        Utils.dataAntiga().getTime();
                        // The pin key is passed so ParseFactory can store the remote result under
                        // this escopo.
                        trataRetornoConectado(listaRemota, kCACHE_ETIQUETAS+"" + escopo, erro, context, etiquetasRetornadas);
                    });
                }
            }
        });
    }
}
