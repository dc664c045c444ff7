/*
 * Mirrors a media session on a small control bar and sends the user's taps back to it. onConnected
 * takes the Activity's controller, registers mCallback and pushes the current metadata and state
 * through atualizaMetadados and atualizaEstado; later changes arrive through the same two methods.
 * atualizaEstado also starts or stops the once-a-second atualizaProgresso loop and shows the speed
 * button from the state's extras. onStop drops the callback and the loop but keeps the controller,
 * so onStart can call onConnected again.
 */
package com.tortenor.pocketterco.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.service.MusicService;

import java.text.DecimalFormat;

/**
 * Barra de controles do player. Segue o MediaControllerCompat da Activity (definido com
 * MediaControllerCompat.setMediaController antes de onConnected): título e subtítulo vêm dos
 * metadados, o botão de play/pause do estado do playback. Enquanto toca, avisa o listener da
 * posição a cada segundo. No modo terço, mostra o botão de velocidade.
 */
public class PlaybackControlsFragment extends Fragment {

    /**
     * Recebe a posição atual (em milissegundos) a cada segundo enquanto o áudio toca.
     */
    public interface PlaybackProgressListener {
        void onProgressUpdate(long position);
    }

    /**
     * Used both as the first delay after playback starts and as the gap between later progress
     * reports.
     */
    private static final long kINTERVALO_PROGRESSO = 1000;
    /**
     * The order sets the cycle of the speed button; velocidadeAtual is matched against these exact
     * float values.
     */
    private static final float[] kVELOCIDADES = {0.75f, 1.0f, 1.25f, 1.5f, 2.0f};

    private ImageButton mPlayPause;
    private TextView mTitle;
    private TextView mSubtitle;
    private TextView mSpeed;
    private ImageButton mClose;

    private MediaControllerCompat mMediaController;
    private PlaybackProgressListener progressListener;
    /**
     * Remembers a hideCloseButton call made before the view exists, so onCreateView can apply it.
     */
    private boolean esconderFechar = false;
    /**
     * Changed only from the state extras in terço mode; proximaVelocidade uses it to find the next
     * entry.
     */
    private float velocidadeAtual = 1.0f;

