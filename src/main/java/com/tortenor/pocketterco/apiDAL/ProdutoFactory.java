package com.tortenor.pocketterco.apiDAL;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.apiDAO.model.Produto;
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

public class ProdutoFactory {

    /**
     * Preference key for this cache's last update date. It is also passed to each
     * trataRetornoConectado call.
     */
    private static final String CACHE_PRODUTOS = "com.tortenor.PocketTerco.cache.Produto";
    public static final String BASE_QUERY = "/Product";
    public static final String FALLBACK_QUERY = "/classes/_Product";
    /**
     * Keys requested through selectKeys in the fallback query.
     */
    public static final String[] fields = {
        "objectId",
        "title",
        "subtitle",
        "order",
        "categoria",
        "productIdentifier",
        "versao",
        "permiteConvite",
        "excluido2",
        "createdAt",
        "updatedAt",
    };

    /**
     * Captured generic type so Gson can build ResponseObjects<Produto> despite erasure.
     */
    static final Type responseType = new TypeToken<ResponseObjects<Produto>>() {
    }.getType();


    /**
     * Resets the stored date to Utils.dataAntiga(), so the next fetch's updatedAt filters start
     * from that old date.
     */
    public static void forcarAtualizacaoDosProdutos(Context context){
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(CACHE_PRODUTOS, Utils.dataAntiga());
    }

    public static Disposable todosOsProdutos(final Context context, final ObjetosRetornados produtosRetornados){
        // With no database the callback is never called and an already disposed handle is
        // returned.
        if (PocketTercoApplication.cacheDatabase == null) {
            return Disposable.disposed();
        }

        // Disposing the returned handle stops only this local read. The request and inserts
        // started from its callbacks are not tied to it.
        return PocketTercoApplication
                .cacheDatabase
                .produtoDAO()
                .findAllForFactory()
                .subscribeOn(Schedulers.newThread())
                .subscribe(objetosDoCache -> {
            // Delivered even when the list is empty. The count passed on then decides whether a
            // fetch from the old date is forced.
            Factory.trataRetornoLocalDatastore(objetosDoCache,null,context, produtosRetornados);
            updatePelaInternet(context, produtosRetornados, objetosDoCache.size());
        },throwable -> {
            // A failed read delivers no local result and is treated as an empty cache.
            updatePelaInternet(context, produtosRetornados, 0);
        }, () -> {
            // Completion without a value is delivered as an empty local list before the forced
            // fetch.
            Factory.trataRetornoLocalDatastore(new ArrayList<>(), null, context, produtosRetornados);
            updatePelaInternet(context, produtosRetornados, 0);
        });
    }

