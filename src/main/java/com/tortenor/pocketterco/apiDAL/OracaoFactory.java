package com.tortenor.pocketterco.apiDAL;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.apiDAO.model.Oracao;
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

public class OracaoFactory {

    /**
     * Preference key under which this cache's last update date is stored and read. The same key is
     * passed to every trataRetornoConectado call.
     */
    private static final String CACHE_ORACOES = "com.tortenor.PocketTerco.cache.Oracao";
    public static final String BASE_QUERY = "/oracao";
    public static final String FALLBACK_QUERY = "/classes/Oracao";
    /**
     * Keys requested through selectKeys in the fallback query, so that response carries only these
     * columns.
     */
    public static final String[] fields = {
        "objectId",
        "nome",
        "texto",
        "textoHtml",
        "categoria",
        "arquivoRemoto",
        "mostrar",
        "excluido",
        "createdAt",
        "updatedAt"
    };

    /**
     * Gson needs a captured Type to deserialize the generic ResponseObjects<Oracao>. A plain class
     * literal would lose the Oracao argument to erasure.
     */
    static final Type responseType = new TypeToken<ResponseObjects<Oracao>>() {
    }.getType();


    /**
     * Resets the stored date to Utils.dataAntiga(), so the next fetch builds its updatedAt filters
     * from that old date.
     */
    public static void forcarAtualizacaoDosItens(Context context){
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(CACHE_ORACOES, Utils.dataAntiga());
    }

    public static Disposable todosItens(final Context context, final ObjetosRetornados oracoesRetornadas){
        // Without a database nothing is read or fetched and the callback is never called. The
        // caller gets an already disposed handle.
        if (PocketTercoApplication.cacheDatabase == null) {
            return Disposable.disposed();
        }

        // The returned handle covers only this local read; the network request and writes started
        // from its callbacks are not tied to it. The read either emits a list, fails or completes
        // empty, and all three paths end in updatePelaInternet.
        return PocketTercoApplication
                .cacheDatabase
                .oracaoDAO()
                .findAllForFactory()
                .subscribeOn(Schedulers.newThread())
                .subscribe(objetosDoDatabase -> {

            // An empty list is not delivered as a local result. It is treated like no cache, so
            // the caller hears only from the network path.
            if (objetosDoDatabase != null && !objetosDoDatabase.isEmpty() ) {
                Factory.trataRetornoLocalDatastore(objetosDoDatabase,null,context,oracoesRetornadas );
            }
            updatePelaInternet(context, oracoesRetornadas, objetosDoDatabase != null ? objetosDoDatabase.size() : 0);
        },throwable -> {
            // A failed read counts as an empty cache, which forces a fetch from the old date.
            updatePelaInternet(context, oracoesRetornadas, 0);
        }, () -> {
            // Nenhum objeto encontrado
            updatePelaInternet(context, oracoesRetornadas, 0);
        });
    }

