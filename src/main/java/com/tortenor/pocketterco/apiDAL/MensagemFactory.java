/*
 * Loads Mensagem records for the caller. It first reads the local cache database and hands what it
 * finds to Factory. Then it decides whether to query the server for records changed since the date
 * stored in Preferencias under CACHE_MENSAGEM. A server request gets a base path and a fallback
 * path built from that same date. Saved results are followed by a fresh read of the whole cache,
 * and that read, along with every failure, goes to Factory.trataRetornoConectado. Nothing is
 * returned: results reach the caller only through the ObjetosRetornados listener.
 */
package com.tortenor.pocketterco.apiDAL;

import android.content.Context;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.apiDAO.model.Mensagem;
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
import java.util.Date;
import java.util.List;

public class MensagemFactory {

    /**
     * Preferences key for the messages' last update date; it is also handed to
     * Factory.trataRetornoConectado on every server outcome.
     */
    private static final String CACHE_MENSAGEM = "com.tortenor.PocketTerco.cache.Mensagem";

    /**
     * Overwrites the stored date with Utils.dataAntiga(). The next updatePelaInternet reads that
     * value both for its freshness test and as the updatedAt filter of both queries.
     */
    public static void forcarAtualizacaoDosItens(Context context){
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(CACHE_MENSAGEM, Utils.dataAntiga());
    }

    /**
     * Starts an asynchronous load and returns at once. When cacheDatabase is null nothing runs and
     * the listener is never called.
     */
    public static void mensagens(final Context context, final ObjetosRetornados mensagenssRetornadas) {
        if (PocketTercoApplication.cacheDatabase != null) {
            // The DAO receives the current time in epoch milliseconds, so the rows it selects
            // depend on the moment of the call.
            PocketTercoApplication.cacheDatabase.mensagemDAO().findAllAvailableForFactory(
                    new Date().getTime()).subscribeOn(Schedulers.newThread())
                    .subscribe(new MaybeObserver<List<Mensagem>>() {
                @Override
                public void onSubscribe(Disposable d) {

                }

                @Override
                public void onSuccess(List<Mensagem> mensagens) {
                    // Cached messages reach the listener before any network round trip, so the
                    // caller has something before the server answers.
                    Factory.trataRetornoLocalDatastore(mensagens, null, context, mensagenssRetornadas);
                    // Passing the real count lets a fresh, non-empty cache skip the request. For
                    // example, 4 cached rows and a fresh date mean no server call at all.
                    updatePelaInternet(context, mensagenssRetornadas, mensagens.size());
                }

                @Override
                public void onError(Throwable e) {
                    // A failed cache read counts as an empty cache, so the server is queried
                    // whatever the stored date says.
                    updatePelaInternet(context, mensagenssRetornadas, 0);
                }

                @Override
                public void onComplete() {
                    // An empty Maybe means no cached rows. Nothing is delivered locally, and the
                    // count of 0 forces the server check.
                    updatePelaInternet(context, mensagenssRetornadas, 0);
                }
            });
        }
    }