    private static void updatePelaInternet(final Context context, final ObjetosRetornados produtosRetornados, final int sizeOfObjectsInCache){
        // With 0 rows the reset makes the check below true regardless of the stored date. With 8
        // rows and a date Utils.atualizado accepts, no request is made and the caller keeps the 8
        // local rows.
        if (sizeOfObjectsInCache == 0){
            ProdutoFactory.forcarAtualizacaoDosProdutos(context);
        }

        Date dataDaAtualizacao = Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(CACHE_PRODUTOS);
        if (!Utils.atualizado(dataDaAtualizacao) || sizeOfObjectsInCache == 0) {
            // A null connectivity value counts as offline through Boolean.TRUE.equals.
            if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())){
                ApiRequestService.getInstance().executeRequest(ProdutoFactory.getBaseQuery(dataDaAtualizacao), ProdutoFactory.getFallbackQuery(dataDaAtualizacao), new ApiRequestCallback() {
                    @Override
                    public void onSuccess(String response, String query) {

                        ResponseObjects<Produto> objetos = Utils.getGSON().fromJson(response,responseType);
                        // An empty body or one without results goes the way of a failed request.
                        if (objetos == null || objetos.results == null) {
                            // Routes through this callback's own onFailure, so the empty-cache
                            // rule there applies to an unusable response too.
                            onFailure(new Exception("Resposta sem resultados."));
                            return;
                        }
                        // The response may hold only rows changed since the date. Re-reading the
                        // whole table after the insert gives the caller stored and new rows
                        // together.
                        PocketTercoApplication.cacheDatabase.produtoDAO().insertAll(objetos.results).subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onComplete() {
                                Log.i("PocketTerco", "Produtos foram salvos localmente.");
                                PocketTercoApplication.cacheDatabase.produtoDAO().findAllForFactory().subscribeOn(Schedulers.newThread()).subscribe(new MaybeObserver<List<Produto>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {}

                                    @Override
                                    public void onSuccess(List<Produto> objetos) {
                                        // An empty table after a successful insert is reported as
                                        // an error with no rows.
                                        if (objetos.isEmpty()) {
                                            // Objetos vazios
                                            Factory.trataRetornoConectado(null, CACHE_PRODUTOS, new DALException(100, "Nenhum pacote encontrado", new Exception()), context, produtosRetornados);
                                        } else {
                                            // Objetos encontrados
                                            Factory.trataRetornoConectado(objetos, CACHE_PRODUTOS, null, context, produtosRetornados);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Factory.trataRetornoConectado(null, CACHE_PRODUTOS, new DALException(100, "Falha ao acessar pacotes do cache.", e), context, produtosRetornados);
                                    }

                                    @Override
                                    public void onComplete() {
                                        Factory.trataRetornoConectado(null, CACHE_PRODUTOS, new DALException(100, "Nenhum pacote encontrado no cache.", new Exception()), context, produtosRetornados);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                Log.e("PocketTerco", "Erro ao salvar produtos no cache: " + e.toString());
                                // With cached rows a failed save is only logged, since the caller
                                // already has the local list.
                                if (sizeOfObjectsInCache == 0) {
                                    Factory.trataRetornoConectado(null, CACHE_PRODUTOS, new DALException(100, "Falha ao salvar pacotes no cache.", e), context, produtosRetornados);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        // Network failures stay silent when rows were cached, for the same reason.
                        if (sizeOfObjectsInCache == 0) {
                            Factory.trataRetornoConectado(null, CACHE_PRODUTOS, new DALException(100, "Falha de rede ao buscar pacotes.", e), context, produtosRetornados);
                        }
                    }
                });
            }
            else if (sizeOfObjectsInCache <= 0){
                // Offline with an empty cache is the only case where the caller is told to check
                // the connection; offline with cached rows ends with the local list alone.
                Factory.trataRetornoConectado(null, CACHE_PRODUTOS, new DALException(100, "Falha ao tentar acessar o servidor. Verifique a conexão com a internet.", new Exception()), context, produtosRetornados);
            }
        }
    }


    /**
     * First query handed to executeRequest, filtered by the date formatted by
     * Utils.dataParaParseCloud.
     */
    public static String getBaseQuery(Date dataDaAtualizacao){
        return BASE_QUERY + "?updatedAt=" + Utils.dataParaParseCloud(dataDaAtualizacao);
    }

    /**
     * Builds the second query in Parse REST form on FALLBACK_QUERY. It asks for rows with
     * updatedAt at or after the date and excluido2 false, up to 1000 rows, sorted by categoria and
     * then order ascending, returning only the keys in fields.
     */
    public static String getFallbackQuery(Date dataDaAtualizacao){
        try {
            String query = new ParseQueryBuilder()
                .compareDate("updatedAt", dataDaAtualizacao, ParseQueryBuilder.ComparisonOperator.GREATER_THAN_OR_EQUAL_TO)
                .compareBoolean("excluido2",false)
                .setLimit(1000)
                .setOrder("categoria", ParseQueryBuilder.OrderOperator.ASCENDING)
                .setOrder("order", ParseQueryBuilder.OrderOperator.ASCENDING)
                .selectKeys(fields)
                .getQueryEncoded();

            return FALLBACK_QUERY + "?" + query;
        } catch (Exception e) {
            Log.e("PocketTerco", "Falha ao construir query de fallback para Produtos", e);
            // On a build failure null is passed unchanged as the fallback argument to
            // executeRequest.
            return null;
        }
    }
}