    /**
     * Bound to the main looper, so the progress listener is called on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable atualizaProgresso = new Runnable() {
        @Override
        public void run() {
            if (mMediaController != null && progressListener != null) {
                PlaybackStateCompat state = mMediaController.getPlaybackState();
                if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
                    // A posição informada pela sessão é a do último update; soma o tempo decorrido
                    // desde então, na velocidade atual.
                    long decorrido = SystemClock.elapsedRealtime() - state.getLastPositionUpdateTime();
                    // Example: a position of 30000 ms reported 2000 ms ago at speed 1.5 gives
                    // 30000 + 3000 = 33000 ms.
                    long posicao = state.getPosition() + (long) (decorrido * state.getPlaybackSpeed());
                    progressListener.onProgressUpdate(posicao);
                }
            }
            // Reschedules itself even when nothing was reported, so the loop ends only through
            // removeCallbacks in atualizaEstado or onStop.
            handler.postDelayed(this, kINTERVALO_PROGRESSO);
        }
    };

    /**
     * Registered in onConnected and removed in onStop, so the views follow the session only while
     * the fragment is started.
     */
    private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            atualizaEstado(state);
        }

        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            atualizaMetadados(metadata);
        }
    };

    public PlaybackControlsFragment() {
        // construtor padrão requerido pelo Fragment
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_playback_controls, container, false);

        mPlayPause = rootView.findViewById(R.id.play_pause_btn);
        mPlayPause.setOnClickListener(v -> playPause());

        mTitle = rootView.findViewById(R.id.title);
        mTitle.setTypeface(TypefaceHelper.get(getActivity(), "bariol_bold.ttf"));

        mSubtitle = rootView.findViewById(R.id.artist);
        mSubtitle.setTypeface(TypefaceHelper.get(getActivity(), "bariol_regular.ttf"));

        mSpeed = rootView.findViewById(R.id.speed_button);
        mSpeed.setTypeface(TypefaceHelper.get(getActivity(), "bariol_bold.ttf"));
        mSpeed.setOnClickListener(v -> proximaVelocidade());
        // Stays hidden until a state whose extras mark terço mode arrives.
        mSpeed.setVisibility(View.GONE);

        mClose = rootView.findViewById(R.id.close);
        mClose.setOnClickListener(v -> {
            if (mMediaController != null) {
                mMediaController.getTransportControls().stop();
            }
        });
        mClose.setVisibility(esconderFechar ? View.GONE : View.VISIBLE);

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Volta a seguir o controller se a Activity já estava conectada antes de parar.
        if (mMediaController != null) {
            // Re-registering also reloads metadata and state, which restarts the progress loop if
            // audio is still playing.
            onConnected();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mCallback);
        }
        // The controller reference is kept, so onStart can follow it again without the Activity
        // calling onConnected.
        handler.removeCallbacks(atualizaProgresso);
    }

    public void hideCloseButton() {
        esconderFechar = true;
        if (mClose != null) {
            mClose.setVisibility(View.GONE);
        }
    }

    public void setProgressListener(PlaybackProgressListener listener) {
        progressListener = listener;
    }

    /**
     * Chamado pela Activity depois de conectar à sessão: passa a seguir o controller dela.
     */
    public void onConnected() {
        // Does nothing when detached or when the Activity has no controller set yet.
        if (getActivity() == null) {
            return;
        }
        MediaControllerCompat controller = MediaControllerCompat.getMediaController(getActivity());
        if (controller == null) {
            return;
        }
        // Drops the callback from the previous controller, or from this same one on a repeat call
        // from onStart, so it is not registered twice.
        if (mMediaController != null) {
            mMediaController.unregisterCallback(mCallback);
        }
        mMediaController = controller;
        mMediaController.registerCallback(mCallback);

        // The callback reports only changes, so the current values are drawn here at once.
        atualizaMetadados(mMediaController.getMetadata());
        atualizaEstado(mMediaController.getPlaybackState());
    }

    private void playPause() {
        if (mMediaController == null) {
            return;
        }
        PlaybackStateCompat state = mMediaController.getPlaybackState();
        // Only STATE_PLAYING pauses; paused, stopped, buffering or a null state all send play.
        if (state != null && state.getState() == PlaybackStateCompat.STATE_PLAYING) {
            mMediaController.getTransportControls().pause();
        } else {
            mMediaController.getTransportControls().play();
        }
    }

    /**
     * Passa para a próxima velocidade da lista (voltando à primeira depois da última). O
     * MusicService só aceita a mudança no modo terço.
     */
    private void proximaVelocidade() {
        if (mMediaController == null) {
            return;
        }
        // Fallback when velocidadeAtual matches no entry: the cycle restarts at 0.75.
        float novaVelocidade = kVELOCIDADES[0];
        for (int i = 0; i < kVELOCIDADES.length; i++) {
            if (kVELOCIDADES[i] == velocidadeAtual) {
                // Example: 1.5 is index 3 and gives 2.0; 2.0 is index 4, (4 + 1) % 5 = 0, and
                // gives 0.75.
                novaVelocidade = kVELOCIDADES[(i + 1) % kVELOCIDADES.length];
                break;
            }
        }
        Bundle extras = new Bundle();
        extras.putFloat(MusicService.EXTRA_SPEED, novaVelocidade);
        // velocidadeAtual and the label are not changed here; they follow the next state the
        // service sends.
        mMediaController.getTransportControls().sendCustomAction(MusicService.ACTION_SET_SPEED, extras);
    }

    private void atualizaMetadados(MediaMetadataCompat metadata) {
        // Skips calls made before the view exists or before the session has metadata.
        if (metadata == null || mTitle == null) {
            return;
        }
        mTitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE));
        mSubtitle.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE));
    }

    private void atualizaEstado(PlaybackStateCompat state) {
        if (state == null || mPlayPause == null) {
            return;
        }

        boolean tocando = state.getState() == PlaybackStateCompat.STATE_PLAYING;
        mPlayPause.setImageDrawable(ContextCompat.getDrawable(requireContext(),
                tocando ? R.drawable.ic_playback_control_pause : R.drawable.ic_playback_control_play));

        // Removing first keeps repeated state updates from stacking several progress loops.
        handler.removeCallbacks(atualizaProgresso);
        if (tocando) {
            handler.postDelayed(atualizaProgresso, kINTERVALO_PROGRESSO);
        }

        // A velocidade só pode ser mudada no modo terço; o serviço informa o modo e a velocidade
        // nos extras do estado.
        Bundle extras = state.getExtras();
        // Missing extras or a missing flag count as not terço mode, which hides the button.
        boolean modoTerco = extras != null && extras.getBoolean(MusicService.EXTRA_IS_TERCO_MODE, false);
        if (modoTerco) {
            velocidadeAtual = extras.getFloat(MusicService.EXTRA_SPEED, 1.0f);
            // Example: 1.0 shows "1x" and 0.75 shows "0.75x"; the decimal separator follows the
            // device's default locale.
            mSpeed.setText(new DecimalFormat("0.##").format(velocidadeAtual) + "x");
            mSpeed.setVisibility(View.VISIBLE);
        } else {
            mSpeed.setVisibility(View.GONE);
        }
    }
}
