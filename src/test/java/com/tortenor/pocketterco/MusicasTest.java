package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tortenor.pocketterco.activity.DetalhesActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.fragment.MusicasFragment;
import com.tortenor.pocketterco.fragment.TercosFragment;
import com.tortenor.pocketterco.model.Musica;
import com.tortenor.pocketterco.model.PlaylistManager;
import com.tortenor.pocketterco.model.Salmo;
import com.tortenor.pocketterco.service.DownloadService;
import com.tortenor.pocketterco.service.MusicService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The songs tab: download, play and pause, swipes, favourites filter and lyrics. */
@Config(shadows = {SessoesDeMidia.Sessao.class, SessoesDeMidia.Controle.class})
public class MusicasTest extends AppTest {

    private static String texto(View linha, int id) {
        return ((TextView) linha.findViewById(id)).getText().toString();
    }

    /** The list's row at posicao as laid out on a 1080 px wide screen. */
    private static View linha(ListView lista, int posicao) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 4000);
        return lista.getChildAt(posicao - lista.getFirstVisiblePosition());
    }

    /** A horizontal drag over the row at posicao, from x by dx, as a finger does on the list. */
    private static void desliza(ListView lista, int posicao, float x, float dx) {
        View linha = linha(lista, posicao);
        float y = linha.getTop() + linha.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        lista.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        ocioso();
    }

    /** The next Intent started for the service classe (the media browser's bind is one too). */
    private static Intent iniciado(Application app, Class<?> classe) {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (classe.getName().equals(intent.getComponent().getClassName())) return intent;
        }
        return null;
    }

    @Test
    public void baixaTocaDeslizaEMostraALetra() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The Intents started for MusicService reach the one the host bound for MainActivity's
        // media browser, and its MediaPlayer plays any file.
        tocaQualquerAudio();
        MusicService servico = servicoDeMusica;

        ActivityController<MainActivity> tela = abreApp();
        MainActivity main = tela.get();
        MusicasFragment aba = abreAba(main, 4, MusicasFragment.class);
        ListView lista = aba.getView().findViewById(R.id.listViewMusicas);
        espera("músicas", () -> lista.getCount() == 4);
        assertEquals("Salmos Pocket Terço", texto(lista.getAdapter().getView(0, null, lista), R.id.item_header));
        View linhaHino = lista.getAdapter().getView(2, null, lista);
        assertEquals("Outros", texto(linhaHino, R.id.item_header));
        assertEquals("Toque para baixar", texto(linhaHino, R.id.item_subtitulo));
        Musica hino = (Musica) lista.getItemAtPosition(2);
        assertEquals("Hino a Maria", hino.getTitulo());

        // A song the server no longer has (its row points at an objectId the server lacks): the
        // failed lookup resets that song, not the one tapped after it.
        Musica sumida = (Musica) lista.getItemAtPosition(1);
        sumida.put("objectId", "sumida");
        int avisos = ShadowToast.shownToastCount();
        lista.performItemClick(null, 1, 0);
        // Download: baixaMusica, then the DownloadService the fragment starts.
        lista.performItemClick(null, 2, 0);
        espera("busca que falhou", () -> ShadowToast.shownToastCount() > avisos);
        assertEquals("BAIXAR", sumida.getEstadoDownload(app));
        Intent[] baixar = {null};
        espera("DownloadService", () -> (baixar[0] = iniciado(app, DownloadService.class)) != null);
        // The download ends while the app is in the background.
        tela.pause().stop();
        Robolectric.buildService(DownloadService.class, baixar[0]).create().startCommand(0, 1);
        espera("download", () -> "BAIXADO".equals(hino.getEstadoDownload(app)));
        tela.start().resume();
        assertTrue(hino.existeArquivoDeAudio(app));
        assertEquals("Hino a Maria baixado com sucesso!",
                texto(ShadowToast.getLatestToast().getView(), R.id.text_toast));

        // Play, then pause, through MainActivity and MusicService.
        lista.performItemClick(null, 2, 0);
        Intent tocar = iniciado(app, MusicService.class);
        assertEquals(MusicService.kACTION_PLAY_FROM_MANAGER, tocar.getAction());
        servico.onStartCommand(tocar, 0, 1);
        MediaControllerCompat controle = MediaControllerCompat.getMediaController(main);
        espera("tocando", () -> controle.getPlaybackState() != null && controle.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(hino.getObjectId(), PlaylistManager.getInstance().getMusicaAtual().getObjectId());
        lista.performItemClick(null, 2, 0);
        espera("pausa", () -> controle.getPlaybackState().getState() == PlaybackStateCompat.STATE_PAUSED);

        // Swipe right: favourite; the favourites filter shows it alone.
        desliza(lista, 2, 100, 400);
        assertTrue(hino.getFavorito(app));
        menu(main).performIdentifierAction(R.id.action_favoritos, 0);
        assertEquals(2, lista.getCount());
        assertEquals(hino.getObjectId(), ((Musica) lista.getItemAtPosition(0)).getObjectId());
        // A long press on the filter's footer opens nothing.
        linha(lista, 1).performLongClick();
        menu(main).performIdentifierAction(R.id.action_favoritos, 0);
        assertEquals(4, lista.getCount());

        // Swipe far left: the file is deleted.
        desliza(lista, 2, 1000, -700);
        assertFalse(hino.existeArquivoDeAudio(app));
        assertEquals("BAIXAR", hino.getEstadoDownload(app));

        // Lyrics of a song not downloaded: its details button opens them.
        linha(lista, 3).findViewById(R.id.item_mais_detalhes).performClick();
        Intent letra = shadowOf(main).getNextStartedActivity();
        DetalhesActivity detalhes = Robolectric.buildActivity(DetalhesActivity.class, letra).setup().get();
        assertTrue(texto(detalhes.getWindow().getDecorView(), R.id.titulo).startsWith("Canto de Entrada"));
        assertTrue(texto(detalhes.getWindow().getDecorView(), R.id.texto).contains("Reunidos em teu nome"));

        // The tab's view made again while the fragment stays: the songs load again.
        abreAba(main, 0, TercosFragment.class);
        refazVista(main, aba);
        ListView nova = abreAba(main, 4, MusicasFragment.class).getView().findViewById(R.id.listViewMusicas);
        espera("músicas de novo", () -> nova.getCount() == 4);
    }

    /** A psalm saved without a refrain, or without lyrics, still has its detail text. */
    @Test
    public void salmoSemRefraoOuSemLetraAbre() {
        Salmo semRefrao = new Salmo();
        semRefrao.put("letra", "O Senhor é o meu pastor,\nnada me faltará.");
        assertTrue(semRefrao.getTextoParaDetalhes().contains("O Senhor é o meu pastor,<br>nada me faltará."));
        Salmo semLetra = new Salmo();
        semLetra.put("refrao", "Nada me faltará.");
        assertTrue(semLetra.getTextoParaDetalhes().startsWith("<small>"));
    }
}
