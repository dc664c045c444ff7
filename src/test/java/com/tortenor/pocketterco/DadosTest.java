/*
 * Checks the data layer against the stub server. Each factory answers through an ObjetosRetornados
 * callback, which tamanho and primeiraResposta capture in an AtomicReference while espera runs the
 * main looper. The same lists are then read from the Room cache through the DAOs, and fetched
 * again after desconecta to show they come back without a network. Two tests point the API_URL
 * meta-data at a dead local port or at a local HttpServer that sends no body, to check the
 * fallback to Parse and the error messages. The last test feeds Gson the date and boolean forms a
 * liturgy record can take.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.tortenor.pocketterco.apiDAL.ConfigHtmlFactory;
import com.tortenor.pocketterco.apiDAL.EtiquetaFactory;
import com.tortenor.pocketterco.apiDAL.LiturgiaRepository;
import com.tortenor.pocketterco.apiDAL.MensagemFactory;
import com.tortenor.pocketterco.apiDAL.MusicaFactory;
import com.tortenor.pocketterco.apiDAL.NotificationChannelRepository;
import com.tortenor.pocketterco.apiDAL.ObjetosRetornados;
import com.tortenor.pocketterco.apiDAL.OracaoFactory;
import com.tortenor.pocketterco.apiDAL.ProdutoFactory;
import com.tortenor.pocketterco.apiDAO.model.EntityObject;
import com.tortenor.pocketterco.apiDAO.model.Liturgia;
import com.tortenor.pocketterco.apiDAO.model.Oracao;
import com.tortenor.pocketterco.service.ApiRequestCallback;
import com.tortenor.pocketterco.service.ApiRequestService;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

/** The data layer: the lists in their Room tables, the templates, the API and its fallback, Gson. */
public class DadosTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The first non-empty list a factory delivers (the callback may come twice, off the UI thread). */
    private static int tamanho(Consumer<ObjetosRetornados> fabrica) {
        // Atomic because the callback may arrive off the UI thread. compareAndSet keeps the first
        // non-empty list even when the callback fires twice.
        AtomicReference<List<? extends EntityObject>> lista = new AtomicReference<>();
        fabrica.accept((objetos, erro, contexto) -> {
            // Null or empty deliveries are skipped so they don't end the wait, and espera fails
            // the test after 30 seconds if no list arrives.
            if (objetos != null && !objetos.isEmpty()) lista.compareAndSet(null, objetos);
        });
        espera("lista", () -> lista.get() != null);
        return lista.get().size();
    }

    /** The first answer a factory gives: {objetos, mensagem}. */
    private static Object[] primeiraResposta(Consumer<ObjetosRetornados> fabrica) {
        AtomicReference<Object[]> resposta = new AtomicReference<>();
        // Unlike tamanho, the first answer counts whatever it holds, so a test can see an empty
        // list or an error message with no objects.
        fabrica.accept((objetos, erro, contexto) -> resposta.compareAndSet(null, new Object[]{objetos, erro}));
        espera("resposta", () -> resposta.get() != null);
        return resposta.get();
    }

    /** A Room read, off the main thread as Room requires; empty when the table has nothing. */
    private static <T> List<T> tabela(Callable<Maybe<List<T>>> consulta) throws Exception {
        // The default passed to blockingGet turns a Maybe that completes empty into an empty list
        // instead of null.
        return consulta.call().subscribeOn(Schedulers.io()).blockingGet(Collections.emptyList());
    }

    /** What ApiRequestService answers: {response, query} on success, the exception on failure. */
    private static Object[] pede(String base, String fallback) {
        AtomicReference<Object[]> resposta = new AtomicReference<>();
        // On success, index 1 holds the query that actually answered, which tells whether the base
        // query or the fallback was used.
        ApiRequestService.getInstance().executeRequest(base, fallback, new ApiRequestCallback() {
            @Override
            public void onSuccess(String response, String query) {
                resposta.set(new Object[]{response, query});
            }

            @Override
            public void onFailure(Exception e) {
                // A failure puts the exception alone at index 0, which is what the no-fallback
                // check tests with instanceof.
                resposta.set(new Object[]{e});
            }
        });
        espera("resposta", () -> resposta.get() != null);
        return resposta.get();
    }

    /**
     * Each factory is awaited in turn. The notification channels come back as an RxJava result
     * read with blockingGet, not through a callback.
     */
    private void cadaListaDoApiDal(int oracoes, int musicas, int etiquetas, int mensagens, int produtos, int canais) {
        assertEquals(oracoes, tamanho(r -> OracaoFactory.todosItens(app, r)));
        assertEquals(musicas, tamanho(r -> MusicaFactory.todosItens(app, r)));
        assertEquals(etiquetas, tamanho(r -> EtiquetaFactory.todasAsEtiquetas(app, 0, r)));
        assertEquals(mensagens, tamanho(r -> MensagemFactory.mensagens(app, r)));
        assertEquals(produtos, tamanho(r -> ProdutoFactory.todosOsProdutos(app, r)));
        assertEquals(canais, new NotificationChannelRepository().getNotificationChannels(false, app).blockingGet().size());
    }

    @Test
    public void asListasFicamNasTabelasEVoltamDelas() throws Exception {
        PocketTercoApplication.CacheDatabase banco = PocketTercoApplication.cacheDatabase;
        // These are the seeded server's counts: 8 prayers, 4 songs, 4 etiquetas of scope 0, 2
        // messages, 2 products and 3 channels.
        cadaListaDoApiDal(8, 4, 4, 2, 2, 3);

        List<Oracao> oracoes = tabela(() -> banco.oracaoDAO().findAllForFactory());
        assertEquals(8, oracoes.size());
        assertEquals("*Ave Maria", oracoes.get(0).getNome());
        assertTrue(oracoes.get(0).getTexto().startsWith("Ave Maria, cheia de graça"));
        assertEquals(4, tabela(() -> banco.musicaDAO().findAllForFactory()).size());
        assertEquals(4, tabela(() -> banco.etiquetaDAO().findByScopo(0)).size());
        // Messages are read with the current time, so only those available now are counted.
        assertEquals(2, tabela(() -> banco.mensagemDAO().findAllAvailableForFactory(new Date().getTime())).size());
        assertEquals(2, tabela(() -> banco.produtoDAO().findAllForFactory()).size());
        // The channels reach their table later, so the count is polled. tabela's checked exception
        // is wrapped because a BooleanSupplier cannot throw it.
        espera("canais na tabela", () -> {
            try {
                return tabela(() -> banco.notificationChannelDAO().getAll()).size() == 3;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });

        // Without a connection the same lists come back from the tables.
        desconecta();
        // desconecta calls onLost on every network callback the app registered, and the same
        // counts must come back.
        cadaListaDoApiDal(8, 4, 4, 2, 2, 3);
    }

    @Test
    public void aApiRespondeEOsModelosFicamNasChavesDosLeitores() {
        Object[] resposta = pede(ConfigHtmlFactory.BASE_QUERY, ConfigHtmlFactory.FALLBACK_QUERY);
        // An answer under BASE_QUERY means the API itself replied, with no fallback.
        assertEquals(ConfigHtmlFactory.BASE_QUERY, resposta[1]);

        // One config object is delivered, and its templates are stored in preferences under one
        // key per kind of page.
        assertEquals(1, tamanho(r -> ConfigHtmlFactory.configHtml(app, r)));
        Preferencias preferencias = Preferencias.sharedInstance(app);
        // ContaPageFragment, LiturgiaFragment (liturgy and messages) read these keys.
        assertTrue(preferencias.getStringValue("com.tortenor.PocketTerco.cache.ConfigHtml.terco", "").contains("<body class=\"terco\">"));
        assertTrue(preferencias.getStringValue("com.tortenor.PocketTerco.cache.ConfigHtml.liturgia", "").contains("<body class=\"liturgia\">"));
        assertTrue(preferencias.getStringValue("com.tortenor.PocketTerco.cache.ConfigHtml.oracao", "").contains("<body class=\"oracao\">"));

        // On a later day without a connection, the downloaded templates stay.
        ConfigHtmlFactory.forcarAtualizacaoDoConfigHtml(app);
        desconecta();
        ConfigHtmlFactory.configHtml(app, null);
        assertTrue(preferencias.getStringValue("com.tortenor.PocketTerco.cache.ConfigHtml.terco", "").contains("<body class=\"terco\">"));
    }

    /** A server answer with nothing in it reaches the caller as an empty list. */
    @Test
    public void umaRespostaVaziaChegaComoListaVazia() {
        // No etiqueta has scope 99; no message changed since the stored date (the API allows a
        // day of slack), and none is cached.
        Object[] etiquetas = primeiraResposta(r -> EtiquetaFactory.todasAsEtiquetas(app, 99, r));
        // Nothing found comes back as an empty list, not null, and with a null error.
        assertEquals(Collections.emptyList(), etiquetas[0]);
        assertNull(etiquetas[1]);
        // 2*24*60*60*1000 is 172,800,000 ms, within int range, added to the current time. Even
        // after the API's day of slack, the stored date is still a day ahead.
        Preferencias.sharedInstance(app).setUltimaDataDaAtualizacao("com.tortenor.PocketTerco.cache.Mensagem", new Date(System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000));
        Object[] mensagens = primeiraResposta(r -> MensagemFactory.mensagens(app, r));
        assertEquals(Collections.emptyList(), mensagens[0]);
        assertNull(mensagens[1]);
    }

    /** An empty answer of the API (from a local server that sends no body) is an error, not a crash. */
    @Test
    public void umaRespostaSemCorpoEhUmErro() throws Exception {
        // Port 0 lets the system pick a free port, which is read back with getAddress for the
        // API_URL.
        HttpServer semCorpo = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        semCorpo.createContext("/", troca -> {
            // A length of -1 sends status 200 with no body at all.
            troca.sendResponseHeaders(200, -1);
            troca.close();
        });
        semCorpo.start();
        // Changing this meta-data of the installed package points the app's API requests at the
        // local server for the rest of the test.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.tortenor.pocketterco.API_URL", "http://127.0.0.1:" + semCorpo.getAddress().getPort());

        String falhou = "A conexão com os servidores do Pocket Terço falhou.";
        // Four factories report the same connection message, and the message factory uses its own
        // wording.
        assertEquals(falhou, primeiraResposta(r -> MusicaFactory.todosItens(app, r))[1]);
        assertEquals(falhou, primeiraResposta(r -> OracaoFactory.todosItens(app, r))[1]);
        assertEquals(falhou, primeiraResposta(r -> EtiquetaFactory.todasAsEtiquetas(app, 0, r))[1]);
        assertEquals(falhou, primeiraResposta(r -> ProdutoFactory.todosOsProdutos(app, r))[1]);
        assertEquals("Erro no servidor PocketTerço", primeiraResposta(r -> MensagemFactory.mensagens(app, r))[1]);
        semCorpo.stop(0);
    }

    @Test
    public void semAApiAConsultaVaiAoParse() {
        // Nothing is expected to answer on this local port, so every API request fails and the
        // fallback path is taken.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.tortenor.pocketterco.API_URL", "http://127.0.0.1:9/api");

        String fallback = OracaoFactory.getFallbackQuery(Utils.dataAntiga());
        // Index 1 equal to the fallback shows the answer came from the fallback query.
        assertEquals(fallback, pede(OracaoFactory.getBaseQuery(Utils.dataAntiga()), fallback)[1]);
        // The factory's prayers come from the Parse server, and a query without a fallback fails.
        assertEquals(8, tamanho(r -> OracaoFactory.todosItens(app, r)));
        // Without a fallback the failure reaches onFailure, so index 0 holds the exception.
        assertTrue(pede(LiturgiaRepository.getBaseQuery(new Date()), null)[0] instanceof Exception);
    }

    @Test
    public void oGsonLeDatasEBooleanosDaLiturgia() {
        // data uses Parse's Date object with __type and iso, and updatedAt is a plain ISO string.
        // The booleans arrive as true and false, as 1 and 0, as strings of both, and as null.
        Liturgia[] liturgias = Utils.getGSON().fromJson("["
                + "{\"data\":{\"__type\":\"Date\",\"iso\":\"2024-05-08T00:00:00.000Z\"},\"updatedAt\":\"2024-05-09T10:20:30.400Z\",\"gloria\":true,\"credo\":false},"
                + "{\"gloria\":1,\"credo\":0},"
                + "{\"gloria\":\"true\",\"credo\":\"false\"},"
                + "{\"gloria\":\"1\",\"credo\":\"0\"},"
                + "{\"gloria\":null}]", Liturgia[].class);

        assertEquals("2024-05-08T00:00:00.000Z", Utils.dataToISOString(liturgias[0].data));
        assertEquals("2024-05-09T10:20:30.400Z", Utils.dataToISOString(liturgias[0].updatedAt));
        // Each of the first four records writes true and false in a different form, and all of
        // them must read as TRUE and FALSE.
        for (int i = 0; i < 4; i++) {
            assertEquals("gloria " + i, Boolean.TRUE, liturgias[i].gloria);
            assertEquals("credo " + i, Boolean.FALSE, liturgias[i].credo);
        }
        // A JSON null stays null rather than becoming false, because the fields are Boolean
        // objects.
        assertNull(liturgias[4].gloria);
    }
}
