/*
 * Downloads one audio file per queued intent on the IntentService worker thread, writing it to the
 * path the Audio names and reporting through local broadcasts and a foreground notification.
 * onCreate and onStartCommand put the service in the foreground, and onHandleIntent streams the
 * bytes. sendProgressDownload throttles progress broadcasts and notification updates, and
 * sendDownloadComplete or sendCancelDownload sends the final broadcast and drops the notification.
 * Cancellation comes from a local broadcast that sets a volatile flag, which the copy loop reads.
 * The static fields isDownloading, currentDownloadProgress and currentAudio expose the running
 * download's state to other components and are cleared in onDestroy.
 */
package com.tortenor.pocketterco.service;

import android.app.Activity;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.Audio;
import com.tortenor.pocketterco.model.ContaDoTerco;
import com.tortenor.pocketterco.model.Musica;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadService extends IntentService {

    /**
     * Extra keys shared by the start intent and the broadcasts sent here; senders and receivers
     * must use these same keys.
     */
    public static final String kAUDIO = "audio";
    public static final String kDOWNLOAD = "download";
    public static final String kMUSICA = "musica";
    public static final String kCONTA_DO_TERCO = "contaDoTerco";
    public static final String kRESULT = "result";

    /**
     * Each action name is the class name with a suffix appended directly. kACTION_CANCEL_DOWNLOAD
     * and kACTION_REQUEST_PROGRESS are inputs to the service; the other three are broadcasts it
     * sends.
     */
    public static final String kACTION_DOWNLOAD_ENDED = DownloadService.class.getName() + "download_ended";
    public static final String kACTION_DOWNLOAD_CANCELED = DownloadService.class.getName() + "download_canceled";
    public static final String kACTION_PROGRESS_DOWNLOAD = DownloadService.class.getName() + "progress_download";
    public static final String kACTION_CANCEL_DOWNLOAD = DownloadService.class.getName() + "action_cancel_download";
    public static final String kACTION_REQUEST_PROGRESS = DownloadService.class.getName() + "request_progress";

    /**
     * Static state read from outside. isDownloading is set in onStartCommand and only cleared in
     * onDestroy, so it stays true while any queued intent remains. currentDownloadProgress holds
     * the last Download passed to sendProgressDownload.
     */
    public static boolean isDownloading = false;
    public static Download currentDownloadProgress = null;
    public static Audio currentAudio = null;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    private static final String CHANNEL_ID = "com.tortenor.pocketterco.canal.download";
    /**
     * One ID serves the foreground notification and every progress update, so notify replaces the
     * foreground notification instead of adding a second one, and cancel removes it.
     */
    private static final int FOREGROUND_ID = 9001;
    /**
     * Kept across intents; each download path assigns it before sendDownloadComplete reads it.
     */
    private int result = Activity.RESULT_CANCELED;
    /**
     * Milliseconds between progress milestones in the copy loop, measured from the start of the
     * transfer.
     */
    private static final int UPDATE_INTERVAL = 200;
    /**
     * Written by the receiver on the main thread and read by the worker thread's copy loop;
     * volatile makes the write visible to that loop.
     */
    private volatile boolean cancelar = false;
    /**
     * Guards unregisterReceiver so it does nothing when no receiver is registered.
     */
    private boolean mReceiversRegistered;
    /**
     * Main-thread handler used to post broadcasts and notification updates from the worker thread.
     */
    private Handler mainHandler;
    
    // Throttling para publicações de emissão (150ms); marca último envio
    private long lastProgressUpdate = 0;
    private static final long MIN_PROGRESS_INTERVAL = 150;
    
    // Throttling para atualizações da notificação
    private long lastNotificationUpdate = 0;
    private static final long MIN_NOTIFICATION_UPDATE_INTERVAL = 1000; // 1 segundo
    /**
     * Last percentage shown in the notification. -1 means none yet, which lets the first
     * determinate update pass the 5-point check.
     */
    private int lastReportedProgress = -1;

    public DownloadService() {
        super("DownloadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("DownloadService.Lifecycle", "onCreate() - Serviço sendo criado");
        mainHandler = new Handler(Looper.getMainLooper());
        // Registered here so a cancel broadcast is heard for the whole service life, including
        // while onHandleIntent blocks the worker thread.
        registerReceiver();
        
        // Channels exist only from API 26; IMPORTANCE_LOW keeps the download notification silent.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chan = new NotificationChannel(
                    CHANNEL_ID,
                    "Downloads",
                    NotificationManager.IMPORTANCE_LOW
            );
            chan.setDescription("Progresso de downloads");
            notificationManager.createNotificationChannel(chan);
            Log.d("DownloadService.Lifecycle", "onCreate() - Canal de notificação criado");
        }

        // Configurar a notificação inicial e iniciar o foreground service
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_service_download)
                .setContentTitle(getString(R.string.titulo_baixando))
                .setContentText("Preparando download...")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setProgress(0, 0, true)
                .setAutoCancel(false);
                
        // From API 29, startForeground takes a service type, and DATA_SYNC is passed there; older
        // versions use the two-argument form.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_ID, notificationBuilder.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            Log.d("DownloadService.Lifecycle", "onCreate() - startForeground com DATA_SYNC iniciado");
            Log.d("DownloadService.Notification", "Notificação inicial criada com ID: " + FOREGROUND_ID);
        } else {
            startForeground(FOREGROUND_ID, notificationBuilder.build());
            Log.d("DownloadService.Lifecycle", "onCreate() - startForeground sem tipo iniciado");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("DownloadService.Lifecycle", "onStartCommand() - startId: " + startId);
        
        // Reinicializar a notificação se necessário
        if (notificationBuilder == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_service_download)
                    .setContentTitle(getString(R.string.titulo_baixando))
                    .setContentText("Preparando download...")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setPriority(NotificationCompat.PRIORITY_LOW)
                    .setProgress(0, 0, true);
        }
        
        // Promover o serviço ao primeiro plano
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            startForeground(FOREGROUND_ID, notificationBuilder.build(), android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            Log.d("DownloadService.Lifecycle", "onStartCommand() - startForeground com DATA_SYNC");
        } else {
            startForeground(FOREGROUND_ID, notificationBuilder.build());
            Log.d("DownloadService.Lifecycle", "onStartCommand() - startForeground sem tipo");
        }
        
        isDownloading = true;
        // Each start command promotes the service again before the base class queues the intent
        // for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Log.d("DownloadService.Lifecycle", "onDestroy() - Serviço sendo destruído");
        isDownloading = false;
        currentDownloadProgress = null;
        currentAudio = null;
        // super.onDestroy stops the worker looper; the receiver and notification are removed
        // afterwards.
        super.onDestroy();
        unregisterReceiver();
        removeDownloadNotification();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("DownloadService.Download", "onHandleIntent() - Iniciando processamento do download");
        
        if (intent == null) {
            // Intent nulo: não há o que processar
            Log.e("DownloadService", "Intent nulo, impossível continuar.");
            // With no intent there is nothing to report, so only the foreground state is dropped
            // and no completion broadcast is sent.
            stopForeground(true);
            return;
        }
        
        String action = intent.getAction();

        // Se for um pedido de progresso, apenas emite o último progresso conhecido
        if (action != null && action.equals(kACTION_REQUEST_PROGRESS)) {
            Download progress = DownloadService.currentDownloadProgress;
            if (progress != null) {
                // The reply carries only the Download and Audio, with null Musica and
                // ContaDoTerco. It passes through the same throttles as live updates, so a request
                // within 150 ms of the last broadcast sends nothing.
                sendProgressDownload(progress, currentAudio, null, null);
            }
            return;
        }

        Download download = intent.getParcelableExtra(kDOWNLOAD);
        Audio audio = intent.getParcelableExtra(kAUDIO);
        Musica musica = intent.getParcelableExtra(kMUSICA);
        ContaDoTerco contaDoTerco = intent.getParcelableExtra(kCONTA_DO_TERCO);
        
        // Validação rápida: precisamos de Audio com URL e arquivo de destino
        if (audio == null || download == null || audio.getUrl() == null || audio.getArquivoDeAudio() == null) {
            Log.e("DownloadService", "Dados inválidos recebidos no Intent. Abortando.");
            sendDownloadComplete(Activity.RESULT_CANCELED, download, audio, musica, contaDoTerco);
            return;
        }

        Log.d("DownloadService.Download", "onHandleIntent() - Baixando: " + audio.getTitulo());
        currentAudio = audio;
        String downloadUrl = audio.getUrl();
        File audioFile = new File(audio.getArquivoDeAudio());
        
        // Remove arquivo antigo, se existir
        if(audioFile.exists()) {
            audioFile.delete();
        }

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fresh builder per download shows the download's title. It has no progress bar until
        // the first notification update sets one.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_service_download)
                .setContentTitle(download.getTitulo())
                .setContentText("Baixando arquivo")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW);

        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(downloadUrl);

            URLConnection connection = url.openConnection();

            if (connection != null) {

                // Resetar flag de cancelamento para nova sessão
                cancelar = false;

                connection.connect();

                // getContentLength returns -1 when the length is unknown, which switches progress
                // to the indeterminate value -1 below.
                int contentLength = connection.getContentLength();

                download.setTotalFileSize(contentLength);

                Log.d("DownloadService", "Conectado. Tamanho: " + contentLength);

                input = new BufferedInputStream(connection.getInputStream());
                output = new FileOutputStream(audioFile);

                byte[] data = new byte[32768];

                long total = 0;
                int count;
                long startTime = System.currentTimeMillis();

                // Index of the next time milestone: update n fires once more than n × 200 ms have
                // passed since the start.
                int progress = 1;

                // The read runs before the flag is checked, so after a cancel the last chunk read
                // is dropped and not written.
                while ((count = input.read(data)) != -1 && !cancelar) {
                    total += count;
                    
                    // Atualiza progresso em marcos de tempo contados desde o início (não nas iterações)
                    long currentTime = System.currentTimeMillis();
                    // Only one milestone is consumed per read, so after a stall the updates catch
                    // up one per read. With progress 1, a read at 450 ms fires and makes it 2, and
                    // a read at 460 ms fires again because 460 > 400.
                    if (currentTime - startTime > progress * (long) UPDATE_INTERVAL) {
                        if(contentLength > 0) {
                            // Computed in long before the cast: 1,500,000 of 3,000,000 bytes gives
                            // 150,000,000 / 3,000,000 = 50.
                            int progressPercentage = (int)(total * 100 / contentLength);
                            download.setCurrentFileSize((int)total);
                            download.setProgress(progressPercentage);
                        } else {
                            // Se não souber o tamanho, envie -1 para emitir progresso indeterminado
                            download.setCurrentFileSize((int)total);
                            download.setProgress(-1); // -1 para indicar progresso indeterminado
                        }
                        
                        Log.d("DownloadService.Download", "Progresso: " + download.getProgress() + "%");
                        // Reported before this chunk is written, so currentFileSize already counts
                        // bytes that have been read but not yet written to the file.
                        sendProgressDownload(download, audio, musica, contaDoTerco);
                        
                        progress++;
                    }
                    
                    output.write(data, 0, count);
                }

                // Fecha streams e, se houve cancelamento, apaga arquivo parcial depois de tudo fechado
                if (cancelar) {
                    // On cancel the streams are closed before the partial file is deleted, each
                    // close in its own try so one failure does not skip the rest. The method
                    // returns here, so sendDownloadComplete is not called.
                    try { output.flush(); } catch (Exception ignore) {}
                    try { output.close(); } catch (Exception ignore) {}
                    try { input.close(); } catch (Exception ignore) {}
                    // Agora pode deletar com segurança
                    if (audioFile.exists()) {
                        audioFile.delete();
                    }
                    result = Activity.RESULT_CANCELED;
                    sendCancelDownload(download, audio, musica, contaDoTerco);
                    stopForeground(true);
                    return;
                } else {
                    output.flush();
                    output.close();
                    input.close();
                    result = Activity.RESULT_OK;
                    Log.d("DownloadService.Download", "Download concluído com sucesso");
                }
            } else {
                // A null connection is treated as a failed connection and reported as canceled.
                result = Activity.RESULT_CANCELED;
                Log.d("DownloadService.Download", "Falha ao conectar com a URL");
            }

            Log.d("DownloadService", "Download finalizado. Resultado: " + result);

        } catch (Exception e) {
            Log.e("PocketTerco", "Error: " + e.getMessage());

            e.printStackTrace();

            // Any exception, from a malformed URL to a network or write error, ends as a canceled
            // result with the partial file removed.
            result = Activity.RESULT_CANCELED;
            // Fecha os streams abertos antes de apagar o arquivo parcial
            try { if (output != null) output.close(); } catch (Exception ignore) {}
            try { if (input != null) input.close(); } catch (Exception ignore) {}
            // Remover arquivo parcial em caso de erro
            if (audioFile.exists()) {
                audioFile.delete();
            }
        }

        // Reached after success, connection failure and exception. sendDownloadComplete sends a
        // cancel broadcast instead if the flag was set in the meantime.
        sendDownloadComplete(result, download, audio, musica, contaDoTerco);
    }

    /**
     * Publishes progress under two separate throttles. The local broadcast goes out at most every
     * 150 ms. The notification needs 1 s to have passed and, for a known percentage, a change of
     * at least 5 points, unless the value is 0 or 100 or is the first one. Example: with 40 last
     * shown more than 1 s ago, 43 is skipped and 45 is shown. Every path except cancel stores the
     * Download in currentDownloadProgress.
     */
    private void sendProgressDownload(Download download, Audio audio, Musica musica, ContaDoTerco contaDoTerco) {
        Log.d("DownloadService", "Enviando broadcast progresso: " + download.getProgress() + "%");
        
        // A set flag turns any progress call into a cancel broadcast, so no progress is shown
        // after cancellation.
        if (cancelar) {
            sendCancelDownload(download, audio, musica, contaDoTerco);
            return;
        }
        
        // Throttle broadcasts UI at ~150ms
        long now = System.currentTimeMillis();
        if (now - lastProgressUpdate >= MIN_PROGRESS_INTERVAL) {
            lastProgressUpdate = now;
            // Runs on the main thread; the flag is checked again there because a cancel may arrive
            // between posting and running.
            mainHandler.post(() -> {
                if (!cancelar) {
                    Intent intent = new Intent(kACTION_PROGRESS_DOWNLOAD);
                    intent.putExtra(kDOWNLOAD, download);
                    intent.putExtra(kAUDIO, audio);
                    intent.putExtra(kMUSICA, musica);
                    intent.putExtra(kCONTA_DO_TERCO, contaDoTerco);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            });
        }
        
        // Atualiza a notificação com throttling mais agressivo
        int progress = download.getProgress();
        if (progress >= 0) {
            // Throttle notificações (mínimo 1 segundo entre atualizações)
            if (now - lastNotificationUpdate < MIN_NOTIFICATION_UPDATE_INTERVAL) {
                currentDownloadProgress = download;
                return;
            }
            
            // Só atualiza se o progresso mudou significativamente (5%)
            if (lastReportedProgress != -1 && Math.abs(progress - lastReportedProgress) < 5 && progress != 0 && progress != 100) {
                currentDownloadProgress = download;
                return;
            }
            
            lastNotificationUpdate = now;
            lastReportedProgress = progress;
        } else {
            // Para progresso indeterminado também limita atualizações
            if (now - lastNotificationUpdate < 2000) { // 2 segundos para indeterminado
                currentDownloadProgress = download;
                return;
            }
            lastNotificationUpdate = now;
        }
        
        mainHandler.post(() -> {
            if (!cancelar) {
                if (progress >= 0) {
                    // Determinate updates show the bar out of 100, with the Download's toString as
                    // text.
                    notificationBuilder.setProgress(100, progress, false);
                    notificationBuilder.setContentText(download.toString());
                } else {
                    notificationBuilder.setProgress(0, 0, true);
                    notificationBuilder.setContentText("Baixando...");
                }
                notificationManager.notify(FOREGROUND_ID, notificationBuilder.build());
                Log.d("DownloadService.Notification", "Notificação atualizada: " + progress + "%");
            }
        });
        
        currentDownloadProgress = download;
    }

    /**
     * Tells listeners the item was canceled, with its Audio, Musica and ContaDoTerco but no
     * Download extra, then ends the foreground notification.
     */
    private void sendCancelDownload(Download download, Audio audio, Musica musica, ContaDoTerco contaDoTerco) {
        Log.d("DownloadService", "Cancelamento solicitado");
        
        Intent intent = new Intent(kACTION_DOWNLOAD_CANCELED);
        intent.putExtra(kAUDIO, audio);
        intent.putExtra(kMUSICA, musica);
        intent.putExtra(kCONTA_DO_TERCO, contaDoTerco);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        removeDownloadNotification();
        stopForeground(true);
    }

    /**
     * Sends the final result unless the cancel flag is set, in which case the cancel path replaces
     * it. In both cases the notification is removed.
     */
    private void sendDownloadComplete(int result, Download download, Audio audio, Musica musica, ContaDoTerco contaDoTerco) {
        Log.d("DownloadService", "Download completo. Resultado: " + result);
        
        if(cancelar) {
            sendCancelDownload(download, audio, musica, contaDoTerco);
        } else {
            Intent intent = new Intent(kACTION_DOWNLOAD_ENDED);
            intent.putExtra(kRESULT, result);
            intent.putExtra(kAUDIO, audio);
            intent.putExtra(kMUSICA, musica);
            intent.putExtra(kCONTA_DO_TERCO, contaDoTerco);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            removeDownloadNotification();
            stopForeground(true);
        }
    }

    private void removeDownloadNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(FOREGROUND_ID);
            Log.d("DownloadService", "Notificação de download removida");
        }
    }

    private void registerReceiver() {
        // Unregistering first keeps a second call from registering the receiver twice.
        unregisterReceiver();

        IntentFilter filter = new IntentFilter();
        filter.addAction(kACTION_CANCEL_DOWNLOAD);

        LocalBroadcastManager.getInstance(this).
                registerReceiver(mCommunicationReceiver, filter);

        mReceiversRegistered = true;
    }

    private void unregisterReceiver() {
        if(mReceiversRegistered) {
            LocalBroadcastManager.getInstance(this).
                    unregisterReceiver(mCommunicationReceiver);
            mReceiversRegistered = false;
        }
    }

    private final BroadcastReceiver mCommunicationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Sets the flag for the worker and immediately sends a canceled broadcast with no
            // extras. When the worker later reaches sendCancelDownload it sends another one with
            // the item's extras, so listeners can receive two for one cancel.
            if (intent.getAction().equals(kACTION_CANCEL_DOWNLOAD)) {
                cancelar = true;
                Log.d("DownloadService", "Cancelamento solicitado pelo broadcast");
                // Avisar imediatamente que o download foi cancelado
                Intent uiIntent = new Intent(kACTION_DOWNLOAD_CANCELED);
                LocalBroadcastManager.getInstance(DownloadService.this).sendBroadcast(uiIntent);
            }
        }
    };
}
