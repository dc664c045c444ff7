/*
 * Static query helpers for Musica records, built on the cache handlers inherited from
 * ParseFactory. musicas first delivers the pinned local copy, then, when online and the cache is
 * stale or empty, runs the same query on the network and passes the result on with the pin name,
 * so its callback can run twice. The download-state constants here are the values Musica stores in
 * Preferencias. forcarAtualizacaoDasMusicas resets the cache date that musicas checks through
 * Utils.atualizado.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.FindCallback;
import com.parse.FunctionCallback;
import com.parse.GetCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicaFactory extends ParseFactory{
    public static final String kESTADO_DOWNLOAD_BAIXADO = "BAIXADO";
    public static final String kESTADO_DOWNLOAD_BAIXANDO = "BAIXANDO";
    public static final String kESTADO_DOWNLOAD_AGUARDANDO = "AGUARDANDO";
    public static final String kESTADO_DOWNLOAD_BAIXAR = "BAIXAR";

    /**
     * Name of the local pin holding the song list, also used as the Preferencias key for its last
     * update date.
     */
    private static final String kCACHE_MUSICAS = "com.example.PocketTerco.cache.Musicas";

    public static final String kALBUM_SALMOS = " Salmos Pocket Terço";
    public static final String kALBUM_DIVERSOS = "Outros";

    // ***************************************************************************************************************
    // *** Métodos para Música
    // ***************************************************************************************************************

    public static void musicas(final Context contexto, final ObjetosRetornados musicasRetornadas){
        // Songs that are not deleted and have a remote file, with their Salmo loaded, sorted by CD
        // and then by ordem, at most 1000 rows.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Musica");
        query.whereEqualTo(Musica.kEXCLUIDO, false);
        query.whereExists(Musica.kLINK_ARQUIVO);
        query.include(Musica.kSALMO);
        query.addAscendingOrder(Musica.kCD);
        query.addAscendingOrder(Musica.kORDEM);
        query.setLimit(1000);
        query.fromPin(kCACHE_MUSICAS);

        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objetos, ParseException e) {
                trataRetornoLocalDatastore(objetos, e, contexto, musicasRetornadas);

                // A null connectivity value counts as offline, so only the cached result is
                // delivered.
                if(!Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) return;
                Date ultimaDataDaAtualizacao = Preferencias.sharedInstance(contexto).getUltimaDataDaAtualizacao(kCACHE_MUSICAS);

                // Refetches when the cache date is not current or when the local read gave
                // nothing.
                if(!Utils.atualizado(ultimaDataDaAtualizacao) || (objetos == null || objetos.size() == 0)){
                    // Reuses the same query object, so the network read keeps all filters,
                    // ordering and the limit.
                    query.fromNetwork();
                    query.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(final List<ParseObject> objetos, ParseException e) {
                            long diferencaEmMinutos = (ultimaDataDaAtualizacao.getTime() - Utils.dataAntiga().getTime()) / (1000*60);

                            trataRetornoConectado(objetos, kCACHE_MUSICAS, e, contexto, musicasRetornadas);
                        }
                    });
                }
            }
        });

    }

    /**
     * Runs the "baixaMusica" cloud function for one objectId and pins the returned record locally.
     * The caller's tag is echoed back so it can match the reply. A null result and an error both
     * give the same retry message.
     */
    public static void musicaParaBaixar(String objectId, final int tag, final ObjetoRetornado musicaRetornada){
        Map<String, String> params = new HashMap<String, String>();
        params.put("objectId", objectId);

        ParseCloud.callFunctionInBackground("baixaMusica", params, new FunctionCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                if(e == null){
                    if(object != null) {
                        object.pinInBackground();

                        if (musicaRetornada != null) {
                            musicaRetornada.completion(object, tag, null);
                        }
                    }
                    else
                        if (musicaRetornada != null) {
                            musicaRetornada.completion(null, tag, "Não foi possível obter a música. Tente Novamente.");
                        }
                }
                else
                    if (musicaRetornada != null) {
                        musicaRetornada.completion(null, tag, "Não foi possível obter a música. Tente Novamente.");
                    }
            }
        });
    }

    /**
     * Blocking read from the local datastore only, so it must run off the main thread; returns
     * null when the lookup throws, such as when the id is not stored locally.
     */
    public static Musica musica(String musicaId){
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Musica");
        query.include(Musica.kSALMO);
        query.fromLocalDatastore();

        try {
            return (Musica) query.get(musicaId);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public interface MusicaCallback {
        void onComplete(Musica musica);
    }

    /**
     * Looks in the local datastore for the first song marked tocaEmTerco whose file link contains
     * the given text; the callback gets null when nothing matches, and the error itself is not
     * passed on.
     */
    public static void musicaComArquivo(String arquivo, final MusicaCallback callback) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Musica");
        query.whereEqualTo(Musica.kTOCA_EM_TERCO, true);
        query.fromLocalDatastore();
        query.whereContains(Musica.kLINK_ARQUIVO, arquivo);

        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                Musica musica = (Musica) object;

                if(callback != null){
                    callback.onComplete(musica);
                }
            }
        });
    }

    public static void forcarAtualizacaoDasMusicas(final Context contexto) {
        Preferencias preferencias = Preferencias.sharedInstance(contexto);
        Date data = Utils.dataAntiga();
        preferencias.setUltimaDataDaAtualizacao(kCACHE_MUSICAS, data);
    }
}
