package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

public class TercoFactory extends ParseFactory {

    private static final String kCACHE_TERCOS = "com.tortenor.PocketTerco.cache.Terco";
    /**
     * As contas são guardadas num pin por terço: este prefixo mais o objectId do terço.
     */
    private static final String kCACHE_CONTAS_DO_TERCO = "com.tortenor.PocketTerco.cache.ContaDoTerco";

    public static void forcarAtualizacaoDosTercos(Context context) {
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(kCACHE_TERCOS, Utils.dataAntiga());
    }

    public static void forcarAtualizacaoDasContasDoTerco(String tercoId, Context context) {
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(kCACHE_CONTAS_DO_TERCO + tercoId, Utils.dataAntiga());
    }

    /**
     * Terços não excluídos, com produto, product e musica incluídos, por ordemCategoria e ordem.
     * O callback pode ser chamado duas vezes: com o pin local e depois com a rede.
     */
    public static void todosOsTercos(final Context context, final ObjetosRetornados tercosRetornados) {
        final ParseQuery<ParseObject> queryTercos = ParseQuery.getQuery("Terco");
        queryTercos.whereEqualTo("excluido", false);
        queryTercos.include("produto");
        queryTercos.include("product");
        queryTercos.include("musica");
        queryTercos.addAscendingOrder("ordemCategoria");
        queryTercos.addAscendingOrder("ordem");
        queryTercos.setLimit(1000);

        buscaNoPinDepoisNaRede(queryTercos, kCACHE_TERCOS, context, tercosRetornados);
    }

    /**
     * Contas não excluídas do terço, com oracao e terco incluídos, por ordem. Quem chama compara a
     * quantidade recebida com Terco.getTotalDeContas().
     */
    public static void contasDoTerco(String tercoId, final Context context, final ObjetosRetornados contasRetornadas) {
        final ParseQuery<ParseObject> queryContas = ParseQuery.getQuery("ContaDoTerco");
        queryContas.whereEqualTo("terco", ParseObject.createWithoutData("Terco", tercoId));
        queryContas.whereEqualTo("excluido", false);
        queryContas.include("oracao");
        queryContas.include("terco");
        queryContas.addAscendingOrder("ordem");
        queryContas.setLimit(1000);

        buscaNoPinDepoisNaRede(queryContas, kCACHE_CONTAS_DO_TERCO + tercoId, context, contasRetornadas);
    }

    public static void qtdeContasDoTerco(String tercoId, CountCallback quantidadeRetornada) {
        ParseQuery<ParseObject> queryContas = ParseQuery.getQuery("ContaDoTerco");
        queryContas.whereEqualTo("terco", ParseObject.createWithoutData("Terco", tercoId));
        queryContas.whereEqualTo("excluido", false);
        queryContas.countInBackground(quantidadeRetornada);
    }

    /**
     * Lê o pin primeiro e, se estiver conectado e o pin estiver desatualizado ou vazio, repete a
     * mesma consulta na rede. O resultado da rede substitui o pin (trataRetornoConectado).
     */
    private static void buscaNoPinDepoisNaRede(final ParseQuery<ParseObject> query, final String pin, final Context context, final ObjetosRetornados objetosRetornados) {
        query.fromPin(pin);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> objects, ParseException e) {

                trataRetornoLocalDatastore(objects, e, context, objetosRetornados);

                if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {

                    final Date dataDaUltimaAtualizacao = Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(pin);
                    if (!Utils.atualizado(dataDaUltimaAtualizacao) ||
                            (objects == null || objects.isEmpty())) {

                        query.fromNetwork();
                        query.findInBackground(new FindCallback<ParseObject>() {
                            @Override
                            public void done(final List<ParseObject> objects, ParseException e) {
                                trataRetornoConectado(objects, pin, e, context, objetosRetornados);
                            }
                        });
                    }
                }
            }
        });
    }
}
