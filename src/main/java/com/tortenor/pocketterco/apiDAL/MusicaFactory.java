/*
 * Loads Musica records: cached rows are read on a new thread and delivered first, then
 * updatePelaInternet may fetch rows changed since the date stored under CACHE_MUSICAS. When the
 * cache read yields no rows or fails, that date is reset before the server check. In that case
 * server and database errors reach the listener; with cached rows present, request and insert
 * failures are dropped. Fetched rows are inserted, the whole table is read again and passed to
 * Factory.trataRetornoConectado.
 */
package com.tortenor.pocketterco.apiDAL;

import android.content.Context;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.apiDAO.model.Musica;
import com.tortenor.pocketterco.apiDAO.model.ResponseObjects;
import com.tortenor.pocketterco.service.ApiRequestCallback;
import com.tortenor.pocketterco.service.ApiRequestService;
import com.tortenor.pocketterco.util.ParseQueryBuilder;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.MaybeObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MusicaFactory {

    private static final String CACHE_MUSICAS = "com.tortenor.PocketTerco.cache.Musica";

    /**
     * Replaces the stored date with Utils.dataAntiga(), which both queries then use as their
     * updatedAt filter.
     */
    public static void forcarAtualizacaoDosItens(Context context){
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(CACHE_MUSICAS, Utils.dataAntiga());
    }

    /**
     * Returns the cache-read subscription, or an already disposed Disposable when cacheDatabase is
     * null, in which case the listener is never called. Disposing it stops only the cache-read
     * callbacks; a request already started by updatePelaInternet keeps running.
     */
    public static Disposable todosItens(final Context context, final ObjetosRetornados musicasRetornadas) {
        if (PocketTercoApplication.cacheDatabase != null) {
            return PocketTercoApplication.cacheDatabase.musicaDAO().findAllForFactory()
                    .subscribeOn(Schedulers.newThread()).subscribe((musicas) -> {
                // Cached rows reach the caller before any server call.
                Factory.trataRetornoLocalDatastore(musicas, null, context, musicasRetornadas);
                updatePelaInternet(context, musicasRetornadas, musicas.size()); //mesmo com o cache preenchido, verifica musicas na internet
            }, (error) -> {
                // A failed cache read counts as an empty cache: nothing is delivered locally and
                // the stored date is reset.
                updatePelaInternet(context, musicasRetornadas, 0);
            }, () -> {
                // occurs when no musicas have been found in the cache
                Factory.trataRetornoLocalDatastore(new ArrayList<>(), null, context, musicasRetornadas);
                updatePelaInternet(context, musicasRetornadas, 0);
            });
        }
        return Disposable.disposed();
    }

    /**
     * With 0 cached rows the stored date is reset first, and the count of 0 keeps the freshness
     * test from skipping the request. For example, 12 cached rows with a fresh date skip the
     * server; 0 rows always go to it when connected.
     */
    private static void updatePelaInternet(Context context, final ObjetosRetornados musicasRetornadas, int sizeOfObjectsInCache){
        if(sizeOfObjectsInCache == 0) forcarAtualizacaoDosItens(context);
        final Date ultimaDataDeAtualizacao = Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(CACHE_MUSICAS);
        if ((Utils.atualizado(ultimaDataDeAtualizacao)) && sizeOfObjectsInCache != 0) {
            //Apenas atualiza a lista mais tarde
        } else {
            //A versao atual NAO esta atualizada
            if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                // Both paths filter by the date read above, which is the reset date whenever the
                // cache was empty.
                ApiRequestService.getInstance().executeRequest(getBaseQuery(ultimaDataDeAtualizacao), getFallbackQuery(ultimaDataDeAtualizacao),
                new ApiRequestCallback() {
                    @Override
                    public void onSuccess(String response, String query) {
                        // Parsing is not guarded here, unlike the message factory. An empty body or
                        // one without results goes the way of a failed request.
                        ResponseObjects<Musica> responseObject = Utils.getGSON().fromJson(response, responseType);
                        if (responseObject == null || responseObject.results == null) {
                            // Routing through onFailure reuses its rule: the error reaches the
                            // listener only when the cache was empty.
                            onFailure(new Exception("Resposta sem resultados."));
                            return;
                        }

                        // Rows are saved before anything is delivered. The table is then re-read,
                        // so the listener gets the whole cache rather than only the changed rows.
                        PocketTercoApplication.cacheDatabase.musicaDAO().insertAll(responseObject.results)
                                .subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onComplete() {
                                android.util.Log.i("PocketTerco", "Musicas foram salvas localmente.");
                                PocketTercoApplication.cacheDatabase.musicaDAO().findAllForFactory()
                                .subscribeOn(Schedulers.newThread()).subscribe(new MaybeObserver<List<Musica>>() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onSuccess(List<Musica> musicas) {
                                // An empty table after a successful insert is reported as an error
                                // rather than as an empty list.
                                if (musicas.isEmpty()) {
                                    Factory.trataRetornoConectado(null, CACHE_MUSICAS, new DALException(DALException.FALHA_CONEXAO, "Nenhuma musica encontrada", new Exception()), context, musicasRetornadas);
                                    return;
                                }
                                Factory.trataRetornoConectado(musicas, CACHE_MUSICAS, null, context, musicasRetornadas);
                            }

                            @Override
                            public void onError(Throwable e) {
                                Factory.trataRetornoConectado(null,CACHE_MUSICAS,new DALException(DALException.FALHA_CONEXAO,"Falha ao tentar acessar musicas da database.",e),context,musicasRetornadas);
                            }

                            @Override
                            public void onComplete() {
                                // An empty Maybe from the re-read is reported as a database error
                                // too.
                                Factory.trataRetornoConectado(null,CACHE_MUSICAS,new DALException(DALException.FALHA_CONEXAO,"Falha ao tentar acessar musicas da database. Nenhuma musica encontrada",new Exception()),context,musicasRetornadas);
                            }
                        });
                            }

                            @Override
                            public void onError(Throwable e) {
                                android.util.Log.e("PocketTerco", e.toString());
                                // A failed insert reaches the listener only when the cache was
                                // empty; otherwise the cached rows already delivered stand.
                                if(sizeOfObjectsInCache == 0) {
                                    Factory.trataRetornoConectado(null, CACHE_MUSICAS, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar salvar musica na database.", e), context, musicasRetornadas);
                                }
                            }
                        });
                        android.util.Log.i("DEBUG_DEV", Integer.toString(responseObject.results.size()));
                    }
                    @Override
                    public void onFailure(Exception exception) {
                        if(sizeOfObjectsInCache == 0)
                            Factory.trataRetornoConectado(null, CACHE_MUSICAS, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar acessar o servidor PocketTerço.", exception), context, musicasRetornadas);
                    }
                });
            } else {
                // When offline, an empty cache yields a connection error; with cached rows nothing
                // more happens.
                if(sizeOfObjectsInCache <= 0)
                    Factory.trataRetornoConectado(null, CACHE_MUSICAS, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar acessar o servidor. Verifique a conexão com a internet.", new Exception()), context, musicasRetornadas);
            }
        }
    }

    /**
     * Keys requested by the fallback query; the base query carries no field list.
     */
    public static final String[] fields = new String[]{ "objectId", "titulo", "CD", "autor", "letra", "linkYoutube", "linkPlaybackYoutube", "linkCifra", "arquivoRemoto", "arquivoRemotoPbk", "salmo", "ordem", "compartilhar", "tocaEmTerco", "excluido", "updatedAt", "createdAt" };

    public static final String BASE_QUERY = "/musica";
    public static final String FALLBACK_QUERY = "/classes/Musica";

    /**
     * Produces, for example, /musica?updatedAt=<formatted date>. Unlike messages, it sets no
     * order.
     */
    public static String getBaseQuery(Date baseDate) {
        String query = BASE_QUERY;
        query += "?updatedAt=" + Utils.dataParaParseCloud(baseDate);
        return query;
    }

    /**
     * Asks for updatedAt on or after baseDate, at most 10000 rows and only the listed keys, with
     * no order. Any exception while building returns null.
     */
    public static String getFallbackQuery(Date baseDate) {
        try {
            return FALLBACK_QUERY + "?" + new ParseQueryBuilder()
                    .compareDate("updatedAt", baseDate, ParseQueryBuilder.ComparisonOperator.GREATER_THAN_OR_EQUAL_TO)
                    .setLimit(10000)
                    .selectKeys(fields)
                    .getQueryEncoded();
        } catch(Exception e) {
            android.util.Log.e("PocketTerco", "Failed to build query");
            return null;
        }
    }

    /**
     * The generic type token lets Gson fill results with Musica instances.
     */
    static final Type responseType = new TypeToken<ResponseObjects<Musica>>() {}.getType();


}
