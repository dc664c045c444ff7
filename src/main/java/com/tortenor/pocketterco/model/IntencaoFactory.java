/*
 * Builds, queries and counts Parse "Intencao" objects: a user's own intentions, the ones they
 * intercede for, the one currently being prayed, a random pick for prayer and statistics counts.
 * Most lookups read a local pin or the local datastore first and go to the network only when the
 * connectivity observer reports a connection. Successful network results are handed to
 * atualizaDadosLocais under a cache name before the callback runs. The same cache names key the
 * last-update dates kept in Preferencias, which intencoes reads to decide whether to go to the
 * network. Every result is delivered asynchronously through ObjetosRetornados or IntRetornado, and
 * a null callback is skipped.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.util.ComparaParseObject;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.ParseCloud;
import com.parse.ParseConfig;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class IntencaoFactory extends ParseFactory{
    // Chaves
    public static final String kINTENCAO_ESTADO_AGUARDANDO_ORACAO   = "aguardando oração";
    public static final String kINTENCAO_ESTADO_EM_ORACAO           = "em oração";
    public static final String kINTENCAO_ESTADO_ORACAO_CONCLUIDA    = "oração concluída";

    public static final String kINTENCAO_USUARIO                    = "usuario";
    public static final String kINTENCAO_TEXTO                      = "texto";
    public static final String kINTENCAO_TIPO_INTERCESSAO           = "tipoIntercessao";
    public static final String kINTENCAO_ESTADO                     = "estado";
    public static final String kINTENCAO_EXCLUIDO                   = "excluido";
    public static final String kINTENCAO_ATENDIDA                   = "atendida";
    public static final String kINTENCAO_INTERCESSORES              = "intercessores";
    public static final String kINTENCAO_DENUNCIA                   = "denuncia";

    /**
     * Public pin name under which intencaoSelecionadaParaUsuario hands network results to
     * atualizaDadosLocais.
     */
    public static final String kCACHE_INTENCAO_SELECIONADA              = "com.tortenor.PocketTerco.cache.IntencaoSelecionadaUsuario";
    /**
     * Serves both as the local pin read by queryParaIntencoesDoUsuario and as the Preferencias key
     * for that cache's last-update date.
     */
    private static final String kCACHE_INTENCOES_DO_USUARIO               = "com.tortenor.PocketTerco.cache.IntencaoDoUsuario";
    /**
     * Same double role as the previous key, for the intentions the user intercedes for.
     */
    private static final String kCACHE_INTENCOES_INTERCEDIDAS_PELO_USUARIO = "com.tortenor.PocketTerco.cache.IntencoesIntercedidasPeloUsuario";

    /**
     * Sets both last-update dates to Utils.dataAntiga(). intencoes passes the stored date to
     * Utils.atualizado before choosing whether to query the network, so this pushes the next call
     * toward a network fetch.
     */
    public static void forcarAtualizacaoDasIntencoes(Context context) {
        //Força atualização das intenções do usuário e das intenções por ele intercedidas
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(kCACHE_INTENCOES_DO_USUARIO, Utils.dataAntiga());
        Preferencias.sharedInstance(context).setUltimaDataDaAtualizacao(kCACHE_INTENCOES_INTERCEDIDAS_PELO_USUARIO, Utils.dataAntiga());
    }

    //------------------------------
    // MARK: - Construtores
    //------------------------------

    public static ParseObject novaIntencaoComUsuario(ParseUser usuario) {
        // Builds the object without saving it. The flags are set to explicit false so the
        // whereEqualTo(false) filters used throughout this class match it. It starts in the
        // awaiting-prayer state with an empty intercessor list, which
        // selecionaUmaIntencaoParaUsuario treats as highest priority.
        ParseObject intencao = new ParseObject("Intencao");
        intencao.put(kINTENCAO_ESTADO, kINTENCAO_ESTADO_AGUARDANDO_ORACAO);
        intencao.put(kINTENCAO_USUARIO, usuario);
        intencao.put(kINTENCAO_EXCLUIDO, false);
        intencao.put(kINTENCAO_ATENDIDA, false);
        intencao.put(kINTENCAO_INTERCESSORES, new ArrayList<ParseUser>());
        return intencao;
    }


    //------------------------------
    // MARK: - Valores retornados da Config
    //------------------------------

    public static int qtdeIntencoesAguardandoOracao() {
        // Reads the value from the cached Parse config, with 5 used when the key is absent.
        int qtdeIntencoes = ParseConfig.getCurrentConfig().getInt("QtdeIntencoes", 5);
        // A stored 0 is also turned into 5, so the result is never 0. For example, a config of 0
        // gives 5 and a config of 8 gives 8.
        if (qtdeIntencoes == 0) qtdeIntencoes = 5;
        return qtdeIntencoes;
    }

    //------------------------------
    // MARK: - Criação de queries
    //------------------------------

    public static ParseQuery<ParseObject> queryParaIntencoesDoUsuario(ParseUser usuario) {
        // Reads from the pin, newest first. Callers may later switch the same object to
        // fromNetwork, as intencoes does.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Intencao");
        query.whereEqualTo(kINTENCAO_USUARIO, usuario);
        query.whereEqualTo(kINTENCAO_EXCLUIDO, false);
        query.orderByDescending("createdAt");
        query.fromPin(kCACHE_INTENCOES_DO_USUARIO);
        return query;
    }

    /**
     * whereEqualTo on the array field matches intentions whose intercessor list contains the user.
     * These are ordered oldest first.
     */
    public static ParseQuery<ParseObject> queryParaIntencoesIntercedidasPeloUsuario(ParseUser usuario) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Intencao");
        query.whereEqualTo(kINTENCAO_INTERCESSORES, usuario);
        query.whereEqualTo(kINTENCAO_EXCLUIDO, false);
        query.orderByAscending("createdAt");
        query.fromPin(kCACHE_INTENCOES_INTERCEDIDAS_PELO_USUARIO);
        return query;
    }


    //------------------------------
    // MARK: - Consultas
    //------------------------------
    public static void intencaoSelecionadaParaUsuario(ParseUser usuario, final Context context, final ObjetosRetornados intencoesRetornadas) {

        // Looks for the intention the user is currently praying for: in prayer, not reported, not
        // deleted and not granted.
        final ParseQuery<ParseObject> queryIntencao = ParseQuery.getQuery("Intencao");
        queryIntencao.whereEqualTo(kINTENCAO_INTERCESSORES, usuario);
        queryIntencao.whereEqualTo(kINTENCAO_ESTADO, kINTENCAO_ESTADO_EM_ORACAO);
        queryIntencao.whereDoesNotExist(kINTENCAO_DENUNCIA);
        queryIntencao.whereEqualTo(kINTENCAO_EXCLUIDO, false);
        queryIntencao.whereEqualTo(kINTENCAO_ATENDIDA, false);
        // The first pass reads only the device's local datastore, so an offline result is always
        // available to fall back on.
        queryIntencao.fromLocalDatastore();
        queryIntencao.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> objectsOffLine, ParseException eOffLine) {

                // Busca dados na Network se o aparelho estiver conectado
                if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                    // The same query object is reused with the same filters and switched to the
                    // server.
                    queryIntencao.fromNetwork();
                    queryIntencao.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(final List<ParseObject> objectsNetwork, ParseException eNetwork) {
                            if (eNetwork == null) {

                                // Atualiza dados locais e retorna dados
                                atualizaDadosLocais(kCACHE_INTENCAO_SELECIONADA, objectsNetwork, context);
                                if (intencoesRetornadas != null) intencoesRetornadas.completion(objectsNetwork, null, context);

                            } else {
                                // On a network error the offline list is used, and null is
                                // reported when that list is empty or null. The offline query's
                                // own error is not examined.
                                if (objectsOffLine != null && !objectsOffLine.isEmpty()) {
                                    // Retorna dados offLine
                                    if (intencoesRetornadas != null) intencoesRetornadas.completion(objectsOffLine, null, context);
                                } else {
                                    // Retorna que não há intenção
                                    if (intencoesRetornadas != null) intencoesRetornadas.completion(null, null, context);
                                }
                            }
                        }
                    });
                } else {
                    // An empty offline list is reported as null, not as an empty list.
                    if (objectsOffLine != null && objectsOffLine.size() > 0) {

                        // Retorna dados offLine
                        if (intencoesRetornadas != null) intencoesRetornadas.completion(objectsOffLine, null, context);

                    } else {
                        // Retorna que não há intenção
                        if (intencoesRetornadas != null) intencoesRetornadas.completion(null, null, context);
                    }
                }
            }
        });
    }

    /**
     * Blocks the calling thread on a local-datastore lookup. Any ParseException, including an id
     * that is not stored locally, is logged and turned into null.
     */
    public static ParseObject intencaoComObjectId(String objectId) {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Intencao");
        query.fromLocalDatastore();
        try {
            return query.get(objectId);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.i("PocketTerco", e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * The flag picks which query, empty-list message and cache to use. The local pin is read first
     * and its result is always passed on. The network may then produce a second callback, so
     * intencoesRetornadas can be called twice for one request.
     */
    public static void intencoes(ParseUser usuario, final boolean intencoesDoUsuario, final Context context, final ObjetosRetornados intencoesRetornadas) {

        ParseQuery<ParseObject> query;
        String msgNenhuma;
        final String cache;

        // Instancia a query de acordo com quem requisitou a query
        if (intencoesDoUsuario) {
            query = queryParaIntencoesDoUsuario(usuario);
            msgNenhuma = context.getString(R.string.msg_nenhuma_intencao);
            cache = kCACHE_INTENCOES_DO_USUARIO;
        } else {
            query = queryParaIntencoesIntercedidasPeloUsuario(usuario);
            msgNenhuma = context.getString(R.string.msg_nenhuma_intencao_intercedida);
            cache = kCACHE_INTENCOES_INTERCEDIDAS_PELO_USUARIO;
        }
        final ParseQuery<ParseObject> queryIntencao = query;
        final String nenhumaIntencao = msgNenhuma;

        queryIntencao.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> objectsOffLine, ParseException eOffLine) {

                // The pinned result goes to trataRetornoLocalDatastore before any network decision
                // is made.
                trataRetornoLocalDatastore(objectsOffLine, eOffLine, context, intencoesRetornadas);

                // Busca dados na Network se o aparelho estiver conectado e os dados locais estiverem desatualizados ou vazios
                if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue()) &&
                        (!Utils.atualizado(Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(cache)) || objectsOffLine == null || objectsOffLine.size() == 0)) {

                    // Switches the same pinned query to the server, keeping its filters and sort
                    // order.
                    queryIntencao.fromNetwork();
                    queryIntencao.findInBackground(new FindCallback<ParseObject>() {
                        @Override
                        public void done(final List<ParseObject> objectsNetwork, ParseException eNetwork) {
                            if (eNetwork == null) {

                                // Atualiza dados locais e retorna dados
                                atualizaDadosLocais(cache, objectsNetwork, context);
                                if (intencoesRetornadas != null) intencoesRetornadas.completion(objectsNetwork, null, context);

                            } else {
                                // On a network error, the user-facing "no intention" string for
                                // the chosen list is passed as the message.
                                if (intencoesRetornadas != null) intencoesRetornadas.completion(objectsNetwork, nenhumaIntencao, context);
                            }
                        }
                    });
                }
            }
        });
    }

    //------------------------------
    // MARK: - Colladas
    //------------------------------

    public static void denunciaIntencao(ParseObject intencao, ParseUser usuario, SaveCallback callback) {
        // The field holds the reporting user. Every query in this class that uses
        // whereDoesNotExist on it excludes the intention from then on.
        intencao.put(kINTENCAO_DENUNCIA, usuario);
        intencao.saveInBackground(callback);
    }

    //------------------------------
    // MARK: - Push Notification
    //------------------------------

    public static void enviaPushParaUsuarios(List<ParseUser> usuarios, String mensagem, boolean som, boolean badge) {
        // Builds the Cloud Code parameters: the alert text and, when requested, the sound and
        // badge flags.
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("alert", mensagem);
        if (som) params.put("sound", "Default");
        if (badge) params.put("badge", "Increment");
        ArrayList<String> usuariosObjectIds = new ArrayList<>();
        // Only the object ids are sent, in the same order as the list.
        for (ParseObject usuario: usuarios ) {
            usuariosObjectIds.add(usuario.getObjectId());
        }
        params.put("usuarios", usuariosObjectIds);

        // Runs asynchronously. The returned string is ignored and errors are only logged, so the
        // caller gets no result.
        ParseCloud.callFunctionInBackground("iosPush", params, (String s, ParseException e) -> {
            // s é o retorno e depende do retorno da cloudCode
            if (e != null) {
                Log.i("PocketTerco", e.getLocalizedMessage());
            }
        });
    }

    //------------------------------
    // MARK: - Seleção Aleatória
    //------------------------------

    public static ParseQuery<ParseObject> selecionaUmaIntencaoParaUsuario (ParseUser usuario, final Context context, final ObjetosRetornados objetosRetornados) {
        // Query que retorna uma intenção válida para usuário.
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Intencao");
        // Including the author lets callers read the user object of the intention without another
        // fetch.
        query.include(kINTENCAO_USUARIO);
        query.whereNotEqualTo(kINTENCAO_USUARIO, usuario); // Não retorna intenções feitas pelo próprio usuário
        query.whereNotEqualTo(kINTENCAO_INTERCESSORES, usuario); // Não retorna intenções já interedidas pelo usuário
        query.whereDoesNotExist(kINTENCAO_DENUNCIA); // Não retorna intenções denunciadas
        query.whereEqualTo(kINTENCAO_EXCLUIDO, false); // Não retorna intenções já excluídas
        query.whereEqualTo(kINTENCAO_ATENDIDA, false); // Não retorna intenções já atendidas

        // Ordena pelo estado e depois por ordem de criação
        query.addAscendingOrder(kINTENCAO_ESTADO);
        // The state is sorted as a string, so "aguardando oração" comes before "em oração", which
        // comes before "oração concluída". Within each state the oldest intention comes first.
        query.addAscendingOrder("createdAt");
        // At most 10 candidates are fetched, and only these are split into the two priority lists.
        query.setLimit(10);

        // Always queried on the server, with no offline fallback. Any error is reported as a null
        // list with its message.
        query.fromNetwork();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(final List<ParseObject> objects, ParseException e) {
                if (e != null) {
                    if (objetosRetornados != null) objetosRetornados.completion(null, e.getMessage(), context);
                } else {
                    if (objects != null && !objects.isEmpty()) {

                        // Escolhe uma intenção.
                        // Prioridade é de intenção sem intercessor
                        ArrayList<ParseObject> intencoesSemIntercessores = new ArrayList<>();
                        ArrayList<ParseObject> intencoesComIntercessores = new ArrayList<>();

                        // Separa as intencoes com e sem Intercessores
                        for (ParseObject intencao : objects ) {
                            List<ParseUser> intecessores = intencao.getList(kINTENCAO_INTERCESSORES);
                            if (intecessores == null || intecessores.isEmpty()) {
                                intencoesSemIntercessores.add(intencao);
                            } else {
                                if (!intecessores.isEmpty()) intencoesComIntercessores.add(intencao);
                            }
                        }

                        // When any candidate has no intercessor, only that group is returned,
                        // still in the server's order.
                        if (!intencoesSemIntercessores.isEmpty()) {

                            // Retorna para option um objeto de intenção sem intercessor.
                            if (objetosRetornados != null) objetosRetornados.completion(intencoesSemIntercessores, null, context);
                        } else {
                            // Otherwise the with-intercessor group is reordered with
                            // ComparaParseObject before it is returned.
                            if (!intencoesComIntercessores.isEmpty()) {

                                // ordena a lista de intenções com o ComparaParseObject
                                Collections.sort(intencoesComIntercessores, new ComparaParseObject());

                                // Retorna para option um objeto de intenção com intercessores.
                                if (objetosRetornados != null) objetosRetornados.completion(intencoesComIntercessores, null, context);
                            } else {

                                // Retorna a lista de intenções (não deve ocorrer).
                                if (objetosRetornados != null) objetosRetornados.completion(objects, null, context);
                            }
                        }
                    } else {

                        // objects vazio
                        if (objetosRetornados != null) objetosRetornados.completion(null, "Não foi possível obter uma intenção", context);
                   }
                }
            }
        });
        // The returned query has already been started in the background.
        return query;
    }

    /**
     * Parâmetro da Config com a quantidade de dias para consulta das estatísticas
     * @return qtdeDiasParaEstatisticas
     */

    public static int qtdeDiasParaEstatisticas() {
        // Reads the config with 7 as the default, and a stored 0 is also turned into 7.
        int qtdeDias = ParseConfig.getCurrentConfig().getInt("DiasParaEstatisticas", 7);
        if (qtdeDias == 0) {
            return 7;
        } else {
            return qtdeDias;
        }
    }

    /**
     * The result is now minus the configured number of days, with the time of day kept. With the
     * default of 7 it is the same clock time one week earlier. Calendar.add rolls across month and
     * year boundaries.
     */
    private Date diasAtras() {
        int qtdeDiasVoltar = qtdeDiasParaEstatisticas() * -1;

        Calendar c = Calendar.getInstance();
        c.setTime(new Date()); // Now use today date.
        c.add(Calendar.DATE, qtdeDiasVoltar); // Volta x dias
        return c.getTime();
    }

    /**
     * Counts server-side, over the configured window, the intentions in the given state that are
     * neither deleted nor reported. On error it reports 0 together with the error message.
     */
    public void quantidadeIntencoesNoEstado(String estado, IntRetornado intRetornado) {

        // Cria a query com as condições
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Intencao");
        query.whereEqualTo(kINTENCAO_EXCLUIDO, false); // Não retorna intenções excluídas
        query.whereEqualTo(kINTENCAO_ESTADO, estado); // Através do estado passado pelo parâmetro
        query.whereDoesNotExist(kINTENCAO_DENUNCIA); // Não retorna intenções denunciadas
        // Only intentions created on or after the date returned by diasAtras are counted.
        query.whereGreaterThanOrEqualTo("createdAt", diasAtras()); // Últimos X dias
        query.fromNetwork();

        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    if (intRetornado != null) intRetornado.completion(count, null);
                } else {
                    if (intRetornado != null) intRetornado.completion(0, e.getLocalizedMessage());
                }
            }
        });
    }

    /**
     * Same counting scheme as quantidadeIntencoesNoEstado, but it filters on the granted flag
     * instead of the state.
     */
    public void quantidadeIntencoesComGracaRecebida(boolean gracaRecebida, IntRetornado intRetornado) {

        // Cria a query com as condições
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Intencao");
        query.whereEqualTo(kINTENCAO_EXCLUIDO, false); // Não retorna intenções excluídas
        // true counts granted intentions and false counts those not yet granted.
        query.whereEqualTo(kINTENCAO_ATENDIDA, gracaRecebida); // Através do gracaRecebida passado pelo parâmetro
        query.whereDoesNotExist(kINTENCAO_DENUNCIA); // Não retorna intenções denunciadas
        query.whereGreaterThanOrEqualTo("createdAt", diasAtras()); // Últimos X dias
        query.fromNetwork();

        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    if (intRetornado != null) intRetornado.completion(count, null);
                } else {
                    if (intRetornado != null) intRetornado.completion(0, e.getLocalizedMessage());
                }
            }
        });
    }

}