    private static void updatePelaInternet(final Context context, final ObjetosRetornados oracoesRetornadas, final int sizeOfObjectsInCache){
        // With 0 cached rows the date is reset first, so the check below is true and, when online,
        // the request starts from the old date. With 12 rows and a date that Utils.atualizado
        // accepts, no request is made and the caller keeps only the 12 local rows.
        if (sizeOfObjectsInCache == 0){
            OracaoFactory.forcarAtualizacaoDosItens(context);
        }

        Date dataDaAtualizacao = Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(CACHE_ORACOES);
        if (!Utils.atualizado(dataDaAtualizacao) || sizeOfObjectsInCache == 0) {
            // getValue() can be null before the connectivity observer has a value, and
            // Boolean.TRUE.equals treats that null as offline.
            if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())){
                ApiRequestService.getInstance().executeRequest(OracaoFactory.getBaseQuery(dataDaAtualizacao), OracaoFactory.getFallbackQuery(dataDaAtualizacao), new ApiRequestCallback() {
                    @Override
                    public void onSuccess(String response, String query) {

                        ResponseObjects<Oracao> objetos = Utils.getGSON().fromJson(response,responseType);
                        // An empty body or one without results goes the way of a failed request.
                        if (objetos == null || objetos.results == null) {
                            onFailure(new Exception("Resposta sem resultados."));
                            return;
                        }
                        // The response may hold only rows changed since the date. After inserting
                        // them the whole table is re-read, so the caller receives stored and new
                        // rows together.
                        PocketTercoApplication.cacheDatabase.oracaoDAO().insertAll(objetos.results).subscribe(new CompletableObserver() {
                            @Override
                            public void onSubscribe(Disposable d) {

                            }

                            @Override
                            public void onComplete() {
                                Log.i("PocketTerco", "Orações foram salvas localmente.");
                                PocketTercoApplication.cacheDatabase.oracaoDAO().findAllForFactory().subscribeOn(Schedulers.newThread()).subscribe(new MaybeObserver<List<Oracao>>() {
                                    @Override
                                    public void onSubscribe(Disposable d) {}

                                    @Override
                                    public void onSuccess(List<Oracao> oracaoList) {
                                        if (oracaoList.isEmpty()) {
                                            // An empty table after a successful insert is still
                                            // reported as an error, with no rows.
                                            Factory.trataRetornoConectado(null, CACHE_ORACOES, new DALException(DALException.FALHA_CONEXAO, "Nenhuma oração encontrada", new Exception()), context, oracoesRetornadas);
                                        } else {
                                            Factory.trataRetornoConectado(oracaoList, CACHE_ORACOES, null, context, oracoesRetornadas);
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        Factory.trataRetornoConectado(null, CACHE_ORACOES, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar acessar orações da database.", e), context, oracoesRetornadas);
                                    }

                                    @Override
                                    public void onComplete() {
                                        Factory.trataRetornoConectado(null, CACHE_ORACOES, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar acessar orações da database. Nenhuma oração encontrada", new Exception()), context, oracoesRetornadas);
                                    }
                                });
                            }

                            @Override
                            public void onError(Throwable e) {
                                // O resultado falhou a ser salvo no database.
                                Log.e("PocketTerco", e.toString());
                                if (sizeOfObjectsInCache == 0) {
                                    // Mas podemos continuar se houver objetos salvos no cache
                                    Factory.trataRetornoConectado(null, CACHE_ORACOES, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar salvar orações na database.", e), context, oracoesRetornadas);
                                }
                            }
                        });
                    }

                    @Override
                    public void onFailure(Exception e) {
                        if (sizeOfObjectsInCache == 0) {
                            // Nunca obtivemos a atualização. Não temos nada para retornar ao usuário.
                            Factory.trataRetornoConectado(null, CACHE_ORACOES, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar acessar o servidor PocketTerço.", e), context, oracoesRetornadas);
                        }
                    }
                });
            }
            else if (sizeOfObjectsInCache <= 0){
                // Se chegamos aqui é porque nunca obtivemos informações do servidor, nem estamos tento agora.
                // Mas o applicationDatabase está zerado, logo, nunca houve internet desde o primeiro uso.
                Factory.trataRetornoConectado(null, CACHE_ORACOES, new DALException(DALException.FALHA_CONEXAO, "Falha ao tentar acessar o servidor. Verifique a conexão com a internet.", new Exception()), context, oracoesRetornadas);
            }
        }
    }


    /**
     * First of the two queries handed to executeRequest. It filters by the date formatted by
     * Utils.dataParaParseCloud.
     */
    public static String getBaseQuery(Date dataDaAtualizacao){
        return BASE_QUERY + "?updatedAt=" + Utils.dataParaParseCloud(dataDaAtualizacao);
    }

    /**
     * Builds the second query in Parse REST form on FALLBACK_QUERY. It asks for rows with
     * updatedAt at or after the date and mostrar true, up to 10000 rows, returning only the keys
     * in fields.
     */
    public static String getFallbackQuery(Date dataDaAtualizacao){
        try {
            String query = new ParseQueryBuilder()
                    .compareDate("updatedAt", dataDaAtualizacao, ParseQueryBuilder.ComparisonOperator.GREATER_THAN_OR_EQUAL_TO)
                    .compareBoolean("mostrar",true)
                    .setLimit(10000)
                    .selectKeys(fields)
                    .getQueryEncoded();

            return FALLBACK_QUERY + "?" + query;
        } catch (Exception e) {
            Log.e("PocketTerco", "Failed to build query");
            // A build failure yields null, which is passed unchanged as the fallback argument to
            // executeRequest.
            return null;
        }
    }
}
