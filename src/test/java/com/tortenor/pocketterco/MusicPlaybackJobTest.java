package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.ListView;


import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.fragment.MusicasFragment;
import com.tortenor.pocketterco.model.Audio;
import com.tortenor.pocketterco.model.Musica;
import com.tortenor.pocketterco.model.PlaylistHolder;
import com.tortenor.pocketterco.service.MusicService;
import com.tortenor.pocketterco.util.Preferencias;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

/** Job 13: MusicService's session follows the notification's media buttons; a finished song is marked seen. */
@Config(shadows = {SessoesDeMidia.Sessao.class, SessoesDeMidia.Controle.class})
public class MusicPlaybackJobTest extends AppTest {

    @Test
    public void botoesDaNotificacaoEFimDaMusica() throws Exception {
        tocaQualquerAudio();
        Application app = RuntimeEnvironment.getApplication();
        // The starts of the service reach the one the host bound for MainActivity's media browser.
        MusicService servico = servicoDeMusica;
        ActivityController<MainActivity> inicio = abreApp();
        MainActivity main = inicio.get();
        ListView musicas = abreAba(main, 4, MusicasFragment.class).requireView().findViewById(R.id.listViewMusicas);
        espera("músicas", () -> musicas.getCount() >= 4);
        Musica primeira = (Musica) musicas.getItemAtPosition(0);
        Musica segunda = (Musica) musicas.getItemAtPosition(1);
        // Two songs downloaded before: their files in the songs folder, their state as the songs tab keeps it.
        for (Musica baixada : new Musica[] {primeira, segunda}) {
            baixada.getArquivoDeAudio(app).getParentFile().mkdirs();
            try (FileOutputStream saida = new FileOutputStream(baixada.getArquivoDeAudio(app))) {
                saida.write(new byte[] {1, 2, 3});
            }
            baixada.setEstadoDownload(app, "BAIXADO");
        }

        shadowOf(app).clearStartedServices();
        musicas.performItemClick(null, 0, 0);
        iniciaServico(servico);
        MediaControllerCompat controle = MediaControllerCompat.getMediaController(main);
        espera("tocando", () -> estado(controle) == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(primeira.getTitulo(), notificacao().extras.getString(Notification.EXTRA_TITLE));

        toca("Pause", servico);
        espera("pausa", () -> estado(controle) == PlaybackStateCompat.STATE_PAUSED);
        toca("Play", servico);
        espera("toca", () -> estado(controle) == PlaybackStateCompat.STATE_PLAYING);
        toca("Next", servico);
        espera("próxima", () -> segunda.getTitulo().equals(notificacao().extras.getString(Notification.EXTRA_TITLE)));

        assertFalse(segunda.getVisualizado(app));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        espera("vista", () -> segunda.getVisualizado(app));
        assertTrue(estado(controle) == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(primeira.getTitulo(), notificacao().extras.getString(Notification.EXTRA_TITLE));
        inicio.pause().stop().destroy();
    }

    /** Terço mode: only Previous is offered on the last conta; past it the service stops and marks nothing seen. */
    @Test
    public void listaDoTercoParaNoFim() {
        tocaQualquerAudio();
        Application app = RuntimeEnvironment.getApplication();
        MusicService servico = Robolectric.setupService(MusicService.class);
        MediaControllerCompat controle = new MediaControllerCompat(app, servico.getSessionToken());
        String pasta = app.getFilesDir().getPath();
        PlaylistHolder.getInstance().setPlaylist(List.of(
                new Audio("conta1", "Pai Nosso", "", "Terço", "", "", pasta + "/pai-nosso.mp3"),
                new Audio("conta2", "Glória", "", "Terço", "", "", pasta + "/gloria.mp3")));
        Bundle inicio = new Bundle();
        inicio.putInt(MusicService.kPRIMEIRO_AUDIO, 1);
        controle.sendCommand(MusicService.kACTION_ADD_AUDIOS, inicio, null);
        espera("tocando", () -> estado(controle) == PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Glória", notificacao().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Previous", notificacao().actions[0].title.toString());
        assertEquals(2, notificacao().actions.length);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        espera("parado", () -> estado(controle) == PlaybackStateCompat.STATE_STOPPED);
        assertTrue(shadowOf(servico).isStoppedBySelf());
        assertFalse(Preferencias.sharedInstance(app).getVisualizado("conta2"));
    }

    private static int estado(MediaControllerCompat controle) {
        return controle.getPlaybackState() == null ? -1 : controle.getPlaybackState().getState();
    }

    private static Notification notificacao() {
        NotificationManager gerente = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        return shadowOf(gerente).getNotification(9843);
    }

    /** Taps a button of the player's notification; its broadcast reaches MediaButtonReceiver, which starts the service. */
    private static void toca(String botao, MusicService servico) throws Exception {
        for (Notification.Action acao : notificacao().actions) {
            if (botao.equals(acao.title.toString())) {
                acao.actionIntent.send();
                ocioso();
                iniciaServico(servico);
                return;
            }
        }
        throw new AssertionError("sem botão " + botao);
    }

    /** The host's part: a start of MusicService reaches the running (bound) instance. */
    private static void iniciaServico(MusicService servico) {
        Intent inicio = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MusicService.class.getName(), inicio.getComponent().getClassName());
        servico.onStartCommand(inicio, 0, 1);
        ocioso();
    }
}
