/*
 * Tests what the app does without a connection. The first test opens each tab online so its cache
 * fills, then cuts the connection and destroys MainActivity. It opens a fresh one and expects the
 * offline banner, the same content from each cache, and a refused download that starts no
 * DownloadService. The second test gives the active network validated cellular capabilities and
 * reports a lost Wi-Fi network to every registered callback, expecting the banner to stay hidden.
 */
package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.fragment.LiturgiaFragment;
import com.tortenor.pocketterco.fragment.MusicasFragment;
import com.tortenor.pocketterco.fragment.OracoesFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Without a connection the offline banner shows and the tabs show what they cached. */
public class OfflineTest extends AppTest {

    /**
     * Opens tab aba as a fragment of type classe and returns the list with the given id from that
     * fragment's view.
     */
    private static ListView lista(MainActivity main, int aba, Class<? extends androidx.fragment.app.Fragment> classe, int id) {
        return abreAba(main, aba, classe).getView().findViewById(id);
    }

    private static WebView liturgia(MainActivity main) {
        return abreAba(main, 1, LiturgiaFragment.class).getView().findViewById(R.id.webview);
    }

    @Test
    public void semConexaoAFaixaEOsCaches() {
        // Locale.US keeps the digits ASCII whatever the default locale, so the text matches the
        // date in parentheses on the liturgy page.
        String hoje = "(" + new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(new Date()) + ")";

        // Online, each tab loads once and fills its cache.
        ActivityController<MainActivity> online = abreApp();
        MainActivity main = online.get();
        assertEquals(View.GONE, main.findViewById(R.id.textViewOfflineBanner).getVisibility());
        ListView tercos = main.findViewById(R.id.listViewTercos);
        espera("terços", () -> tercos.getCount() > 0);
        WebView paginaOnline = liturgia(main);
        // The page must show today's date online, so the offline check proves the cached copy is
        // today's and not an empty page.
        espera("liturgia", () -> pagina(paginaOnline).contains(hoje));
        ListView oracoesOnline = lista(main, 3, OracoesFragment.class, R.id.listView);
        espera("orações", () -> oracoesOnline.getCount() == 8);
        ListView musicasOnline = lista(main, 4, MusicasFragment.class, R.id.listViewMusicas);
        espera("músicas", () -> musicasOnline.getCount() == 4);

        desconecta();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewOfflineBanner).getVisibility());
        // Destroying the online activity means the offline one cannot reuse its views; whatever it
        // shows must come from the caches.
        online.pause().stop().destroy();

        // Opened again with no connection: the banner, and every tab from its cache.
        MainActivity offline = abreApp().get();
        assertEquals(View.VISIBLE, offline.findViewById(R.id.textViewOfflineBanner).getVisibility());
        ListView tercosOffline = offline.findViewById(R.id.listViewTercos);
        // Compared with the online count rather than a constant, so the cache must hold every
        // rosary that was loaded.
        espera("terços do cache", () -> tercosOffline.getCount() == tercos.getCount());
        WebView pagina = liturgia(offline);
        espera("liturgia do cache", () -> pagina(pagina).contains(hoje));
        OracoesFragment oracoes = abreAba(offline, 3, OracoesFragment.class);
        ListView listaDeOracoes = oracoes.getView().findViewById(R.id.listView);
        espera("orações do cache", () -> listaDeOracoes.getCount() == 8);
        // Pull-to-refresh is turned off while offline.
        assertFalse(oracoes.getView().findViewById(R.id.swipeRefreshLayout).isEnabled());
        ListView musicas = lista(offline, 4, MusicasFragment.class, R.id.listViewMusicas);
        espera("músicas do cache", () -> musicas.getCount() == 4);

        // A song can't be downloaded offline.
        musicas.performItemClick(null, 3, 0);
        assertEquals(offline.getString(R.string.msg_sem_conexao),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text_toast)).getText().toString());
        Intent servico;
        // Drains every recorded service start until the shadow returns null, failing if any of
        // them targets DownloadService.
        while ((servico = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            assertFalse(servico.getComponent().getClassName().endsWith("DownloadService"));
        }
    }

    /** The Wi-Fi goes while validated mobile data stays the active network: no offline banner. */
    @Test
    public void semOWifiComDadosMoveisContinuaOnline() {
        MainActivity main = abreApp().get();
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities movel = ShadowNetworkCapabilities.newInstance();
        shadowOf(movel).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(movel).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(movel).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The active network now reports internet, validated and cellular, as mobile data would.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), movel);
        // A separate Network handle, id 99, for the Wi-Fi that is lost, distinct from the active
        // one.
        Network wifi = ShadowNetwork.newInstance(99);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks()) {
            callback.onLost(wifi);
        }
        ocioso();
        // The banner staying GONE shows that losing a network does not switch the app offline
        // while the active network is still validated.
        assertEquals(View.GONE, main.findViewById(R.id.textViewOfflineBanner).getVisibility());
    }
}