    /**
     * The request is skipped only when the stored date is fresh and the cache had rows. When a
     * request is needed but the connectivity value is not true (false or null), the method ends
     * and no callback fires.
     */
    public static void updatePelaInternet(Context context, final ObjetosRetornados mensagenssRetornadas, int sizeOfObjects){
        // The same date drives the freshness test and the updatedAt filter, so the server is asked
        // only for records updated since then.
        final Date data = Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(CACHE_MENSAGEM);
        if (Utils.atualizado(data) && sizeOfObjects != 0) {
            //Apenas atualiza a lista mais tarde
        } else {//NAO esta atualizado
            // Boolean.TRUE.equals treats a null connectivity value as not connected instead of
            // throwing on unboxing.
            if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                // The fallback path can be null, because getFallbackQuery returns null when its
                // builder throws.
                ApiRequestService.getInstance().executeRequest(getBaseQuery(data), getFallbackQuery(data),
                    new ApiRequestCallback() {
                        @Override
                        public void onSuccess(String response, String query) {
                            ResponseObjects<Mensagem> responseObject;
                            try {
                                // responseType carries the full generic type, so Gson builds
                                // Mensagem objects in results rather than generic maps.
                                responseObject = Utils.getGSON().fromJson(response, responseType);
                            } catch (Exception e) {
                                android.util.Log.e("PocketTerco", e.getMessage());
                                e.printStackTrace();
                                // A parse failure ends the call with an error message and no list;
                                // the cache is left untouched.
                                mensagenssRetornadas.completion(null, "Erro ao processar os dados do PocketTerço", context);
                                return;
                            }
                            // A server error object takes precedence over any results in the same
                            // response; an empty body or one without results is an error too.
                            if (responseObject == null || responseObject.error != null || responseObject.results == null) {
                                if (mensagenssRetornadas != null) {
                                    mensagenssRetornadas.completion(null, "Erro no servidor PocketTerço", context);
                                }
                                return;
                            } else {

                                android.util.Log.i("PocketTerco", "SIZE OF RESPONSE: " + responseObject.results.size());
                                android.util.Log.i("PocketTerco", "query: " + query);

                                // Only after the insert completes is the cache read again, so the
                                // delivered list includes the rows just saved.
                                PocketTercoApplication.cacheDatabase.mensagemDAO().insertAll(responseObject.results)
                                        .subscribe(new CompletableObserver() {
                                    @Override
                                    public void onSubscribe(Disposable d) {

                                    }

                                    @Override
                                    public void onComplete() {
                                        android.util.Log.i("PocketTerco", "Mensagens foram salvas localmente.");

                                        // The re-read uses a new timestamp and returns the full
                                        // cached set, not just the records the server sent.
                                        PocketTercoApplication.cacheDatabase.mensagemDAO()
                                                .findAllAvailableForFactory(new Date().getTime())
                                                .subscribeOn(Schedulers.newThread())
                                                .subscribe(new MaybeObserver<List<Mensagem>>() {
                                            @Override
                                            public void onSubscribe(Disposable d) {

                                            }

                                            @Override
                                            public void onSuccess(List<Mensagem> mensagens) {
                                                Factory.trataRetornoConectado(mensagens, CACHE_MENSAGEM, null, context, mensagenssRetornadas);
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                android.util.Log.e("PocketTerco", e.getMessage());
                                                // Every failure in this class uses FALHA_CONEXAO; only
                                                // the message and cause tell them apart.
                                                Factory.trataRetornoConectado(null, CACHE_MENSAGEM, new DALException(DALException.FALHA_CONEXAO, "Nada encontrado no cache.", e), context, mensagenssRetornadas);
                                            }

                                            @Override
                                            public void onComplete() {
                                                // An empty re-read after a successful insert is
                                                // reported as an error, with a bare Exception as its
                                                // cause.
                                                Factory.trataRetornoConectado(null, CACHE_MENSAGEM, new DALException(DALException.FALHA_CONEXAO, "Nada encontrado no cache.", new Exception()), context, mensagenssRetornadas);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        // A failed insert skips the re-read and passes the
                                        // database error to Factory.
                                        Factory.trataRetornoConectado(null, CACHE_MENSAGEM, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar acessar mensagens da database.", e), context, mensagenssRetornadas);
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(Exception exception) {
                            // Request failures go to Factory even when cached messages were
                            // already delivered to the listener.
                            Factory.trataRetornoConectado(null, CACHE_MENSAGEM, new DALException(DALException.FALHA_CONEXAO, "Falha de conexao.", exception), context, mensagenssRetornadas);
                        }
                    });
                }
        }
    }

    /**
     * Keys selected by the fallback query only; the base query sends no field list.
     */
    public static final String[] fields = { "titulo", "texto", "urlImagem", "mostrarEm", "expirarEm", "excluido", "usaIntencoes", "acao", "plataforma", "appMajorVersion", "usuario", "instalacao", "createdAt", "updatedAt" };

    public static final String BASE_QUERY = "/mensagem";
    public static final String FALLBACK_QUERY = "/classes/Mensagem";

    /**
     * Produces, for example, /mensagem?order=mostrarEm&order-type=desc&updatedAt=<formatted date>,
     * asking for the newest mostrarEm first.
     */
    public static String getBaseQuery(Date ultimaDataDeAtualizacao) {
        String query = BASE_QUERY +"?order=mostrarEm&order-type=desc";

        query += ("&updatedAt=" + Utils.dataParaParseCloud(ultimaDataDeAtualizacao));

        return query;
    }

    /**
     * Asks for updatedAt on or after the given date, descending by mostrarEm, at most 10000 rows,
     * and only the keys in fields. Any exception while building yields null instead of a path.
     */
    public static String getFallbackQuery(Date ultimaDataDeAtualizacao) {
        try {
            return FALLBACK_QUERY + "?" + new ParseQueryBuilder()
                    .compareDate("updatedAt", ultimaDataDeAtualizacao, ParseQueryBuilder.ComparisonOperator.GREATER_THAN_OR_EQUAL_TO)
                    .setOrder("mostrarEm", ParseQueryBuilder.OrderOperator.DESCENDING)
                    .setLimit(10000)
                    .selectKeys(fields)
                    .getQueryEncoded();
        } catch(Exception e) {
            android.util.Log.e("PocketTerco", "Failed to build query");
            return null;
        }
    }

    /**
     * The anonymous TypeToken subclass keeps the generic argument that erasure would drop, so
     * fromJson can fill results with Mensagem objects.
     */
    static final Type responseType = new TypeToken<ResponseObjects<Mensagem>>() {}.getType();

}
