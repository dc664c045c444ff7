/*
 * Loads Etiqueta rows for a scope, cache first. todasAsEtiquetas reads the local database by scope
 * and reports what it finds. updatePelaInternet then asks the server, but only while connected and
 * only when the stored timestamp for that scope is not current or the cache was empty. A server
 * response is written into the cache, read back by scope and reported again, so the same
 * ObjetosRetornados can be called twice. The timestamp lives in Preferencias under CACHE_ETIQUETAS
 * plus the scope.
 */
package com.tortenor.pocketterco.apiDAL;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.apiDAO.model.Etiqueta;
import com.tortenor.pocketterco.apiDAO.model.ResponseObjects;
import com.tortenor.pocketterco.service.ApiRequestCallback;
import com.tortenor.pocketterco.service.ApiRequestService;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.core.CompletableObserver;
import io.reactivex.rxjava3.core.MaybeObserver;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.util.List;

public class EtiquetaFactory {
    public static final String BASE_QUERY = "/etiqueta";
    public static final String FALLBACK_QUERY = "/classes/Etiqueta";
    /**
     * Prefix of the Preferencias key, with the scope appended by string concatenation: scope 3 as
     * an Integer gives "com.example.PocketTerco.cache.Etiqueta3", while a Double 3.0 would give a
     * different key ending in "3.0".
     */
    private static final String CACHE_ETIQUETAS ="com.example.PocketTerco.cache.Etiqueta";

    /**
     * Full generic type captured through a Gson TypeToken, so fromJson fills results with Etiqueta
     * objects.
     */
    static final Type responseType= new TypeToken<ResponseObjects<Etiqueta>>() {}.getType();

    /**
     * Overwrites the stored update date for this scope with Utils.dataAntiga(); updatePelaInternet
     * reads the same key through Utils.atualizado when deciding whether to contact the server.
     */
    public static void forcarAtualizacaoDosItens(final Context context, final Number scopo) {
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(CACHE_ETIQUETAS + scopo, Utils.dataAntiga());
    }


    /**
     * When cacheDatabase is null nothing happens and the callback is never called. The query is
     * subscribed on a new thread with no observeOn, so the observer below runs on that thread
     * rather than the caller's.
     */
    public static void todasAsEtiquetas(final Context context, final Number scopoDoObjetoLogado, final ObjetosRetornados etiquetasRetornadas) {
        // Try load local
        if (PocketTercoApplication.cacheDatabase != null) {
            PocketTercoApplication.cacheDatabase.etiquetaDAO().findByScopo(scopoDoObjetoLogado.intValue()).subscribeOn(Schedulers.newThread()).subscribe(new MaybeObserver<List<Etiqueta>>() {
                @Override
                public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {

                }

                @Override
                public void onSuccess(@io.reactivex.rxjava3.annotations.NonNull List<Etiqueta> results) {
                    // Cached rows are reported first, then their count is passed on so that an
                    // empty cache forces a server request.
                    Factory.trataRetornoLocalDatastore(results, null, context, etiquetasRetornadas);
                    updatePelaInternet(context, etiquetasRetornadas, results.size(), scopoDoObjetoLogado);
                }

                @Override
                public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                    // A failed cache read is treated like an empty cache: nothing is reported
                    // here, and a count of 0 makes updatePelaInternet fetch if connected.
                    updatePelaInternet(context, etiquetasRetornadas, 0, scopoDoObjetoLogado);
                }

                @Override
                public void onComplete() {
                    updatePelaInternet(context, etiquetasRetornadas, 0, scopoDoObjetoLogado);
                }
            });
        }
    }

    /**
     * Requests the server when the timestamp is stale or sizeOfObjects is 0, and only when
     * connected; otherwise it returns without calling etiquetasRetornadas. Example: 5 cached rows
     * with a current timestamp means no request, and the caller keeps only the cached answer.
     */
    private static void updatePelaInternet(final Context context, final ObjetosRetornados etiquetasRetornadas, final int sizeOfObjects, final Number scopoDoObjetoLogado) {
        // Update data in background
        if ((!Utils.atualizado(Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(CACHE_ETIQUETAS + scopoDoObjetoLogado))) || sizeOfObjects == 0) {
            // A null connectivity value counts as offline, because only Boolean.TRUE passes.
            if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                ApiRequestService.getInstance().executeRequest(BASE_QUERY, FALLBACK_QUERY, new ApiRequestCallback() {
                    @Override
                    public void onSuccess(String response, String query) {
                        ResponseObjects<Etiqueta> result = Utils.getGSON().fromJson(response, responseType);
                        // An empty body or one without results goes the way of a failed request.
                        if (result == null || result.results == null) {
                            onFailure(new Exception("Resposta sem resultados."));
                            return;
                        }
                        // Subscribed without subscribeOn, so the insert starts on the thread that
                        // delivered onSuccess.
                        PocketTercoApplication.cacheDatabase.etiquetaDAO().insertAll(result.results).subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {

                            }

                            @Override
                            public void onComplete() {
                                Log.i("PocketTerco", "Etiquetas foram salvas localmente.");
                                // The cache is read back by scope instead of reporting
                                // result.results directly, so the caller receives only this
                                // scope's rows, including ones cached earlier.
                                PocketTercoApplication.cacheDatabase.etiquetaDAO().findByScopo(scopoDoObjetoLogado.intValue()).subscribeOn(Schedulers.newThread()).subscribe(new MaybeObserver<List<Etiqueta>>() {
                                    @Override
                                    public void onSubscribe(@io.reactivex.rxjava3.annotations.NonNull Disposable d) {

                                    }

                                    @Override
                                    public void onSuccess(@io.reactivex.rxjava3.annotations.NonNull List<Etiqueta> results) {
                                        Factory.trataRetornoConectado(results, CACHE_ETIQUETAS + scopoDoObjetoLogado, null, context, etiquetasRetornadas);
                                    }

                                    @Override
                                    public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                                        Factory.trataRetornoConectado(null, CACHE_ETIQUETAS + scopoDoObjetoLogado, new DALException(DALException.FALHA_CONEXAO, "Erro ao acessar etiquetas.", e), context, etiquetasRetornadas);
                                    }

                                    @Override
                                    public void onComplete() {
                                        // An empty read-back is reported as FALHA_CONEXAO, so the
                                        // caller gets the text for code 100 rather than an empty
                                        // list.
                                        Factory.trataRetornoConectado(null, CACHE_ETIQUETAS + scopoDoObjetoLogado, new DALException(DALException.FALHA_CONEXAO, "Erro ao acessar etiquetas.", new Exception()), context, etiquetasRetornadas);
                                    }

                                });
                            }

                            @Override
                            public void onError(@io.reactivex.rxjava3.annotations.NonNull Throwable e) {
                                Log.e("PocketTerco", e.toString());
                                // When the caller already received cached rows, a save failure is
                                // only logged and the cached answer stands.
                                if (sizeOfObjects == 0) {
                                    Factory.trataRetornoConectado(null, CACHE_ETIQUETAS + scopoDoObjetoLogado, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar salvar etiquetas na database.", e), context, etiquetasRetornadas);
                                }
                            }
                        });

                    }

                    @Override
                    public void onFailure(Exception exception) {
                        // A failed request follows the same rule: it is reported only if nothing
                        // came from the cache.
                        if (sizeOfObjects == 0) {
                            Factory.trataRetornoConectado(null, CACHE_ETIQUETAS + scopoDoObjetoLogado, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar acessar o servidor PocketTerço.", exception), context, etiquetasRetornadas);
                        }
                    }
                });
            }
        }
    }
}
