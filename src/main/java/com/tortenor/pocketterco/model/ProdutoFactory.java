package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

public class ProdutoFactory extends ParseFactory {

    /**
     * Serves both as the pin name for locally cached products and as the Preferencias key for
     * their last refresh date.
     */
    private static final String kCACHE_PRODUTOS = "com.example.PocketTerco.cache.Produto";

    public static void forcarAtualizacaoDosProdutos(Context context) {

        Preferencias preferencias = Preferencias.sharedInstance(context);
        preferencias.setUltimaDataDaAtualizacao(kCACHE_PRODUTOS, Utils.dataAntiga());
    }

    public static void todosOsProdutos(final Context context, final ObjetosRetornados produtosRetornados) {

        final ParseQuery<ParseObject> queryProdutos = ParseQuery.getQuery("_Product");
        queryProdutos.whereEqualTo("excluido2", false);
        queryProdutos.addAscendingOrder("categoria");
        queryProdutos.addAscendingOrder("order");
        // Only products whose excluido2 is false, sorted by categoria and then order, and at most
        // 1000 rows, whether read from the pin or the network.
        queryProdutos.setLimit(1000);

        queryProdutos.fromPin(kCACHE_PRODUTOS);
        queryProdutos.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> objects, ParseException e) {

                trataRetornoLocalDatastore(objects, e, context, produtosRetornados);

                // A null connectivity value fails Boolean.TRUE.equals, so an unknown state is
                // handled like offline and only the local result is delivered.
                if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {

                    final Date dataDaUltimaAtualizacao = Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(kCACHE_PRODUTOS);
                    if (!Utils.atualizado(dataDaUltimaAtualizacao) ||
                            (objects == null || objects.isEmpty())) {

                        queryProdutos.fromNetwork();
                        queryProdutos.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(final List<ParseObject> objects, ParseException e) {

                                long dataFinal = dataDaUltimaAtualizacao.getTime();
                                long dataAntiga = Utils.dataAntiga().getTime();

                                trataRetornoConectado(objects, kCACHE_PRODUTOS, e, context, produtosRetornados);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * The identifier is wrapped in a regex group with the case-insensitive flag and no anchors, so
     * any productIdentifier containing it matches, and regex characters inside it keep their
     * meaning.
     */
    public static void produtoComProductId(String productIdentifier, final Context context, final ObjetoRetornado produtoRetornado) {

        final ParseQuery<ParseObject> queryProdutos = ParseQuery.getQuery("_Product");
        queryProdutos.whereMatches("productIdentifier", "(" + productIdentifier + ")", "i");

        queryProdutos.fromPin(kCACHE_PRODUTOS);
        queryProdutos.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(final ParseObject objectOffLine, ParseException e) {

                if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {

                    queryProdutos.fromNetwork();
                    queryProdutos.getFirstInBackground(new GetCallback<ParseObject>() {
                        @Override
                        public void done(final ParseObject objectOnLine, ParseException e) {

                            if (e == null) {

                                // Pinning again from inside the unpin callback makes the pin
                                // happen after the unpin finishes, even when the unpin reports an
                                // error, so the cache ends up holding the fresh copy.
                                objectOnLine.unpinInBackground(kCACHE_PRODUTOS, new DeleteCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        objectOnLine.pinInBackground(kCACHE_PRODUTOS);
                                    }
                                });

                                if (produtoRetornado != null) {

                                    produtoRetornado.completion(objectOnLine, 0, null);
                                }

                            } else {

                                // A network error, including no match, falls back to the local
                                // object, which may itself be null.
                                if (produtoRetornado != null) {

                                    produtoRetornado.completion(objectOffLine, 0, null);
                                }
                            }

                        }
                    });
                } else {
                    //Sem internet
                    if (produtoRetornado != null) {

                        produtoRetornado.completion(objectOffLine, 0, null);
                    }
                }
            }
        });
    }
}
