package com.tortenor.pocketterco.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/**
 * Holds at most one MediaPlayer. Every play or prepare releases the previous one first, so only
 * one sound plays at a time.
 */
public class AudioPlayer {
    private MediaPlayer mMediaPlayer;

    /** Listener para quando a reprodução termina */
    private MediaPlayer.OnCompletionListener onCompletionListener = mp -> stop();

    /**
     * Para a reprodução atual, se houver, e libera o MediaPlayer.
     */
    public void stop() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    /**
     * Toca um recurso raw; em caso de falha o player é parado e liberado.
     */
    public void play(Context c, int resourceId) {
        stop(); // Garante que qualquer player antigo seja parado
        mMediaPlayer = new MediaPlayer();
        try {
            Uri path = Uri.parse("android.resource://" + c.getPackageName() + "/" + resourceId);

            mMediaPlayer.setDataSource(c, path);
            mMediaPlayer.setOnCompletionListener(onCompletionListener);

            mMediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e("AudioPlayer", "Erro ao tocar recurso raw: " + what + ", " + extra);
                stop(); // Para e libera o player em caso de erro
                return true; // Erro tratado
            });

            // Playback starts only after asynchronous preparation finishes, because calling start
            // before that point is not allowed.
            mMediaPlayer.setOnPreparedListener(mp -> mp.start());
            mMediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            stop();
        }
    }

    /**
     * Prepara o player para o arquivo de áudio informado; em caso de falha o player é liberado.
     */
    public void prepara(Context c, File AudioFilePath, MediaPlayer.OnPreparedListener onPreparedListener) {
        stop();
        try {
            mMediaPlayer = new MediaPlayer();

            Uri path = Utils.getUriForFile(c, AudioFilePath);

            mMediaPlayer.setDataSource(c, path);

            mMediaPlayer.setOnCompletionListener(onCompletionListener);
            // Only the caller's listener receives the prepared player, so this method never starts
            // playback itself.
            mMediaPlayer.setOnPreparedListener(onPreparedListener);
            mMediaPlayer.prepareAsync();
        }catch (IOException e){
            Log.e("AudioPlayer", "Falha ao preparar o MediaPlayer", e);

            // Lógica de limpeza: liberamos o mMediaPlayer.
            if (mMediaPlayer != null) {
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Toggles between pause and resume and returns the resulting playing state. Returns false when
     * no player exists, which is the case after completion or failure because both release the
     * player.
     */
    public boolean playPause() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
            else mMediaPlayer.start();
            return mMediaPlayer.isPlaying();
        }
        return false;
    }
}
