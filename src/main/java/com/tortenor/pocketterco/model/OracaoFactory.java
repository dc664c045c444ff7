/*
 * Loads visible prayers in two stages. The pinned local copy is handed to
 * trataRetornoLocalDatastore first. Then, if the device is online and the cache is stale or empty,
 * the same query runs on the network and trataRetornoConectado gets the result with the pin name,
 * so the caller may be called twice. forcarAtualizacaoDasOracoes resets the cache date that this
 * stale check reads.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

public class OracaoFactory extends ParseFactory{
    /**
     * Local pin name for the prayer list and the Preferencias key for its last update date.
     */
    private static final String kCACHE_ORACOES = "com.example.PocketTerco.cache.Oracao";

    // ***************************************************************************************************************
    // *** Métodos para Oração
    // ***************************************************************************************************************

    public static void todasAsOracoes(final Context contexto, final ObjetosRetornados oracoesRetornadas){
        // Only prayers that are not deleted and are marked to show, sorted by name, at most 1000
        // rows.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Oracao");
        query.whereEqualTo("excluido", false);
        query.whereEqualTo("mostrar", true);
        query.addAscendingOrder("nome");
        query.setLimit(1000);
        query.fromPin(kCACHE_ORACOES);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> objetos, ParseException e) {
                trataRetornoLocalDatastore(objetos, e, contexto, oracoesRetornadas);

                // A null connectivity value counts as offline, and the method stops after the
                // cached result.
                if(!Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) return;
                Date ultimaDataDaAtualizacao = Preferencias.sharedInstance(contexto).getUltimaDataDaAtualizacao(kCACHE_ORACOES);

                // Refetches when the cache date fails Utils.atualizado or when the local read
                // returned nothing.
                if(!Utils.atualizado(ultimaDataDaAtualizacao) || (objetos == null || objetos.isEmpty())){
                    // Switches the same query to the network, so the filters, order and limit stay
                    // the same.
                    query.fromNetwork();
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(final List<ParseObject> objetos, ParseException e) {
                            long diferencaEmMinutos = (ultimaDataDaAtualizacao.getTime() - Utils.dataAntiga().getTime()) / (1000*60);

                            trataRetornoConectado(objetos, kCACHE_ORACOES, e, contexto, oracoesRetornadas);
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores Utils.dataAntiga as the prayers' last update date, the value todasAsOracoes checks
     * before deciding whether to refetch.
     */
    public static void forcarAtualizacaoDasOracoes(final Context contexto) {
        Preferencias preferencias = Preferencias.sharedInstance(contexto);
        Date data = Utils.dataAntiga();
        preferencias.setUltimaDataDaAtualizacao(kCACHE_ORACOES, data);
    }
}
