package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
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
import com.tortenor.pocketterco.model.PlaylistManager;
import com.tortenor.pocketterco.service.MusicService;
import com.tortenor.pocketterco.util.Preferencias;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** MusicService's session follows the notification's media buttons; a finished song is marked seen. */
@Config(shadows = {SessoesDeMidia.Sessao.class, SessoesDeMidia.Controle.class})
public class MusicPlaybackTest extends AppTest {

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

        // Next pressed while a song is still looked up by its file: the current song is the one found.
        PlaylistManager gerente = PlaylistManager.getInstance();
        Musica[] achada = {null};
        ocioso();
        gerente.findAndSetMusicaByPathAsync(app, segunda.getArquivoDeAudio(app).getAbsolutePath(), musica -> achada[0] = musica);
        long fim = System.currentTimeMillis() + 10_000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < fim) Thread.sleep(10);
        gerente.getProximaMusica(app);
        ocioso();
        assertEquals(segunda.getObjectId(), achada[0].getObjectId());
        assertEquals(segunda.getObjectId(), gerente.getMusicaAtual().getObjectId());
    }

    /** A call takes the audio focus: Play waits for it, and what the call paused plays again when it ends. */
    @Test
    public void chamadaPausaEVoltaATocar() {
        tocaQualquerAudio();
        MusicService servico = Robolectric.setupService(MusicService.class);
        AudioManager audio = servico.getSystemService(AudioManager.class);
        MediaControllerCompat controle = new MediaControllerCompat(servico, servico.getSessionToken());
        // During the call the focus comes delayed: the conta is prepared, and Play does not start it.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        tocaConta(controle);
        espera("preparada", () -> estado(controle) == PlaybackStateCompat.STATE_PAUSED);
        controle.getTransportControls().play();
        ocioso();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, estado(controle));

        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        foco(audio, AudioManager.AUDIOFOCUS_GAIN);
        espera("tocando", () -> estado(controle) == PlaybackStateCompat.STATE_PLAYING);
        foco(audio, AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, estado(controle));
        foco(audio, AudioManager.AUDIOFOCUS_GAIN);
        espera("volta a tocar", () -> estado(controle) == PlaybackStateCompat.STATE_PLAYING);
    }

    /** A playback error and the end of the service release their MediaPlayer; the next conta plays in a new one. */
    @Test
    public void erroEFimDoServicoLiberamOPlayer() {
        tocaQualquerAudio();
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, sombra) -> players.add(player));
        ServiceController<MusicService> controlador = Robolectric.buildService(MusicService.class).create();
        MusicService servico = controlador.get();
        MediaControllerCompat controle = new MediaControllerCompat(servico, servico.getSessionToken());
        tocaConta(controle);
        espera("tocando", () -> estado(controle) == PlaybackStateCompat.STATE_PLAYING);
        // What the player does on an error: it tells its error listener, the service.
        servico.onError(players.get(0), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        tocaConta(controle);
        espera("de novo", () -> estado(controle) == PlaybackStateCompat.STATE_PLAYING);
        assertEquals(2, players.size());
        controlador.destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    /** The terço screen hands the service one conta to play. */
    private static void tocaConta(MediaControllerCompat controle) {
        String pasta = RuntimeEnvironment.getApplication().getFilesDir().getPath();
        PlaylistHolder.getInstance().setPlaylist(List.of(new Audio("conta1", "Pai Nosso", "", "Terço", "", "", pasta + "/pai-nosso.mp3")));
        controle.sendCommand(MusicService.kACTION_ADD_AUDIOS, new Bundle(), null);
        ocioso();
    }

    /** The host's part of a change of audio focus: the listener of the service's last request hears it. */
    private static void foco(AudioManager audio, int mudanca) {
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(mudanca);
        ocioso();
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
