/*
 * Shows the contas of one terço, makes sure each has its audio file on the device, and plays them
 * in order through the MediaSession that MusicService owns. onStart loads the contas. A background
 * thread splits them into playable audios and a queue of unique URLs to download, then the UI
 * thread connects to the session, which resumes from the saved conta once all audio is present.
 * Downloads run one at a time: DownloadService reports through local broadcasts, and each success
 * pops the queue head and starts the next. Playback callbacks and a throttled timer keep the saved
 * position in the terço.
 */
package com.tortenor.pocketterco.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.ResultReceiver;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.adapter.AudioTercoAdapter;
import com.tortenor.pocketterco.fragment.PlaybackControlsFragment;
import com.tortenor.pocketterco.model.Audio;
import com.tortenor.pocketterco.model.ContaDoTerco;
import com.tortenor.pocketterco.model.PlaylistHolder;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.model.TercoFactory;
import com.tortenor.pocketterco.service.Download;
import com.tortenor.pocketterco.service.DownloadService;
import com.tortenor.pocketterco.service.MusicService;
import com.tortenor.pocketterco.util.PocketToast;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implements PlaybackProgressListener so the controls fragment can call onProgressUpdate, which
 * drives the periodic progress save set up in connectToSession.
 */
public class AudioTercoActivity extends AppCompatActivity implements PlaybackControlsFragment.PlaybackProgressListener {

    /**
     * Local playback states kept in mCurrentState. They are separate from the PlaybackStateCompat
     * codes, and only the three states mapped in the controller callback ever reach this field.
     */
    private static final int STATE_PAUSED = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_STOPPED = 2;

    /**
     * The same list instance is handed to the adapter in onCreate, so it is always cleared and
     * refilled in place, never reassigned. Only contas with a URL and a file name end up here.
     */
    private ArrayList<ContaDoTerco> contasDoTerco = new ArrayList<>();
    /**
     * Playable audios in conta order, holding only contas whose file is on the device. When its
     * size equals contasDoTerco's size, every conta can play, and the screen shows the player
     * instead of the download bar.
     */
    private ArrayList<Audio> listaDeContasComAudiosBaixadosParaTocar = new ArrayList<>();
    /**
     * Download queue with one conta per distinct URL. Its head is the item being downloaded, and
     * it is removed only when DownloadService reports success.
     */
    private ArrayList<ContaDoTerco> listaDeContasUnicasParaBaixar = new ArrayList<>();
    /**
     * URLs queued when the list was built. Its size is the fixed total for the "Baixando X de Y"
     * subtitle, while the queue shrinks.
     */
    private Set<String> urlsUnicasParaBaixar = new HashSet<>();
    /**
     * Bare file names, not paths, as listed from the audio folder and as taken from each finished
     * download. It is matched against getNomeArquivoApartirDaUrl.
     */
    private Set<String> arquivosDeAudioBaixadosNoDispositivo = new HashSet<>();
    /**
     * Cache from file name to absolute path, so contas that share a file reuse one lookup.
     * baixarNovamente clears it after the files are deleted.
     */
    private final Map<String, String> caminhoArquivoPorNome = new HashMap<>();

    private Terco terco;
    private AudioTercoAdapter audioTercoAdapter;
    private ListView listView;
    LinearLayout baixarContainer;
    LinearLayout baixarNovamenteContainer;
    CardView controlsContainer;
    private LinearLayout audioTercoLayout;
    private MaterialDialog pDialog;
    private MaterialDialog downloadDialog;
    private TextView downloadProgressText;
    private ProgressBar downloadProgressBar;
    private TextView downloadSubtitle;
    private PlaybackControlsFragment playbackControlsFragment;
    /**
     * Index of the current conta. At -1 no row has been chosen, so the first tap always starts
     * playback instead of toggling it.
     */
    private int contaDoTercoAtual = -1;
    /**
     * Starts at 0, which is STATE_PAUSED, until the first playback callback or play result
     * arrives.
     */
    private int mCurrentState;
    private MediaControllerCompat mMediaControllerCompat;
    MediaSessionCompat.Token sessionToken;
    /**
     * These flags let unregister calls run more than once, from onStart, onDestroy or
     * connectToSession, without unregistering twice.
     */
    private boolean mDownloadReceiversRegistered;
    private boolean mControllerCallbackRegistered = false;

    // controle de tempo
    private long ultimoSalvamentoTimestamp = 0;

