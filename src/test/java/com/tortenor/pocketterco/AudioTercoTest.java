package com.tortenor.pocketterco;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.parse.ParseObject;
import com.tortenor.pocketterco.activity.AudioTercoActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.adapter.AudioTercoAdapter;
import com.tortenor.pocketterco.model.ContaDoTerco;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.model.TercoFactory;
import com.tortenor.pocketterco.service.DownloadService;
import com.tortenor.pocketterco.util.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.time.Duration;

/** The audio terço downloads the contas' audio, plays it through MusicService and keeps the position. */
// A screen tall enough for all 21 contas: Robolectric never ends a smooth scroll to a row below
// the fold, and its frames run the clock on until the playing conta's audio ends.
@Config(qualifiers = "h2000dp", shadows = {SessoesDeMidia.Sessao.class, SessoesDeMidia.Controle.class})
public class AudioTercoTest extends AppTest {

    @Test
    public void baixaTocaEGuardaAPosicao() throws Exception {
        tocaQualquerAudio();
        // Process singletons that another test may have left: LocalBroadcastManager would hand its
        // receivers that test's Application, and a download would seem to be running.
        Field instancia = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instancia.setAccessible(true);
        instancia.set(null, null);
        DownloadService.isDownloading = false;
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<MainActivity> inicio = abreApp();
        MainActivity main = inicio.get();
        ListView lista = main.findViewById(R.id.listViewTercos);
        espera("terços", () -> lista.getCount() >= 4);
        tocaNoBotaoDeAudio(lista);
        ActivityController<AudioTercoActivity> controle = Robolectric.buildActivity(AudioTercoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AudioTercoActivity tela = controle.get();
        ListView contas = tela.findViewById(R.id.contas_list_view);
        espera("contas", () -> contas.getCount() == 21 && tela.findViewById(R.id.baixar_container).getVisibility() == View.VISIBLE);

        tela.findViewById(R.id.baixar_audios_btn).performClick();
        MaterialDialog progresso = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(tela.getString(R.string.titulo_baixando), progresso.getTitleView().getText().toString());
        assertEquals(7, baixa(progresso));
        File pasta = Utils.getPastaParaArquivo(app, "oracao");
        assertEquals(7, pasta.list().length);
        // The host's part: the device reads each file's length (Robolectric's retriever knows none).
        for (File arquivo : pasta.listFiles()) {
            ShadowMediaMetadataRetriever.addMetadata(arquivo.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "60000");
        }

        TextView titulo = tela.findViewById(R.id.title);
        espera("tocando", () -> "Sinal da Cruz".equals(titulo.getText().toString()) && tocando(tela));
        tela.findViewById(R.id.play_pause_btn).performClick();
        espera("pausa", () -> !tocando(tela));
        tela.findViewById(R.id.play_pause_btn).performClick();
        espera("volta a tocar", () -> tocando(tela));

        contas.performItemClick(null, 7, 7);
        espera("conta 7", () -> "1º Mistério Gozoso".equals(titulo.getText().toString()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        tela.getOnBackPressedDispatcher().onBackPressed();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(tela.isFinishing());
        controle.pause().stop().destroy();

        // Another day: the contas come first from the local copy, then again from the server.
        Terco terco = tela.getIntent().getParcelableExtra("terco");
        TercoFactory.forcarAtualizacaoDasContasDoTerco(terco.getObjectId(), app);
        tocaNoBotaoDeAudio(lista);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        ActivityController<AudioTercoActivity> outroControle = Robolectric.buildActivity(AudioTercoActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        AudioTercoActivity outra = outroControle.get();
        TextView outroTitulo = outra.findViewById(R.id.title);
        espera("continua", () -> "1º Mistério Gozoso".equals(outroTitulo.getText().toString()) && tocando(outra));
        outra.findViewById(R.id.play_pause_btn).performClick();
        espera("pausa onde parou", () -> !tocando(outra));
        assertFalse(outra.isPlaying());
        long posicao = MediaControllerCompat.getMediaController(outra).getPlaybackState().getPosition();
        assertTrue(posicao >= 12_000);
        assertEquals(posicao, terco.getPosicaoParou(outra));

        outra.findViewById(R.id.baixar_novamente_txt).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        espera("arquivos apagados", () -> outra.findViewById(R.id.baixar_container).getVisibility() == View.VISIBLE);
        assertEquals(0, pasta.list().length);
        outra.findViewById(R.id.baixar_audios_btn).performClick();
        // The app goes to the background during the downloads: they go on to the last file.
        outroControle.pause().stop();
        int[] arquivos = {0};
        espera("downloads no fundo", () -> (arquivos[0] += baixa((MaterialDialog) ShadowDialog.getLatestDialog())) == 7);
        assertEquals(7, pasta.list().length);
        outroControle.restart().resume();
        assertEquals(View.GONE, outra.findViewById(R.id.baixar_container).getVisibility());
        outroControle.pause().stop().destroy();
        inicio.pause().stop().destroy();
    }

    /**
     * The screen leaves out contas without audio, so ordem and row part: the playing conta is
     * found by its row, which the screen compares with the tapped one.
     */
    @Test
    public void contaTocandoPelaLinha() {
        ArrayList<ContaDoTerco> contas = new ArrayList<>();
        for (int ordem = 1; ordem <= 2; ordem++) {
            ContaDoTerco conta = ParseObject.create(ContaDoTerco.class);
            conta.setObjectId("conta" + ordem);
            conta.put("ordem", ordem);
            contas.add(conta);
        }
        AudioTercoAdapter linhas = new AudioTercoAdapter(RuntimeEnvironment.getApplication(), contas, 0);
        linhas.setObjectIdDaMusicaTocando("conta2");
        assertEquals(1, linhas.getPosicaoAtual());
    }

    /** The audio button of Terço Mariano (FREE), as the user taps it in the list. */
    private static void tocaNoBotaoDeAudio(ListView lista) {
        lista.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        lista.layout(0, 0, 1080, 4000);
        lista.getChildAt(0).findViewById(R.id.item_mais_detalhes).performClick();
    }

    /**
     * The host's part: runs each DownloadService the screen starts and destroys it once it has
     * stopped itself (Robolectric does neither), until the screen's dialog closes. Answers how
     * many files it was asked to download.
     */
    private static int baixa(MaterialDialog progresso) {
        List<ServiceController<DownloadService>> rodando = new ArrayList<>();
        int[] arquivos = {0};
        espera("downloads", () -> {
            Intent pedido = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (pedido != null && DownloadService.class.getName().equals(pedido.getComponent().getClassName())) {
                if (pedido.getAction() == null) arquivos[0]++;
                rodando.add(Robolectric.buildService(DownloadService.class, pedido).create().startCommand(0, rodando.size() + 1));
            }
            rodando.removeIf(servico -> shadowOf(servico.get()).isStoppedBySelf() && servico.destroy() != null);
            return !progresso.isShowing() && rodando.isEmpty();
        });
        return arquivos[0];
    }

    private static boolean tocando(AudioTercoActivity tela) {
        ImageButton botao = tela.findViewById(R.id.play_pause_btn);
        return shadowOf(botao.getDrawable()).getCreatedFromResId() == R.drawable.ic_playback_control_pause;
    }
}