    /**
     * Handles the three DownloadService broadcasts: progress, end and cancel. An end with success
     * is what advances the download queue.
     */
    private BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered in onStart and removed in onDestroy, so the downloads go
            // on while the screen is in the background. The finishing check covers broadcasts that
            // arrive during teardown.
            if (!isFinishing() && !isDestroyed() && intent.getAction() != null) {
                final String TAG = "AudioTercoActivity.DownloadService";
                Log.d(TAG, "Recebido broadcast: " + intent.getAction());

                // Progress updates only repaint the dialog. They never change the queue.
                if (intent.getAction().equals(DownloadService.kACTION_PROGRESS_DOWNLOAD)) {
                    Download download = intent.getParcelableExtra("download");
                    Audio audio = intent.getParcelableExtra("audio");

                    if (downloadSubtitle != null && audio != null) {
                        // The current item number is total minus remaining plus one: with 5 unique
                        // URLs and 3 still queued, the subtitle reads "Baixando 3 de 5". A
                        // finished item is removed only on success, so it is still counted as
                        // remaining while in progress.
                        int totalDownloads = urlsUnicasParaBaixar.size();
                        String subtitle = String.format("Baixando %d de %d: %s",
                            totalDownloads - listaDeContasUnicasParaBaixar.size() + 1,
                            totalDownloads,
                            audio.getTitulo());
                        downloadSubtitle.setText(subtitle);
                    }

                    if (download != null && downloadProgressBar != null && downloadProgressText != null) {
                        // ✅ Mostra progresso real ou indeterminado
                        if (download.getProgress() >= 0) {
                            downloadProgressBar.setIndeterminate(false);
                            downloadProgressBar.setProgress(download.getProgress());
                            downloadProgressText.setText(String.format("%d%%", download.getProgress()));
                        } else {
                            downloadProgressBar.setIndeterminate(true);
                            downloadProgressText.setText("Baixando...");
                        }
                    }

                } else if (intent.getAction().equals(DownloadService.kACTION_DOWNLOAD_ENDED)) {
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        Log.d(TAG, "Download finalizado. Resultado: " + extras.getInt("result"));
                        int result = extras.getInt("result");
                        // On failure the head of the queue is not removed, so pressing the
                        // download button again starts the same conta over.
                        if (result != RESULT_OK) {
                            Log.d(TAG, "Download falhou. Resultado: " + result);
                            if (downloadDialog != null && downloadDialog.isShowing()) {
                                downloadDialog.dismiss();
                            }
                            new MaterialDialog.Builder(AudioTercoActivity.this)
                                    .title(R.string.titulo_erro_download)
                                    .content(R.string.msg_erro_download)
                                    .positiveText(android.R.string.ok)
                                    .show();
                        } else {
                            // On success, the queue is advanced and, if it is now empty, the
                            // playable list is rebuilt.
                            Audio audio = extras.getParcelable("audio");
                            if (audio != null) {
                                Log.d(TAG, "Download finalizado com sucesso. Baixando arquivo: " + audio.getTitulo());
                                runOnUiThread(() -> {
                                    // ✅ Extrai nome do arquivo diretamente
                                    File arquivoBaixado = new File(audio.getArquivoDeAudio());
                                    String nomeArquivoBaixado = arquivoBaixado.getName();

                                    // Atualiza estado
                                    arquivosDeAudioBaixadosNoDispositivo.add(nomeArquivoBaixado);

                                    // Remove da fila de download
                                    if (!listaDeContasUnicasParaBaixar.isEmpty()) {
                                        // Removing index 0 matches the finished download, because
                                        // downloadProximoAudio only ever starts the head and waits
                                        // for this broadcast before starting another.
                                        listaDeContasUnicasParaBaixar.remove(0);
                                    }

                                    boolean filaVazia = listaDeContasUnicasParaBaixar.isEmpty();

                                    // Atualiza lista (notifyDataSetChanged) na thread da UI
                                    runOnUiThread(() -> audioTercoAdapter.notifyDataSetChanged());

                                    // The list is rebuilt from every conta by file name, so contas
                                    // that share a URL each get their own Audio from the one
                                    // download. For example, two contas with the same link give
                                    // one queue item and two playable entries.
                                    if (filaVazia) {
                                        // Última música: monta lista final
                                        ArrayList<Audio> copiaLocal = new ArrayList<>(contasDoTerco.size());
                                        for (ContaDoTerco conta : contasDoTerco) {
                                            String nome = conta.getNomeArquivoApartirDaUrl();
                                            if (nome != null && arquivosDeAudioBaixadosNoDispositivo.contains(nome)) {
                                                String caminho = caminhoArquivoPorNome.get(nome);
                                                // A cache miss falls back to the conta's own file
                                                // and stores the path for the next conta with the
                                                // same name.
                                                if (caminho == null) {
                                                    File arquivo = conta.getArquivoDeAudio(context);
                                                    if (arquivo != null) {
                                                        caminho = arquivo.toString();
                                                        caminhoArquivoPorNome.put(nome, caminho);
                                                    }
                                                }
                                                if (caminho != null) {
                                                    Audio novoAudio = conta.toAudio(context, caminho);
                                                    if (novoAudio != null) {
                                                        copiaLocal.add(novoAudio);
                                                    }
                                                }
                                            }
                                        }

                                        // The list is replaced in place, so code holding a
                                        // reference to it sees the new contents.
                                        listaDeContasComAudiosBaixadosParaTocar.clear();
                                        listaDeContasComAudiosBaixadosParaTocar.addAll(copiaLocal);
                                    }

                                    // atualizaInterface switches from the download bar to the
                                    // player view when the lists match. downloadProximoAudio then
                                    // either starts the next item or, with an empty queue, begins
                                    // playback.
                                    runOnUiThread(() -> {
                                        atualizaInterface();
                                        downloadProximoAudio();
                                    });
                                });
                            }
                        }
                    }

                } else if (intent.getAction().equals(DownloadService.kACTION_DOWNLOAD_CANCELED)) {
                    Log.d(TAG, "Download cancelado pelo usuário");
                    if (downloadDialog != null && downloadDialog.isShowing()) {
                        downloadDialog.dismiss();
                        downloadDialog = null;
                    }
                }
            }
        }
    };

    /**
     * Tracks the session's state and current item, turning them into mCurrentState, saved progress
     * and the highlighted row.
     */
    private MediaControllerCompat.Callback mMediaControllerCompatCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            if (state == null) {
                return;
            }
            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING:
                    mCurrentState = STATE_PLAYING;
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    mCurrentState = STATE_PAUSED;
                    // salvar progresso no pause
                    salvarProgressoAudio(true);
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    // A stop resets the saved progress to conta 0 at position 0, clears the row
                    // highlight and hides the player bar, so the next playback starts from the
                    // beginning.
                    mCurrentState = STATE_STOPPED;
                    if (terco != null) {
                        terco.setProgressoAudioParou(AudioTercoActivity.this, 0, 0L);
                    }
                    resetarEstadoDaLista();
                    escondeBarraPlayer();
                    break;
            }

            // With a null id, atualizaLista only refreshes the playing and paused flags and the
            // scroll. It does not change the current conta.
            atualizaLista(null);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            super.onMetadataChanged(metadata);
            if (metadata == null) {
                return;
            }
            // The media id is the only metadata value acted on. The title, subtitle, album and
            // description below are only logged.
            String objectIdDaMusica = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            String titulo = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE);
            String subtitulo = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE);
            String album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            String fonte = metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION);

            Log.d("AudioTercoActivity", "Metadata alterado: " + titulo + " - " + subtitulo + " - " + album + " - " + objectIdDaMusica);

            // A new item makes atualizaLista move contaDoTercoAtual to the adapter's position for
            // that id and save it.
            atualizaLista(objectIdDaMusica);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_terco);

        // ✅ Verifica se os extras necessários foram passados
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            Log.e("AudioTercoActivity", "Activity foi iniciada sem os extras necessários.");
            PocketToast.showShortFailToast(this, "Erro ao carregar o conteúdo.");
            fechar();
            return;
        }

        // ✅ Terço
        terco = extras.getParcelable("terco");
        if(terco == null) {
            fechar();
            return;
        }

        // ✅ Token da MediaSession
        sessionToken = (MediaSessionCompat.Token) extras.get("token");
        if (sessionToken == null) {
            Log.e("AudioTercoActivity", "Activity foi iniciada sem o sessionToken.");
            PocketToast.showShortFailToast(this, "Erro ao conectar com o player.");
            fechar();
            return;
        }

        audioTercoLayout = (LinearLayout) findViewById(R.id.audio_terco_layout);

        ImageButton fechador = (ImageButton) findViewById(R.id.fechar_btn);
        fechador.setOnClickListener(v -> fechar());

        TextView titulo = (TextView) findViewById(R.id.titulo);
        titulo.setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));
        titulo.setText(terco.getNome());

        baixarContainer = (LinearLayout) findViewById(R.id.baixar_container);
        // The download bar and the player bar start hidden. atualizaInterface reveals the right
        // one once the lists are built.
        escondeBarraParaDownload();

        baixarNovamenteContainer = (LinearLayout) findViewById(R.id.baixar_novamente_container);
        baixarNovamenteContainer.setVisibility(View.GONE);

        TextView baixarNovamenteTxt = (TextView) findViewById(R.id.baixar_novamente_txt);
        // Re-downloading deletes every audio file, so it runs only after the user confirms.
        baixarNovamenteTxt.setOnClickListener(v -> new MaterialDialog.Builder(AudioTercoActivity.this)
                    .title(getString(R.string.titulo_baixar_novamente))
                    .content(getString(R.string.msg_confirmar_baixar_novamente))
                    .positiveText(getString(R.string.action_sim))
                    .positiveColorRes(R.color.COR_POMEGRANATE)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                        baixarNovamente();
                    })
                    .negativeText(R.string.action_nao)
                    .negativeColorRes(R.color.COR_PRETO)
                    .onNegative((dialog, which) -> dialog.dismiss())
                    .show());

        Button baixar_audios_btn = (Button) findViewById(R.id.baixar_audios_btn);
        baixar_audios_btn.setOnClickListener(v -> preparaParaDownloadDosAudios());

        controlsContainer = (CardView) findViewById(R.id.controls_container);
        escondeBarraPlayer();

        listView = (ListView) findViewById(R.id.contas_list_view);
        audioTercoAdapter = new AudioTercoAdapter(this, contasDoTerco, 0);
        listView.setAdapter(audioTercoAdapter);
        // Handles a tap on a row. While audio is missing, a tap starts the download flow instead
        // of playing.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            ContaDoTerco conta = contasDoTerco.get(position);
            if (conta == null) {
                return;
            }
            // Both conditions must hold: a non-empty queue and an incomplete playable list.
            // Otherwise the tap goes on to playback.
            if (!listaDeContasUnicasParaBaixar.isEmpty() && listaDeContasComAudiosBaixadosParaTocar.size() != contasDoTerco.size()) {
                preparaParaDownloadDosAudios();
                return;
            }
            // Tapping the current row toggles play and pause. Any other row restarts the playlist
            // at that index from position 0.
            if (contaDoTercoAtual == position) {
                playPause();
            } else {
                contaDoTercoAtual = position;
                // The row position is used as an index into the playable list. The two line up one
                // to one only when every conta has its audio, since both are built in conta order.
                play(listaDeContasComAudiosBaixadosParaTocar, position, 0L);
            }
            mostraBarraPlayer();
        });

        // Back press asks for confirmation while a download dialog is open or audio is playing,
        // and otherwise leaves at once.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (downloadDialog != null && downloadDialog.isShowing()) {
                    new MaterialDialog.Builder(AudioTercoActivity.this)
                        .title(R.string.titulo_interromper_download)
                        .content(R.string.msg_confirmar_cancelar_download_sair)
                        .positiveText(R.string.action_sim_cancelar)
                        .positiveColor(ContextCompat.getColor(AudioTercoActivity.this, R.color.COR_POMEGRANATE))
                        .onPositive((dialog, which) -> {
                            stopDownload();
                            // The callback disables itself before re-dispatching, so the second
                            // dispatch reaches the default handling, which finishes the activity,
                            // instead of this callback.
                            setEnabled(false);
                            getOnBackPressedDispatcher().onBackPressed();
                        })
                        .negativeText(R.string.action_continuar_download)
                        .negativeColor(ContextCompat.getColor(AudioTercoActivity.this, R.color.COR_PRETO))
                        .show();
                    return;
                }

                if(isPlaying()) {
                    new MaterialDialog.Builder(AudioTercoActivity.this)
                        .title(R.string.action_sair)
                        .content(R.string.msg_confirmar_sair_audio_terco)
                        .positiveText(R.string.action_sair)
                        .positiveColor(ContextCompat.getColor(AudioTercoActivity.this, R.color.COR_POMEGRANATE))
                        .onPositive((dialog, which) -> {
                            setEnabled(false);
                            getOnBackPressedDispatcher().onBackPressed();
                        })
                        .negativeText(R.string.action_ficar_aqui)
                        .negativeColor(ContextCompat.getColor(AudioTercoActivity.this, R.color.COR_PRETO))
                        .show();
                    return;
                }
                // With nothing to confirm, the same disable-and-redispatch pattern leaves at once.
                setEnabled(false);
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        Utils.logFirebaseAnalytics(this, terco.getObjectId(), terco.getNome(), "audio-terço");
    }

    /**
     * Builds the download dialog once and stores its progress bar, text and subtitle views in
     * fields that downloadReceiver and downloadProximoAudio update. The early return keeps a
     * second call from replacing a dialog that is showing.
     */
    private void showDownloadProgressDialog() {
        final String TAG = "AudioTercoActivity.DownloadService";

        if (downloadDialog != null && downloadDialog.isShowing()) {
            return;
        }

        Log.d(TAG, "Mostrando dialogo de progresso");

        downloadDialog = new MaterialDialog.Builder(this)
            .title(R.string.titulo_baixando)
            .customView(R.layout.dialog_download_progress, false)
            .negativeText(R.string.action_cancelar)
            .onNegative((dialog, which) -> {
                stopDownload();
                dialog.dismiss();
            })
            .cancelable(false)
            .canceledOnTouchOutside(false)
            .build();

        View dialogView = downloadDialog.getCustomView();
        // If the custom view is missing, the three view fields keep their earlier values. The
        // receiver null-checks them before use.
        if (dialogView != null) {
            downloadProgressBar = dialogView.findViewById(R.id.download_progress_bar);
            downloadProgressText = dialogView.findViewById(R.id.download_progress_text);
            downloadSubtitle = dialogView.findViewById(R.id.download_subtitle);

            downloadSubtitle.setTypeface(TypefaceHelper.get(this, "bariol_regular.ttf"));
            downloadProgressText.setTypeface(TypefaceHelper.get(this, "bariol_regular.ttf"));
        }

        downloadDialog.show();
    }

    /**
     * Fetches the terço's contas, checks them against the expected count, then classifies them off
     * the main thread and publishes the results on the UI thread before connecting to the player.
     */
    private void obterContasDoTerco(String objectId) {
        Log.d("AudioTercoActivity", "Iniciando obtenção das contas do terço");
        mostraHUD(getString(R.string.msg_preparando_conteudo));
        TercoFactory.contasDoTerco(objectId, this, (contas, errorMessage, context) -> {
            // With no contas, the error dialog appears only for a non-empty message. A null or
            // empty message just hides the HUD and leaves the screen empty.
            if(contas == null || contas.isEmpty()) {
                escondeHUD();
                if(errorMessage != null) {
                    if(!errorMessage.isEmpty() && !isFinishing() && !isDestroyed()) {
                        new MaterialDialog.Builder(this)
                                .title("Oops...")
                                .content(errorMessage)
                                .positiveText("OK")
                                .onPositive((dialog, which) -> fechar())
                                .show();
                    }
                }
                return;
            }

            escondeHUD();

            // A count that differs from getTotalDeContas asks the factory to refresh its contas
            // and closes the screen, so the next opening loads fresh data.
            if (terco.getTotalDeContas() != contas.size()) {
                if (!isFinishing() && !isDestroyed()) {
                    new MaterialDialog.Builder(this).title("Oops...")
                            .content(getString(R.string.msg_contas_divergentes))
                            .positiveText("OK")
                            .onPositive((dialog1, which1) -> {
                                TercoFactory.forcarAtualizacaoDasContasDoTerco(terco.getObjectId(), context);
                                fechar();
                            }).show();
                    return;
                }
            }

            Log.d("AudioTercoActivity", "Contas do terço obtidas: " + contas.size());

            mostraHUD(getString(R.string.msg_verificando_conteudo));

            // Folder listing and file checks run on a plain thread. All fields the adapter reads
            // are written only inside the runOnUiThread block at the end.
            new Thread(() -> {
                // 1. Obter nomes dos arquivos de áudio baixados no dispositivo.
                Log.d("AudioTercoActivity", "Iniciando processamento das contas do terço");
                // All audio files are looked up in the "oracao" folder. If the folder is missing
                // or cannot be listed, the set of downloaded names keeps its previous contents.
                File dir = Utils.getPastaParaArquivo(context, "oracao");
                if (dir.exists() && dir.isDirectory()) {
                    String[] arquivosNaPasta = dir.list();
                    if (arquivosNaPasta != null) {
                        arquivosDeAudioBaixadosNoDispositivo.clear();
                        Collections.addAll(arquivosDeAudioBaixadosNoDispositivo, arquivosNaPasta);
                    }
                }

                Log.d("AudioTercoActivity", "Arquivos de áudio baixados no dispositivo: " + arquivosDeAudioBaixadosNoDispositivo.size());

                // Listas temporárias locais
                ArrayList<ContaDoTerco> contasLocais = new ArrayList<>(); // todas as contas válidas
                ArrayList<ContaDoTerco> contasComAudiosJaBaixados = new ArrayList<>(); // já baixadas
                // These locals shadow the fields of the same names. They are copied into the
                // fields, through this., on the UI thread.
                ArrayList<ContaDoTerco> listaDeContasUnicasParaBaixar = new ArrayList<>(); // precisa download
                Set<String> urlsUnicasParaBaixar = new HashSet<>(); // evitar duplicadas

                // 2. Para cada conta no terço
                for (ParseObject object : contas) {
                    ContaDoTerco conta = (ContaDoTerco) object;

                    String urlArquivo = conta.getLinkArquivo();
                    // Contas without a link or a derivable file name are dropped entirely. They
                    // never appear in the list, and they are not counted when comparing sizes.
                    if (urlArquivo == null || urlArquivo.isEmpty()) continue;

                    String nomeArquivo = conta.getNomeArquivoApartirDaUrl();
                    if (nomeArquivo == null) continue;

                    // ✅ Conta válida, adiciona à lista completa
                    contasLocais.add(conta);

                    // 3. Verifica se já existe no dispositivo
                    if (arquivosDeAudioBaixadosNoDispositivo.contains(nomeArquivo)) {
                        contasComAudiosJaBaixados.add(conta); // ✅ já baixado, pode tocar
                    } else {
                        // 4. Se não existe, vai para lista de download (sem repetir URL)
                        if (urlsUnicasParaBaixar.add(urlArquivo)) {
                            listaDeContasUnicasParaBaixar.add(conta);
                        }
                    }
                }

                // 5. Montar lista final já ordenada conforme 'contasLocais'
                ArrayList<Audio> listaDeContasComAudiosBaixadosParaTocarLocal = new ArrayList<>();
                for (ContaDoTerco conta : contasLocais) {
                    String nomeArquivo = conta.getNomeArquivoApartirDaUrl();

                    if (nomeArquivo != null && arquivosDeAudioBaixadosNoDispositivo.contains(nomeArquivo)) {
                        // On a cache miss the path is taken from the conta and stored only if
                        // toAudio succeeds. A later conta with the same name then takes the else
                        // branch.
                        if (!caminhoArquivoPorNome.containsKey(nomeArquivo)) {
                            File arquivo = conta.getArquivoDeAudio(context);
                            if (arquivo != null) {
                                Audio audio = conta.toAudio(context, arquivo.toString());
                                if (audio != null) {
                                    caminhoArquivoPorNome.put(nomeArquivo, arquivo.toString());
                                    listaDeContasComAudiosBaixadosParaTocarLocal.add(audio);
                                }
                            }
                        } else {
                            String caminho = caminhoArquivoPorNome.get(nomeArquivo);
                            if (caminho != null) {
                                Audio audio = conta.toAudio(context, caminho);
                                if (audio != null) {
                                    listaDeContasComAudiosBaixadosParaTocarLocal.add(audio);
                                }
                            }
                        }
                    }
                }

                Log.d("AudioTercoActivity", "Arquivos de áudio únicos para baixar: " + listaDeContasUnicasParaBaixar.size());

                // 6. Atualiza as listas da classe na UI thread
                runOnUiThread(() -> {
                    // 6.1. Primeiro: contas totais
                    contasDoTerco.clear();
                    // Published in the order shown so that atualizaInterface, called right after,
                    // compares fully updated lists.
                    contasDoTerco.addAll(contasLocais);

                    // 6.2. Depois: contas já baixadas
                    listaDeContasComAudiosBaixadosParaTocar.clear();
                    listaDeContasComAudiosBaixadosParaTocar.addAll(listaDeContasComAudiosBaixadosParaTocarLocal);

                    // 6.3. Depois: contas para baixar
                    this.listaDeContasUnicasParaBaixar.clear();
                    this.listaDeContasUnicasParaBaixar.addAll(listaDeContasUnicasParaBaixar);
                    this.urlsUnicasParaBaixar.clear();
                    this.urlsUnicasParaBaixar.addAll(urlsUnicasParaBaixar);

                    atualizaInterface();
                    escondeHUD();

                    try {
                        // The session is connected only after the lists are published, because
                        // connectToSession starts playback when the playable list covers every
                        // conta.
                        connectToSession(sessionToken);
                    } catch (RemoteException e) {
                        // A RemoteException while connecting closes the screen.
                        e.printStackTrace();
                        fechar();
                    }
                });

            }).start();

        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The receiver is registered on every start, and registerDownloadReceiver removes any
        // earlier registration first.
        registerDownloadReceiver();

        // The contas are loaded only when the list is still empty, so coming back from the
        // background does not rebuild the lists or reconnect.
        if (contasDoTerco.isEmpty()) {
            obterContasDoTerco(terco.getObjectId());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        final String TAG = "AudioTercoActivity.Lifecycle";
        Log.d(TAG, "onResume() chamado - Activity voltando do background");

        // Verifica se há download em andamento e restaura o diálogo
        if (DownloadService.isDownloading) {
            if (downloadDialog == null || !downloadDialog.isShowing()) {
                showDownloadProgressDialog();
                // Solicita progresso atual do serviço
                Intent intent = new Intent(this, DownloadService.class);
                intent.setAction(DownloadService.kACTION_REQUEST_PROGRESS);
                startService(intent);
            }
        } else {
            // If no download is running, any dialog left open is closed, for example one that was
            // showing when the last item finished.
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
                downloadDialog = null;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        final String TAG = "AudioTercoActivity.Lifecycle";
        Log.d(TAG, "onStop() chamado - Activity indo para background");

        // salvar quando a activity sai do foreground tocando
        if (mCurrentState == STATE_PLAYING) {
            salvarProgressoAudio(true);
        }

        // Não mata o download quando a app vai em background
        // Apenas esconde o HUD se estiver mostrando
        escondeHUD();

        // Fecha o dialog de download quando a app vai em background
        // Ele será restaurado quando o usuário voltar para a app
        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }
    }

    @Override
    protected void onDestroy() {
        final String TAG = "AudioTercoActivity.Lifecycle";
        Log.d(TAG, "onDestroy() chamado - isFinishing: " + isFinishing());

        if (mMediaControllerCompat != null && mControllerCallbackRegistered) {
            mMediaControllerCompat.unregisterCallback(mMediaControllerCompatCallback);
            mControllerCallbackRegistered = false;
        }

        if (isFinishing()) {
            stopDownload();

            // If the session was never connected, for example when the screen is closed while the
            // contas are still loading, no controller exists. Playback is then stopped by sending
            // a FORCE_STOP action straight to MusicService.
            if (mMediaControllerCompat != null) {
                try {
                    mMediaControllerCompat.getTransportControls().stop();
                } catch (Exception ignored) {
                }
                Log.d(TAG, "onDestroy() - Activity sendo finalizada, download parado");
            } else {
                Log.w(TAG, "onDestroy() - MediaController nulo. Enviando comando FORCE_STOP direto para o MusicService.");

                Intent intent = new Intent(this, MusicService.class);
                intent.setAction("com.tortenor.pocketterco.action.FORCE_STOP");
                startService(intent);
            }
        } else {
            Log.d(TAG, "onDestroy() - Activity NÃO sendo finalizada, download mantido");
        }

        unregisterDownloadReceiver();
        escondeHUD();
        super.onDestroy();
    }

    /**
     * Starts the download queue only with a connection. On a mobile network it first asks the user
     * to confirm.
     */
    private void preparaParaDownloadDosAudios() {
        final String TAG = "AudioTercoActivity.DownloadService";
        Log.d(TAG, "Preparando para download dos áudios");
        // The connectivity value is compared with Boolean.TRUE, so a null value counts as offline.
        if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
            if (PocketTercoApplication.getConnectivityObserver().isMobile()) {
                new MaterialDialog.Builder(this)
                        .title(getString(R.string.titulo_internet_3G))
                        .content(getString(R.string.msg_confirmar_baixar_via_3G))
                        .positiveText(getString(R.string.action_sim))
                        .positiveColorRes(R.color.COR_NEPHRITIS)
                        .onPositive((dialog, which) -> {
                            dialog.dismiss();
                            downloadProximoAudio();
                        })
                        .negativeText(R.string.action_nao)
                        .negativeColorRes(R.color.COR_PRETO)
                        .onNegative((dialog, which) -> dialog.dismiss())
                        .show();
            } else{
                downloadProximoAudio();
            }
        } else {
            PocketToast.showShortFailToast(this, getString(R.string.msg_sem_conexao));
        }
    }

    /**
     * Deletes every conta's audio file and rebuilds the queue so the whole set downloads again. It
     * resets the saved index and the highlighted row to conta 0 first.
     */
    private void baixarNovamente() {
        final String TAG = "AudioTercoActivity.DownloadService";
        Log.d(TAG, "Usuário solicitou baixar novamente");
        // Playback is paused before the files are deleted.
        if(isPlaying()) {
            mMediaControllerCompat.getTransportControls().pause();
        }

        contaDoTercoAtual = 0;
        terco.setIndiceParou(this, 0);
        audioTercoAdapter.setTocando(mCurrentState == STATE_PLAYING);
        audioTercoAdapter.setPosicaoAtual(contaDoTercoAtual);
        audioTercoAdapter.notifyDataSetChanged();
        // The scroll is posted with a 10 ms delay instead of run at once, after the adapter has
        // been notified.
        listView.postDelayed(() -> listView.smoothScrollToPositionFromTop(contaDoTercoAtual, listView.getHeight() / 2 - 44), 10);

        mostraHUD("Limpando áudios...");

        // 1. Limpar arquivos e listas auxiliares
        new Thread(() -> {
            Log.d("AudioTercoActivity", "Iniciando processo de limpeza e reconstrução das listas");

            // Deletar todos os arquivos do dispositivo
            for (ContaDoTerco conta : contasDoTerco) {
                // Deletion runs on the worker thread, one conta at a time.
                conta.apagaArquivoDeAudio(this);
            }

            // Atualizar lista de arquivos baixados
            arquivosDeAudioBaixadosNoDispositivo.clear();

            Log.d("AudioTercoActivity", "Arquivos apagados do dispositivo, preparando para baixar novamente");
            // 2. Recalcular contas únicas para baixar
            ArrayList<ContaDoTerco> contasUnicasParaBaixar = new ArrayList<>();
            Set<String> urlsUnicas = new HashSet<>();

            for (ContaDoTerco conta : contasDoTerco) {
                // After deletion, every conta whose file is really gone is queued, keeping one
                // conta per link as in obterContasDoTerco.
                if (!conta.existeArquivoDeAudio(this)) {
                    String urlArquivo = conta.getLinkArquivo();
                    if (urlsUnicas.add(urlArquivo)) {
                        contasUnicasParaBaixar.add(conta);
                    }
                }
            }

            // The path cache is cleared, so rebuilding the list after the new downloads looks each
            // path up again.
            caminhoArquivoPorNome.clear();
            Log.d("AudioTercoActivity", "Contas para baixar: " + contasUnicasParaBaixar.size());
            // 3. Atualizar lista e mostrar botão de download
            runOnUiThread(() -> {
                // Clearing the playable list makes its size differ from contasDoTerco's size, so
                // atualizaInterface shows the download bar again.
                listaDeContasComAudiosBaixadosParaTocar.clear();
                listaDeContasUnicasParaBaixar.clear();
                listaDeContasUnicasParaBaixar.addAll(contasUnicasParaBaixar);
                urlsUnicasParaBaixar.clear();
                urlsUnicasParaBaixar.addAll(urlsUnicas);
                atualizaInterface();
                escondeHUD();
            });
        }).start();
    }

    /**
     * Starts downloading the head of the queue without removing it. The receiver removes it on
     * success and calls back here, forming a loop that runs until the queue is empty.
     */
    private void downloadProximoAudio() {
        final String TAG = "AudioTercoActivity.DownloadService";
        Log.d(TAG, "Iniciando download do próximo áudio");
        if (!listaDeContasUnicasParaBaixar.isEmpty()) {
            // The dialog is shown before the subtitle is set, so the subtitle view field is bound
            // on the first item.
            showDownloadProgressDialog();
            ContaDoTerco conta = listaDeContasUnicasParaBaixar.get(0);
            if(conta != null) {
                Audio audio = conta.toAudio(this);
                if(audio != null) {
                    if (downloadSubtitle != null) {
                        int totalDownloads = urlsUnicasParaBaixar.size();
                        String subtitle = String.format("Baixando %d de %d: %s",
                                totalDownloads - listaDeContasUnicasParaBaixar.size() + 1,
                                totalDownloads,
                                audio.getTitulo());
                        downloadSubtitle.setText(subtitle);
                    }
                    startDownload(audio);
                }
            }
        } else {
            // With an empty queue, the dialog and HUD are closed. If every conta is playable,
            // playback resumes at the saved conta and position.
            Log.d(TAG, "Todos os downloads foram concluídos");
            if (downloadDialog != null && downloadDialog.isShowing()) {
                downloadDialog.dismiss();
            }
            escondeHUD();
            if (listaDeContasComAudiosBaixadosParaTocar.size() == contasDoTerco.size()) {
                contaDoTercoAtual = terco.getIndiceParou(this);
                long posicaoParou = terco.getPosicaoParou(this);
                // A saved index outside the list resets to 0 here. For example, index 7 with 5
                // audios plays from conta 0. connectToSession instead clamps a high index to the
                // last conta.
                if (contaDoTercoAtual < 0 || contaDoTercoAtual >= listaDeContasComAudiosBaixadosParaTocar.size()) {
                    contaDoTercoAtual = 0;
                }
                play(listaDeContasComAudiosBaixadosParaTocar, contaDoTercoAtual, posicaoParou);
                mostraBarraPlayer();
            } else {
                atualizaInterface();
            }
        }
    }

    /**
     * Hands one audio to DownloadService through an intent limited to this package. On Android O
     * and later the service is started as a foreground service.
     */
    private void startDownload(Audio audio) {
        final String TAG = "AudioTercoActivity.DownloadService";
        Log.d(TAG, "Iniciando download do áudio: " + audio.getTitulo());

        Intent intent = new Intent(this, DownloadService.class);
        intent.putExtra("download", new Download(audio.getId(), audio.getTitulo()));
        intent.putExtra("audio", audio);
        intent.setPackage(getPackageName());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(this, intent);
        } else {
            startService(intent);
        }
    }

    /**
     * Closes the dialog and asks DownloadService to cancel with a local broadcast. When the
     * service confirms, the receiver's cancel branch finds the dialog already gone.
     */
    private void stopDownload() {
        final String TAG = "AudioTercoActivity.DownloadService";
        Log.d(TAG, "Solicitando cancelamento do download");

        if (downloadDialog != null && downloadDialog.isShowing()) {
            downloadDialog.dismiss();
            downloadDialog = null;
        }

        Intent intent = new Intent();
        intent.setAction(DownloadService.kACTION_CANCEL_DOWNLOAD);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Unregisters first, so repeated onStart calls never leave two registrations of the same
     * receiver.
     */
    private void registerDownloadReceiver() {
        unregisterDownloadReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadService.kACTION_PROGRESS_DOWNLOAD);
        intentFilter.addAction(DownloadService.kACTION_DOWNLOAD_ENDED);
        intentFilter.addAction(DownloadService.kACTION_DOWNLOAD_CANCELED);

        LocalBroadcastManager.getInstance(this).registerReceiver(downloadReceiver, intentFilter);
        mDownloadReceiversRegistered = true;
    }

    private void unregisterDownloadReceiver() {
        if (mDownloadReceiversRegistered) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(downloadReceiver);
            mDownloadReceiversRegistered = false;
        }
    }

    /**
     * The reported position is not used. salvarProgressoAudio reads the position from the
     * controller's playback state instead.
     */
    @Override
    public void onProgressUpdate(long position) {
        // chama com flag false por padrão
        salvarProgressoAudio(false);
    }

    /**
     * Salva o progresso atual se {@code true} for passado;
     * ou a cada 5 segundos, por padrão.
     */
    private void salvarProgressoAudio(boolean forcar) {
        // Nothing is saved before the session is connected. Without forcar, a save happens only
        // when more than 5000 ms have passed since the last save: with the last save at 10000 ms,
        // a call at 14000 is skipped and one at 15001 saves.
        if (mMediaControllerCompat != null) {
            long agora = System.currentTimeMillis();
            if (forcar || agora - ultimoSalvamentoTimestamp > 5000) {
                PlaybackStateCompat estadoAtual = mMediaControllerCompat.getPlaybackState();
                MediaMetadataCompat metadados = mMediaControllerCompat.getMetadata();
                // A forced save also keeps a pause, as the pause callback sees it, but only of the
                // current conta: a re-download moves to conta 0 before its pause arrives.
                boolean pausadoNaContaAtual = forcar && estadoAtual != null && metadados != null
                        && estadoAtual.getState() == PlaybackStateCompat.STATE_PAUSED
                        && contaDoTercoAtual >= 0 && contaDoTercoAtual < contasDoTerco.size()
                        && contasDoTerco.get(contaDoTercoAtual).getObjectId().equals(metadados.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
                // Apart from the forced pause case, only a playing state is saved, so paused or
                // stopped states never overwrite the stored position on the timer path.
                if (estadoAtual != null && (estadoAtual.getState() == PlaybackStateCompat.STATE_PLAYING || pausadoNaContaAtual)) {
                    long posicaoAtual = estadoAtual.getPosition();
                    if (terco != null) {
                        terco.setProgressoAudioParou(this, contaDoTercoAtual, posicaoAtual);
                        // The timestamp advances only when a save actually happens, so skipped
                        // calls do not push the next save further away.
                        ultimoSalvamentoTimestamp = agora;
                    }
                }
            }
        }
    }

    /**
     * Replaces the player's playlist and starts it at index posicao and offset posicaoInicial in
     * milliseconds. The audios go through the PlaylistHolder singleton, and only the index and
     * offset travel in the command bundle.
     */
    public void play(final ArrayList<Audio> audios, final int posicao, final long posicaoInicial){
        Log.d("AudioTercoActivity", "Iniciando reprodução dos áudios");
        Log.d("AudioTercoActivity", "Áudios: " + audios.size());
        Log.d("AudioTercoActivity", "Áudios: " + audios);

        // Any current track is paused before the playlist is swapped.
        if(isPlaying()) {
            mMediaControllerCompat.getTransportControls().pause();
        }

        // armazena as musicas na playlist
        PlaylistHolder.getInstance().setPlaylist(audios);

        // manda comando para a controller do player (MusicService)
        Bundle params = new Bundle();
        params.putInt(MusicService.kPRIMEIRO_AUDIO, posicao);
        params.putLong(MusicService.kPOSICAO_INICIAL, posicaoInicial);
        // A success result marks the screen as playing right away and highlights the row whose
        // objectId the service reports, without waiting for the playback callback.
        mMediaControllerCompat.sendCommand(MusicService.kACTION_ADD_AUDIOS, params, new ResultReceiver(null){
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                super.onReceiveResult(resultCode, resultData);
                if(resultCode == MusicService.kRESULT_CODE_SUCESSO) {
                    mCurrentState = STATE_PLAYING;
                    String objectIdDaMusica = resultData.getString(MusicService.kRESULT_OBJECT_ID_DA_MUSICA);
                    Log.d("AudioTercoActivity", "Iniciando reprodução do áudio: " + objectIdDaMusica);
                    atualizaLista(objectIdDaMusica);
                    mostraBarraPlayer();
                }
            }
        });
    }

    /**
     * Decides using the local mCurrentState, not by asking the controller for its state.
     */
    public void playPause() {
        if(isPlaying()) {
            mMediaControllerCompat.getTransportControls().pause();
        } else {
            mMediaControllerCompat.getTransportControls().play();
        }
    }

    public boolean isPlaying() {
        return (mCurrentState == STATE_PLAYING);
    }

    /**
     * Connects a controller to the session token once, then, if every conta is playable, resumes
     * from the saved conta and position. A call with the token already connected returns at once,
     * so callbacks are never registered twice.
     */
    private void connectToSession( MediaSessionCompat.Token token) throws RemoteException {
        // A controller for a different token has its callback removed before it is replaced.
        if (mMediaControllerCompat != null && mControllerCallbackRegistered && !mMediaControllerCompat.getSessionToken().equals(token)) {
            mMediaControllerCompat.unregisterCallback(mMediaControllerCompatCallback);
            mControllerCallbackRegistered = false;
        }
        if(mMediaControllerCompat != null && mMediaControllerCompat.getSessionToken().equals(token)){
            return;
        }
        mMediaControllerCompat = new MediaControllerCompat(this, token);
        mMediaControllerCompat.registerCallback(mMediaControllerCompatCallback);
        mControllerCallbackRegistered = true;

        // The controller is also set as this activity's media controller.
        MediaControllerCompat.setMediaController(this, mMediaControllerCompat);

        // The controls fragment is optional. Without it the screen connects but neither sets up
        // the controls nor resumes playback.
        playbackControlsFragment = (PlaybackControlsFragment)
            getSupportFragmentManager().findFragmentById(R.id.fragment_playback_controls);

        if (playbackControlsFragment != null) {
            View fragmentView = playbackControlsFragment.getView();
            if(fragmentView != null){
                fragmentView.setBackgroundColor(ContextCompat.getColor(this, R.color.DEFAULT_BARCOLOR));
            }

            playbackControlsFragment.hideCloseButton();
            playbackControlsFragment.onConnected();

            // setar o listener para salvar progresso periodicamente
            playbackControlsFragment.setProgressListener(this);

            if(listaDeContasComAudiosBaixadosParaTocar.size() == contasDoTerco.size()) {
                contaDoTercoAtual = terco.getIndiceParou(this);
                long posicaoParou = terco.getPosicaoParou(this);
                // A saved index past the end is clamped to the last conta and stored again. For
                // example, index 10 with 8 audios becomes 7.
                if (contaDoTercoAtual > listaDeContasComAudiosBaixadosParaTocar.size() - 1) {
                    contaDoTercoAtual = listaDeContasComAudiosBaixadosParaTocar.size() - 1;

                    // Atualiza progresso parado
                    terco.setIndiceParou(this, contaDoTercoAtual);
                }
                play(listaDeContasComAudiosBaixadosParaTocar, contaDoTercoAtual, posicaoParou);
            }
        }
        escondeHUD();
    }

    /**
     * Puts the saved index and contaDoTercoAtual back at 0 but sets the adapter position to -1
     * with an empty playing id, so no row is highlighted until playback starts again.
     */
    private void resetarEstadoDaLista() {
        contaDoTercoAtual = 0;
        terco.setIndiceParou(this, contaDoTercoAtual);
        audioTercoAdapter.setPosicaoAtual(-1);
        audioTercoAdapter.setTocando(false);
        audioTercoAdapter.setPausado(false);
        audioTercoAdapter.setObjectIdDaMusicaTocando("");
        audioTercoAdapter.notifyDataSetChanged();
    }

    /**
     * Updates the adapter from the current state and, when given a media id, moves to that conta
     * and saves it. It does nothing at all unless the activity is at least RESUMED, so items that
     * change in the background are not saved here.
     */
    private void atualizaLista(String objectIdDaMusica) {

        if(!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            return;
        }

        if(objectIdDaMusica != null && !objectIdDaMusica.isEmpty()) {
            audioTercoAdapter.setObjectIdDaMusicaTocando(objectIdDaMusica);
            // contaDoTercoAtual is taken from the adapter after it has been given the id, so the
            // activity's index follows the row the adapter matched.
            contaDoTercoAtual = audioTercoAdapter.getPosicaoAtual();
            Log.d("AudioTercoActivity", "Posição atual: " + contaDoTercoAtual);
            // na última conta, salva o índice 0 para recomeçar
            int indiceParaSalvar = contaDoTercoAtual != contasDoTerco.size() - 1 ? contaDoTercoAtual : 0;
            terco.setProgressoAudioParou(this, indiceParaSalvar, 0);
        }

        boolean isTocando = (mCurrentState == STATE_PLAYING);
        boolean isPausado = (mCurrentState == STATE_PAUSED);

        audioTercoAdapter.setTocando(isTocando);
        audioTercoAdapter.setPausado(isPausado);

        audioTercoAdapter.notifyDataSetChanged();
        listView.postDelayed(() -> listView.smoothScrollToPositionFromTop(contaDoTercoAtual, listView.getHeight() / 2 - 44), 10);
    }
    /**
     * Chooses which bars to show from the lists. A pending queue with missing audio shows the
     * download bar. When every conta is playable it shows the re-download link, and the player bar
     * if audio is playing. When neither holds, visibility is left as it was.
     */
    private void atualizaInterface() {
        audioTercoAdapter.notifyDataSetChanged();
        boolean tocandoTodas = (listaDeContasComAudiosBaixadosParaTocar.size() == contasDoTerco.size()); // todas as contas já têm áudio baixado
        boolean devoMostrarBaixar = !listaDeContasUnicasParaBaixar.isEmpty() && !tocandoTodas;
        if (devoMostrarBaixar) {
            mostraBarraParaDownload();
            escondeBarraPlayer();
            baixarNovamenteContainer.setVisibility(View.GONE);
            return;
        }
        if (tocandoTodas) {
            escondeBarraParaDownload();
            baixarNovamenteContainer.setVisibility(View.VISIBLE);
            if(isPlaying()) {
                mostraBarraPlayer();
            }
        }
    }

    private void mostraBarraParaDownload() {
        baixarContainer.setVisibility(View.VISIBLE);
    }
    private void escondeBarraParaDownload() {
        baixarContainer.setVisibility(View.GONE);
    }
    /**
     * The player bar and the re-download link are shown and hidden together.
     */
    private void mostraBarraPlayer() {
        controlsContainer.setVisibility(View.VISIBLE);
        baixarNovamenteContainer.setVisibility(View.VISIBLE);
    }
    private void escondeBarraPlayer() {
        controlsContainer.setVisibility(View.GONE);
        baixarNovamenteContainer.setVisibility(View.GONE);
    }

    /**
     * Hides the progress dialog, then finishes the activity. It is used for every early exit and
     * error exit.
     */
    private void fechar() {
        escondeHUD();
        finish();
    }

    /**
     * A dialog that is already showing only gets its message replaced, so consecutive steps reuse
     * one dialog. Calls made while finishing or destroyed are ignored.
     */
    public void mostraHUD(String mensagem) {
        if (isFinishing() || isDestroyed()) return;
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.setContent(mensagem);
            return;
        }

        pDialog = new MaterialDialog.Builder(this)
                .title(R.string.msg_aguarde)
                .content(mensagem)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();
    }

    /**
     * Calls made while finishing or destroyed are ignored.
     */
    public void escondeHUD() {
        if (isFinishing() || isDestroyed()) return;
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }
}
