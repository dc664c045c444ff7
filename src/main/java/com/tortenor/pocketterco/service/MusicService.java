package com.tortenor.pocketterco.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.app.NotificationCompat.MediaStyle;
import androidx.media.session.MediaButtonReceiver;

import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.Audio;
import com.tortenor.pocketterco.model.Musica;
import com.tortenor.pocketterco.model.PlaylistHolder;
import com.tortenor.pocketterco.model.PlaylistManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MusicService extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, AudioManager.OnAudioFocusChangeListener {

	public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION_TITLE = MusicService.class.getName() + "extra_current_media_description_title";
	public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION_AUTOR = MusicService.class.getName() + "extra_current_media_description_autor";
	public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION_ALBUM = MusicService.class.getName() + "extra_current_media_description_album";
	public static final String EXTRA_CURRENT_MEDIA_DESCRIPTION_TEXTO = MusicService.class.getName() + "extra_current_media_description_texto";

	public static final String ACTION_START_SERVICE = "com.tortenor.pocketterco.action.START_SERVICE";
	public static final String ACTION_FORCE_STOP = "com.tortenor.pocketterco.action.FORCE_STOP";
	public static final String ACTION_SET_SPEED = "com.tortenor.pocketterco.action.SET_SPEED";

	/**
	 * Extra para o Bundle de um estado de playback, indicando se o modo terço (FROM_TERCO_LIST) está ativo.
	 */
	public static final String EXTRA_IS_TERCO_MODE = MusicService.class.getName() + "IS_TERCO_MODE";

	/**
	 * Extra contendo a velocidade de reprodução (float).
	 */
	public static final String EXTRA_SPEED = "com.tortenor.pocketterco.extra.SPEED";


	public static final String kAUDIOS = MusicService.class.getName() + "playList";
	public static final String kPRIMEIRO_AUDIO = MusicService.class.getName() + "primeira_musica";
	public static final String kPOSICAO_INICIAL = MusicService.class.getName() + "posicao_inicial";

	public static final String kACTION_ADD_AUDIOS = MusicService.class.getName() + "action_musicas";
	public static final String kACTION_PLAY_FROM_MANAGER = MusicService.class.getName() + "action_play_from_manager";

	public static final String kRESULT_OBJECT_ID_DA_MUSICA = MusicService.class.getName() + "result_object_id_da_musica";

	public static final int kRESULT_CODE_FALHA = 0;
	public static final int kRESULT_CODE_SUCESSO = 1;

	/**
	 * startForeground and notify share this id, so each update replaces the foreground
	 * notification instead of adding another.
	 */
	private static final int kNOTIFICATION_ID = 9843;
	private static final String kCHANNEL_ID = MusicService.class.getName() + "music_service_channel";

	private enum PlaybackMode {
		NONE,
		FROM_MUSIC_MANAGER,
		FROM_TERCO_LIST,
	}

	private PlaylistManager playlistManager;      // Gerenciador de musicas do app

	private AudioFocusRequest mFocusRequest;
	private boolean mPlayOnFocusGain = false;
	private boolean mHasAudioFocus = false;
	private boolean mStartWhenFocusGained = false;

	private PlaybackMode mPlaybackMode = PlaybackMode.NONE;
	private List<Audio> mInternalPlayList = new ArrayList<>();
	/**
	 * Index into mInternalPlayList, used only in FROM_TERCO_LIST mode.
	 */
	private int mCurrentIndexInInternalPlaylist = 0;

	private MediaPlayer mMediaPlayer;
	private MediaSessionCompat mMediaSessionCompat;

	@Override
	public void onCreate() {
		super.onCreate();

		playlistManager = PlaylistManager.getInstance();

		mWakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PocketTerco::MusicWakelockTag");
		// With reference counting off, one release() frees the lock however many acquire() calls
		// came before, so each release site only needs to check isHeld().
		mWakeLock.setReferenceCounted(false);

		initMediaPlayer();
		initMediaSession();
		createNotificationChannel();
	}

	private void initMediaPlayer() {
		mMediaPlayer = new MediaPlayer();
		// While it plays, the player holds its own partial wake lock. mWakeLock is acquired only
		// in onCompletion, for track changes.
		mMediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		mMediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		mMediaPlayer.setVolume(1.0f, 1.0f);
		mMediaPlayer.setOnPreparedListener(this);
		mMediaPlayer.setOnCompletionListener(this);
		mMediaPlayer.setOnErrorListener(this);
	}

	private void initMediaSession() {
		ComponentName mediaButtonReceiver = new ComponentName(getApplicationContext(), MediaButtonReceiver.class);
		mMediaSessionCompat = new MediaSessionCompat(getApplicationContext(), "PocketTerco", mediaButtonReceiver, null);
		mMediaSessionCompat.setCallback(mMediaSessionCallback);
		mMediaSessionCompat.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);

		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setClass(this, MediaButtonReceiver.class);
		// From API 31 a PendingIntent must state its mutability. The broadcast goes to
		// MediaButtonReceiver, which hands media buttons back to this service's onStartCommand.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_IMMUTABLE);
		mMediaSessionCompat.setMediaButtonReceiver(pendingIntent);

		// The token lets MediaBrowserCompat clients connect to this session.
		setSessionToken(mMediaSessionCompat.getSessionToken());
	}

	private synchronized void setPlaybackSpeed(float speed) {
		if (mMediaPlayer == null) {
			Log.w("AudioPlayer", "setPlaybackSpeed chamado quando MediaPlayer é nulo. Ignorando.");
			return;
		}

		try {
			PlaybackParams params = mMediaPlayer.getPlaybackParams();
			params.setSpeed(speed);
			mMediaPlayer.setPlaybackParams(params);

			// The speed is saved so that onPrepared and setMediaPlaybackState can read it back for
			// later tracks.
			SharedPreferences prefs = getSharedPreferences("player_prefs", MODE_PRIVATE);
			prefs.edit().putFloat("playback_speed", speed).apply();

			// Atualiza o estado na mídia para que a UI reflita a mudança de velocidade
			setMediaPlaybackState(mMediaPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
		} catch (Exception e) {
			// An unsupported speed or a player in an invalid state throws before the save, so the
			// speed is then neither stored nor reported.
			Log.e("AudioPlayer", "Falha ao definir a velocidade de reprodução.", e);
		}
	}

	private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Verifica se o MediaPlayer está nulo antes de usá-lo:
			// há momentos em que esta função é executada quando o mMediaPlayer ainda não foi criado, ou já foi fechado e limpado de memória
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				pause();
			}
		}
	};
	private boolean mNoisyReceiverRegistered = false;

	private void initNoisyReceiver() {
		//handle when the audio is playing and the user
		//disconnects their headphones
		IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			// From API 33 a context-registered receiver can be marked not exported. This one only
			// listens for the system's becoming-noisy broadcast.
			registerReceiver(mNoisyReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mNoisyReceiver, filter);
		}

		// This flag guards every unregisterReceiver call, since unregistering a receiver that is
		// not registered throws IllegalArgumentException.
		mNoisyReceiverRegistered = true;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Sempre que o serviço é iniciado, deve ser colocado em primeiro plano imediatamente.
		Notification notification = buildNotification(false);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// Every start promotes the service to foreground first, even for ACTION_FORCE_STOP,
			// because a service started through startForegroundService must call startForeground
			// promptly or the system stops the app.
			startForeground(kNOTIFICATION_ID,
					notification,
					ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
		} else {
			startForeground(kNOTIFICATION_ID, notification);
		}

		// Apenas se a Intent não for nula, podemos analisar o seu conteúdo.
		if (intent != null && intent.getAction() != null) {
			String action = intent.getAction();

			// The service stops right after startForeground, which removes the notification again.
			if (action.equals(ACTION_FORCE_STOP)) {
				// Pedido de parada forçada: o serviço deve ser parado imediatamente.
				stop();
			} else if (action.equals(kACTION_PLAY_FROM_MANAGER)) {
				// If the service was started by this app's MusicManager, set the playback mode here.
				mPlaybackMode = PlaybackMode.FROM_MUSIC_MANAGER;

				// Manager mode plays whatever playlistManager reports as current. Nothing happens
				// when it returns no Musica or no Audio.
				selectMusicAndPlay();  // loads and plays the background music

			} else {
				// Para todas as outras ações, nós passamos a intent através da função handleIntent(). Essa função irá traduzir a ação em outra ação no mMediaSession, o qual por sua vez envia feedback através do mMediaSessionCallback.
				MediaButtonReceiver.handleIntent(mMediaSessionCompat, intent);
			}
		}


		// START_NOT_STICKY: o sistema não recria o serviço depois que ele for finalizado.
		return START_NOT_STICKY;
	}

	/**
	 * Start offset in milliseconds for the next prepared track. 0 means start at the beginning.
	 */
	private int mPosicaoInicialSeek = 0;

	private final MediaSessionCompat.Callback mMediaSessionCallback = new MediaSessionCompat.Callback() {

		@Override
		public void onCommand(String command, Bundle extras, ResultReceiver cb) {
			super.onCommand(command, extras, cb);

			if (kACTION_ADD_AUDIOS.equals(command)) {
				// The list comes from PlaylistHolder, not from the extras. A null or empty list
				// answers kRESULT_CODE_FALHA and leaves the current mode and playlist unchanged.
				List<Audio> list = PlaylistHolder.getInstance().consumePlaylist();
				if (list == null || list.isEmpty()) {
					if (cb != null) cb.send(kRESULT_CODE_FALHA, null);
					return;
				}

				mPlaybackMode = PlaybackMode.FROM_TERCO_LIST;
				mInternalPlayList.clear();
				mInternalPlayList.addAll(list);
				// kPRIMEIRO_AUDIO is the starting index in the new list. kPOSICAO_INICIAL is a
				// start offset in milliseconds, cast to int and applied once in onPrepared.
				mCurrentIndexInInternalPlaylist = extras.getInt(kPRIMEIRO_AUDIO, 0);
				mPosicaoInicialSeek = (int) extras.getLong(kPOSICAO_INICIAL, 0L);

				playFromInternalList();

				// The id sent back is the one at the starting index, reported before preparation
				// finishes.
				if (cb != null) {
					Bundle result = new Bundle();
					// Acessa a música recém-iniciada na lista interna
					result.putString(kRESULT_OBJECT_ID_DA_MUSICA, mInternalPlayList.get(mCurrentIndexInInternalPlaylist).getId());
					cb.send(kRESULT_CODE_SUCESSO, result);
				}
			}
		}

		@Override
		public void onCustomAction(String action, Bundle extras) {
			super.onCustomAction(action, extras);

			// Verifica se a ação é a de definir a velocidade
			if (ACTION_SET_SPEED.equals(action) && extras != null) {
				// Segurança extra: Só permite alterar velocidade em modo Terco
				if (mPlaybackMode == PlaybackMode.FROM_TERCO_LIST) {
					// Speed changes are accepted only in terço mode. setPlaybackSpeed persists the
					// value, and it is reused for every later track in that mode.
					float speed = extras.getFloat(EXTRA_SPEED, 1.0f);
					setPlaybackSpeed(speed);
				}
			}
		}

		@Override
		public void onPlayFromUri(Uri uri, Bundle extras) {
			super.onPlayFromUri(uri, extras);

			if (uri == null || uri.getPath() == null) {
				// Uri inválido
			} else {
				// Encontra a música para esse arquivo de áudio.
				playlistManager.findAndSetMusicaByPathAsync(MusicService.this, uri.getPath(), musica -> {
					if (musica != null) {
						Audio audio = musica.toAudio(MusicService.this);
						if (audio != null) {
							playFromUri(uri, audio);
						}
					}
				});
			}
		}

		@Override
		public void onPlay() {
			super.onPlay();
			play();
		}

		@Override
		public void onPause() {
			super.onPause();

			// Many time, onPause is called when mMediaPlayer is null or not playing...
			if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
				pause();
			}
			mPlayOnFocusGain = false;
		}

		@Override
		public void onStop() {
			super.onStop();
			stop();
		}

		@Override
		public void onSkipToNext() {
			super.onSkipToNext();
			setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT);
			nextMusic();
		}

		@Override
		public void onSkipToPrevious() {
			super.onSkipToPrevious();
			setMediaPlaybackState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS);
			previousMusic();
		}

		@Override
		public void onSeekTo(long pos) {
			if (mMediaPlayer != null) {
				// Positions are milliseconds cast to int, which holds up to about 24.8 days.
				mMediaPlayer.seekTo((int) pos);
				setMediaPlaybackState(mMediaPlayer.isPlaying() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_PAUSED);
			}
		}
	};

	/**
	 * Define o estado do playback - usada para atualizar a UI e para controlar botões de media.
	 *
	 * @param playbackState PlaybackStateCompat.*
	 */
	private void setMediaPlaybackState(int playbackState) {
		PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
		long actions = 0;

		if (playbackState == PlaybackStateCompat.STATE_PLAYING) {
			actions |= PlaybackStateCompat.ACTION_PAUSE;
		} else {
			actions |= PlaybackStateCompat.ACTION_PLAY;
		}

		// Define os botões de Next/Prev com base no modo atual.
		switch (mPlaybackMode) {
			case FROM_MUSIC_MANAGER: {
				// Manager mode offers both skips whenever more than one downloaded track exists,
				// whatever the current position.
				int qtdMusicasBaixadas = playlistManager.getContagemDeMusicasBaixadas(this);
				// Liga os botões Prev/Next quando há mais de uma música baixada.
				if (qtdMusicasBaixadas > 1) {
					actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
				}
				break;
			}
			case FROM_TERCO_LIST: {
				// Lógica para o modo terço.
				if (mInternalPlayList.size() > 1) {
					if (mCurrentIndexInInternalPlaylist > 0) {
						actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
					}
					if (mCurrentIndexInInternalPlaylist < mInternalPlayList.size() - 1) {
						actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
					}
				}
				break;
			}
			case NONE:
			default:
				// Não faz nada...
				break;
		}

		stateBuilder.setActions(actions);

		Bundle extras = new Bundle();
		boolean isTercoMode = (mPlaybackMode == PlaybackMode.FROM_TERCO_LIST);
		extras.putBoolean(EXTRA_IS_TERCO_MODE, isTercoMode);
		// Adiciona a velocidade sempre para consistência
		float currentSpeed = isTercoMode ? getSharedPreferences("player_prefs", MODE_PRIVATE).getFloat("playback_speed", 1.0f) : 1.0f;
		extras.putFloat(EXTRA_SPEED, currentSpeed);
		stateBuilder.setExtras(extras);

		long currentPosition = -1;
		if (mMediaPlayer != null) {
			try {
				currentPosition = mMediaPlayer.getCurrentPosition();
			} catch (IllegalStateException e) {
				// Mantém -1 se o player estiver em estado inválido.
			}
		}

		stateBuilder.setState(playbackState, currentPosition, currentSpeed, SystemClock.elapsedRealtime());
		mMediaSessionCompat.setPlaybackState(stateBuilder.build());

		// Only PLAYING and PAUSED redraw the notification. BUFFERING, STOPPED and the skipping
		// states leave it as it was.
		if (playbackState == PlaybackStateCompat.STATE_PLAYING || playbackState == PlaybackStateCompat.STATE_PAUSED) {
			updateNotification(playbackState == PlaybackStateCompat.STATE_PLAYING);
		}
	}

	private void selectMusicAndPlay() {
		// Verifica se a música foi selecionada
		Musica musica = playlistManager.getMusicaAtual();

		if (musica != null) {
			// Obtém o arquivo se baixado, e inicia a reprodução
			Audio audio = musica.toAudio(this);
			if (audio != null) {
				Uri uri = Uri.parse(audio.getArquivoDeAudio());   // necessário converter para Uri
				playFromUri(uri, audio);
			}
		}
	}

	/**
	 * Função que recebe um Uri e dispara a reprodução.
	 *
	 * @param uri Uri para arquivo de @Audio.
	 */
	private synchronized void playFromUri(Uri uri, Audio audio) {
		Log.d("AudioPlayer", "MusicService.playFromUri");

		if (mMediaPlayer == null) {
			// Reinicializa o player caso tenha sido descartado
			initMediaPlayer();
		}

		// The focus result is not checked here. onPrepared starts playback only when
		// mHasAudioFocus is true, so a delayed or refused grant leaves the new track prepared but
		// paused, and onPrepared then sets mStartWhenFocusGained so that a later gain starts it.
		successfullyRetrievedAudioFocus();
		mStartWhenFocusGained = false;

		// reset() returns the player to the Idle state, the only state in which setDataSource is
		// accepted, and drops any previous track.
		mMediaPlayer.reset();

		boolean preparandoComSucesso = false;
		try {
			String path = "";
			// Uris with no scheme or the file scheme are treated as local paths. Any other scheme,
			// such as content, goes through the Context overload.
			if ((uri != null) && ((uri.getScheme() == null) || "file".equalsIgnoreCase(uri.getScheme()))) {
				if (uri.getScheme() == null) {
					// Trata Uris que não possuem esquema definido.
					path = uri.getPath();
				} else {
					// Extract the local file path
					File audioFile = new File(uri.getPath());
					path = audioFile.getAbsolutePath();
				}

				// Arquivo local: usa o caminho diretamente.
				mMediaPlayer.setDataSource(path);

				preparandoComSucesso = true;

			} else {
				// Se não for um arquivo local, usamos o setDataSource de contexto.
				mMediaPlayer.setDataSource(this, uri);

				preparandoComSucesso = true;
			}

			if (preparandoComSucesso) {
				// Define os metadados da sessao mediastyle
				initMediaSessionMetadata(audio);

				// The session is activated and set to BUFFERING before prepareAsync. The track
				// then continues in onPrepared or, on failure, in onError.
				mMediaSessionCompat.setActive(true); // must be active before we call prepare() so that we get headphone actions

				setMediaPlaybackState(PlaybackStateCompat.STATE_BUFFERING);

				mMediaPlayer.prepareAsync(); // prepare async to not block main thread
			}

		} catch (IOException ex) {
			Log.w("PocketTerco", "Não foi possível tocar o áudio (arquivo não encontrado ou corrompido?): " + uri.getPath(), ex);

			// An unreadable file skips to the next entry, so one bad file does not end the
			// session. At the end of the list, nextMusic stops the service.
			nextMusic();
		}
	}

	/**
	 * Plays a song from the internal, in-memory playlist.
	 */
	private void playFromInternalList() {
		if (mCurrentIndexInInternalPlaylist >= 0 && mCurrentIndexInInternalPlaylist < mInternalPlayList.size()) {
			Audio audio = mInternalPlayList.get(mCurrentIndexInInternalPlaylist);
			Uri uri = Uri.parse(audio.getArquivoDeAudio());
			playFromUri(uri, audio);
		}
	}

	/**
	 * Populates metadata for the MediaSession.
	 */
	private void initMediaSessionMetadata(Audio audio) {
		MediaMetadataCompat.Builder metadataBuilder = new MediaMetadataCompat.Builder();

		if (audio != null) {
			//Notification artwork
			Resources res = getResources();
			Bitmap largeIcon = BitmapFactory.decodeResource(res, R.drawable.ic_capa_musica);
			metadataBuilder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, largeIcon);

			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, audio.getTitulo().trim());   //titulo
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, audio.getSubtitulo().trim());   //subtitulo
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, audio.getAlbum().trim());   //album
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_DESCRIPTION, audio.getTexto()); //texto
			metadataBuilder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audio.getId()); // ID do áudio

			File file = new File(audio.getArquivoDeAudio());
			long duration = getDuration(file);
			metadataBuilder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);

			mMediaSessionCompat.setMetadata(metadataBuilder.build());

		} else {
			mMediaSessionCompat.setMetadata(null);
		}
	}

	/**
	 * Gets the duration of an audio file.
	 *
	 * @return The duration in milliseconds
	 */
	private long getDuration(File file) {
		long duration = 0;
		// A missing file or unreadable metadata gives 0, so a path that is not a local file
		// reports a duration of 0.
		if (file.exists()) {
			MediaMetadataRetriever mp = new MediaMetadataRetriever();

			try {
				mp.setDataSource(file.getAbsolutePath());
				String durationStr = mp.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				if (durationStr != null) {
					duration = Long.parseLong(durationStr);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				//ensure we always close the MediaMetadataRetriever
				try {
					// release() declares IOException, hence the inner catch.
					mp.release();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return duration;
	}

	/**
	 * Requests audio focus and stores the result in mHasAudioFocus
	 */
	private boolean successfullyRetrievedAudioFocus() {
		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		boolean result = false;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(AudioAttributes.USAGE_MEDIA)
					.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
					.build();

			// Abandon any previous focus request to ensure a clean state
			if (mFocusRequest != null) {
				audioManager.abandonAudioFocusRequest(mFocusRequest);
			}

			mFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(audioAttributes)
					.setOnAudioFocusChangeListener(this)
					.setWillPauseWhenDucked(false) // Let the system handle ducking
					.setAcceptsDelayedFocusGain(true)
					.build();

			int focusResult = audioManager.requestAudioFocus(mFocusRequest);

			if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				mHasAudioFocus = true;
				mStartWhenFocusGained = false;
				result = true;
			} else if (focusResult == AudioManager.AUDIOFOCUS_REQUEST_DELAYED) {
				// The focus request is delayed. The system will notify us with an
				// onAudioFocusChange callback when we gain focus.
				mHasAudioFocus = false;
				mStartWhenFocusGained = true;
				// A delayed grant is not yet focus: callers must not start playback, and
				// mHasAudioFocus stays false until AUDIOFOCUS_GAIN arrives.
				result = false;
			} else { // Focus request failed
				mHasAudioFocus = false;
				mStartWhenFocusGained = false;
				result = false;
			}
		} else {
			// APIs anteriores ao O
			result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
			mHasAudioFocus = result;
			mStartWhenFocusGained = false;
		}
		return result;
	}

	/**
	 * Initiates playback (or resumes it).
	 */
	private synchronized void play() {
		Log.d("AudioPlayer", "MusicService.play");

		if (mMediaPlayer == null) {
			initMediaPlayer();
		}

		if (!successfullyRetrievedAudioFocus()) {
			// Se não tivermos foco de áudio é porque há outro aplicativo usando-o, tocando áudio, e não devemos tocar agora. mStartWhenFocusGained sinaliza para, quando o foco for obtido, a reprodução deve ser iniciada automaticamente.
			mStartWhenFocusGained = true;

			// Refused focus is reported as PAUSED, so controllers offer Play.
			setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
			return; //don't start playback if we didn't get audio focus!
		}

		mMediaSessionCompat.setActive(true);   //reativa a sessao de mídia

		if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
			try {
				mMediaPlayer.start();
				setMediaPlaybackState(PlaybackStateCompat.STATE_PLAYING);
			} catch (IllegalStateException ise) {
				// MediaPlayer em estado inválido: prepara a música novamente.
				Log.w("MusicService", "play: MediaPlayer estava em estado inválido. Preparando a música novamente.");
				// The retry reloads the track reported by playlistManager.getMusicaAtual().
				selectMusicAndPlay();
			}
		}

		// play() registers the noisy receiver and pause() and stop() unregister it, so unplugging
		// headphones only matters while playback is on.
		initNoisyReceiver();
	}

	/**
	 * Pauses playback.
	 */
	private synchronized void pause() {
		Log.d("AudioPlayer", "MusicService.pause");

		if (mMediaPlayer != null) {
			mMediaPlayer.pause();
		}

		setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);

		if (mNoisyReceiverRegistered) {
			unregisterReceiver(mNoisyReceiver);
			mNoisyReceiverRegistered = false;
		}


	}

	private PowerManager.WakeLock mWakeLock;

	/**
	 * Completely stops playback and frees all resources.
	 */
	private synchronized void stop() {
		Log.d("AudioPlayer", "MusicService.stop");

		if (mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d("AudioPlayer", "WakeLock released in stop");
		}

		if (mMediaPlayer != null) {
			if (mMediaPlayer.isPlaying()) {
				mMediaPlayer.stop();
			}
			// reset() keeps the same instance for reuse. Only onError and onDestroy release and
			// drop the player.
			mMediaPlayer.reset();
		}

		hideNotification();

		mMediaSessionCompat.setActive(false);
		initMediaSessionMetadata(null);
		setMediaPlaybackState(PlaybackStateCompat.STATE_STOPPED);

		if (mNoisyReceiverRegistered) {
			unregisterReceiver(mNoisyReceiver);
			mNoisyReceiverRegistered = false;
		}

		// Encerra o serviço.
		stopSelf();
	}

	private void createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = "Controles de música";
			String description = "Reprodução de música do aplicativo";
			// IMPORTANCE_LOW posts the notification without sound.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(kCHANNEL_ID, name, importance);
			channel.setDescription(description);
			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = getSystemService(NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	private Notification buildNotification(boolean isPlaying) {
		// Usaremos a nossa própria implementação do compat aqui.
		NotificationCompat.Builder builder = com.tortenor.pocketterco.service.MediaStyleHelper.from(this, mMediaSessionCompat, kCHANNEL_ID);

		boolean showPrevAction = false;
		boolean showNextAction = false;
		int playPauseActionIndex = 0;
		int prevActionIndex = -1;
		int nextActionIndex = -1;

		// Verifica se (next/prev) devem ser mostrados com base no modo de reprodução.
		if (mPlaybackMode == PlaybackMode.FROM_MUSIC_MANAGER) {
			if (playlistManager.getContagemDeMusicasBaixadas(this) > 1) {
				showPrevAction = true;
				showNextAction = true;
			}
		} else if (mPlaybackMode == PlaybackMode.FROM_TERCO_LIST) {
			if (mInternalPlayList.size() > 1) {
				showPrevAction = mCurrentIndexInInternalPlaylist > 0;
				showNextAction = mCurrentIndexInInternalPlaylist < mInternalPlayList.size() - 1;
			}
		}

		// Adiciona ações na ordem correta para baixo dos índices do MediaStyle.
		int currentActionIndex = 0;
		if (showPrevAction) {
			builder.addAction(new NotificationCompat.Action(
					android.R.drawable.ic_media_previous, "Previous",
					MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
			// With both skips shown, the actions are Previous 0, Play/Pause 1 and Next 2. With
			// only Next, they are Play/Pause 0 and Next 1. The compact-view indices below must
			// point at actions actually added.
			prevActionIndex = currentActionIndex++;
			playPauseActionIndex = currentActionIndex;
		}

		if (isPlaying) {
			builder.addAction(new NotificationCompat.Action(
					android.R.drawable.ic_media_pause, "Pause",
					MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PAUSE)));
		} else {
			builder.addAction(new NotificationCompat.Action(
					android.R.drawable.ic_media_play, "Play",
					MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY)));
		}
		// Play/Pause is always added, so the counter advances unconditionally.
		currentActionIndex++;

		if (showNextAction) {
			builder.addAction(new NotificationCompat.Action(
					android.R.drawable.ic_media_next, "Next",
					MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
			nextActionIndex = currentActionIndex;
		}

		// Constrói o MediaStyle com os índices corretos para a vista compacta.
		if (showPrevAction && showNextAction) {
			// Mostra Prev, Play/Pause, Next
			builder.setStyle(new MediaStyle()
					.setShowActionsInCompactView(prevActionIndex, playPauseActionIndex, nextActionIndex)
					.setMediaSession(mMediaSessionCompat.getSessionToken()));
		} else if (showPrevAction) {
			// Mostra Prev, Play/Pause
			builder.setStyle(new MediaStyle()
					.setShowActionsInCompactView(prevActionIndex, playPauseActionIndex)
					.setMediaSession(mMediaSessionCompat.getSessionToken()));
		} else if (showNextAction) {
			// Mostra Play/Pause, Next
			builder.setStyle(new MediaStyle()
					.setShowActionsInCompactView(playPauseActionIndex, nextActionIndex)
					.setMediaSession(mMediaSessionCompat.getSessionToken()));
		} else {
			// Mostra apenas Play/Pause
			builder.setStyle(new MediaStyle()
					.setShowActionsInCompactView(playPauseActionIndex)
					.setMediaSession(mMediaSessionCompat.getSessionToken()));
		}

		builder.setSmallIcon(R.drawable.ic_service_music);

		return builder.build();
	}

	/**
	 * Função de construção da versão antiga da notificação.
	 */
	private Notification buildNotification_backup(boolean isPlaying) {
		// Usaremos a nossa própria implementação do compat aqui.
		NotificationCompat.Builder builder = com.tortenor.pocketterco.service.MediaStyleHelper.from(this, mMediaSessionCompat, kCHANNEL_ID);

		// Adiciona apenas as ações que devem ser visíveis na próxima ordem:
		int playPauseActionIndex = 0;

		// Play/Pause é sempre a primeira opção
		if (isPlaying) {
			builder.addAction(new NotificationCompat.Action(
					android.R.drawable.ic_media_pause, "Pause",
					MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
		} else {
			builder.addAction(new NotificationCompat.Action(
					android.R.drawable.ic_media_play, "Play",
					MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)));
		}

		// Hora de ligar (ou desligar) os botões de Next e Previous.
		switch (mPlaybackMode) {
			case FROM_MUSIC_MANAGER: {
				int qtdMusicasBaixadas = playlistManager.getContagemDeMusicasBaixadas(this);

				if (qtdMusicasBaixadas > 1) {
					builder.addAction(new NotificationCompat.Action(
							android.R.drawable.ic_media_previous, "Previous",
							MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
					builder.addAction(new NotificationCompat.Action(
							android.R.drawable.ic_media_next, "Next",
							MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
				}
				break;
			}
			case FROM_TERCO_LIST: {
				if (mInternalPlayList.size() > 1) {
					if (mCurrentIndexInInternalPlaylist > 0) {
						builder.addAction(new NotificationCompat.Action(
								android.R.drawable.ic_media_previous, "Previous",
								MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)));
					}
					if (mCurrentIndexInInternalPlaylist < mInternalPlayList.size() - 1) {
						builder.addAction(new NotificationCompat.Action(
								android.R.drawable.ic_media_next, "Next",
								MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)));
					}
				}
				break;
			}
			case NONE:
			default:
				// Nenhum botão de prev/next é exibido para o modo padrão.
				break;
		}

		// Vincula a notificação à sessão de mídia.
		builder.setStyle(new MediaStyle()
				.setShowActionsInCompactView(playPauseActionIndex)
				.setMediaSession(mMediaSessionCompat.getSessionToken()));

		builder.setSmallIcon(com.tortenor.pocketterco.R.drawable.ic_service_music);  // Ícone pequeno da notificação...

		return builder.build();
	}

	private void updateNotification(boolean isPlaying) {
		final Notification notification = buildNotification(isPlaying);
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		mNotificationManager.notify(kNOTIFICATION_ID, notification);
	}

	private void hideNotification() {
		//Remove it from the notification bar
		stopForeground(true);   // true removes the notification
	}

	/**
	 * Transitions to the next song in the list.
	 * Também pula para a próxima, automaticamente, após acabar a música atual.
	 */
	private synchronized void nextMusic() {
		switch (mPlaybackMode) {
			case FROM_MUSIC_MANAGER: {
				// Obtem a próxima música...
				Musica musica = playlistManager.getProximaMusica(this);

				if (musica != null) {
					// Se a proxima música existe, obtem o audio baixado, e executa.
					Audio audio = musica.toAudio(this);
					// A null Audio leaves playback untouched. Only a null Musica ends the service.
					if (audio != null) {
						Uri uri = Uri.parse(audio.getArquivoDeAudio());
						playFromUri(uri, audio);
					}
				} else {
					// Musica == null significa que a música atual já era a última da lista
					stop();
				}
				break;
			}

			case FROM_TERCO_LIST: {
				// The index advances before the bounds check. In a 3-item list, index 2 becomes 3,
				// which equals size(), and stop() runs.
				mCurrentIndexInInternalPlaylist++;
				if (mCurrentIndexInInternalPlaylist < mInternalPlayList.size()) {
					playFromInternalList();
				} else {
					// Já passou do último item dessa playlist
					stop();
				}
				break;
			}

			case NONE:
			default:
				// Não deveria acontecer.
				break;
		}
	}

	/**
	 * Transitions to the previous song in the list.
	 */
	private synchronized void previousMusic() {
		switch (mPlaybackMode) {
			case FROM_MUSIC_MANAGER: {
				// Obtem a música anterior...
				Musica musica = playlistManager.getMusicaAnterior(this);
				if (musica != null) {
					// Se a música anterior existe, obtem o audio baixado, e executa.
					Audio audio = musica.toAudio(this);
					if (audio != null) {
						Uri uri = Uri.parse(audio.getArquivoDeAudio());
						playFromUri(uri, audio);
					}
				}
				break;
			}

			case FROM_TERCO_LIST: {
				// The index is decremented first and clamped back to 0 when it drops below zero,
				// so Previous on the first item does nothing.
				mCurrentIndexInInternalPlaylist--;
				if (mCurrentIndexInInternalPlaylist >= 0) {
					playFromInternalList();
				} else {
					// Já estava no primeiro índice da música, não fazemos mais nada.
					mCurrentIndexInInternalPlaylist = 0;
				}
				break;
			}

			case NONE:
			default:
				// Não deveria acontecer.
				break;
		}
	}

	// Implementação de AudioManager.OnAudioFocusChangeListener
	@Override
	public synchronized void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				mHasAudioFocus = true;
				if (mPlayOnFocusGain || mStartWhenFocusGained) {
					mMediaSessionCallback.onPlay();
					mPlayOnFocusGain = false;
				}
				if (mMediaPlayer != null) {
					mMediaPlayer.setVolume(1.0f, 1.0f);
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				// Lost focus for an unbounded amount of time. Stop playback.
				// This is the "long-term" loss of focus.
				mHasAudioFocus = false;
				mPlayOnFocusGain = false; // Don't resume automatically
				mMediaSessionCallback.onPause();
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				// Lost focus for a short time. This is a "temporary" loss.
				// If we were playing, we should only pause and plan to resume.
				mHasAudioFocus = false;
				if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
					// onPause clears mPlayOnFocusGain, so the flag is set after it.
					mMediaSessionCallback.onPause();
					mPlayOnFocusGain = true;
				}
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				// Lost focus for a short time, but it's ok to keep playing
				// at an attenuated level.
				if (mMediaPlayer != null) {
					// Ducking drops to 0.3 of full volume. AUDIOFOCUS_GAIN restores 1.0.
					mMediaPlayer.setVolume(0.3f, 0.3f);
				}
				break;
		}
	}

	@Override
	public synchronized void onPrepared(MediaPlayer mediaPlayer) {
		Log.d("AudioPlayer", "MusicService.onPrepared");

		// Aplica a velocidade salva, se estiver no modo Terco
		float speedToSet = 1.0f;
		// Only the terço list uses the saved speed. Other modes always play at 1.0, matching the
		// speed reported by setMediaPlaybackState.
		if (mPlaybackMode == PlaybackMode.FROM_TERCO_LIST) {
			SharedPreferences prefs = getSharedPreferences("player_prefs", MODE_PRIVATE);
			speedToSet = prefs.getFloat("playback_speed", 1.0f);
		}
		try {
			PlaybackParams params = new PlaybackParams();
			params.setSpeed(speedToSet);
			mediaPlayer.setPlaybackParams(params);
		} catch (Exception e) {
			Log.e("AudioPlayer", "Falha ao aplicar velocidade salva.", e);
		}

		// Aplica a posição inicial pedida, se houver
		if (mPosicaoInicialSeek > 0) {
			// The requested start offset is used once and then reset, so later tracks in the same
			// list start from the beginning.
			mediaPlayer.seekTo(mPosicaoInicialSeek);
			mPosicaoInicialSeek = 0;
		}

		mMediaSessionCompat.setActive(true);

		// Without focus, for example after a delayed grant, the track stays prepared and is
		// reported as PAUSED until AUDIOFOCUS_GAIN starts it.
		if (mHasAudioFocus) {
			play();
		} else {
			mStartWhenFocusGained = true;
			setMediaPlaybackState(PlaybackStateCompat.STATE_PAUSED);
		}

		// Libera o WakeLock, já que foi usado para manter o app acordado
		// enquanto se preparava o MediaPlayer.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d("AudioPlayer", "WakeLock released in onPrepared");
		}
	}

	@Override
	public synchronized void onCompletion(MediaPlayer mediaPlayer) {
		Log.d("AudioPlayer", "MusicService.onCompletion");

		// Marca a música como visualizada
		if (mPlaybackMode == PlaybackMode.FROM_MUSIC_MANAGER) {
			// Only tracks played from the music manager are marked as watched. The id comes from
			// the session metadata set in playFromUri, and setPackage keeps the broadcast inside
			// this app.
			MediaControllerCompat controller = mMediaSessionCompat.getController();
			if (controller != null) {
				MediaMetadataCompat metadata = controller.getMetadata();
				if (metadata != null) {
					String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
					if (mediaId != null && !mediaId.isEmpty()) {
						// Dispara o Broadcast para a tarefa de background
						Intent bgIntent = new Intent("com.tortenor.pocketterco.receiver.ACTION_BACKGROUND_TASK");
						bgIntent.putExtra("subAction", "marcarVisualizado");
						bgIntent.putExtra("objectId", mediaId);
						bgIntent.setPackage(getPackageName());
						sendBroadcast(bgIntent);
					}
				}
			}
		}

		// Apenas siga para a próxima música se ela não tiver sido destruída (evita uma Exception de player já destruído/nulo)
		if (mMediaPlayer != null) {

			// Garante que o dispositivo não hiberne entre as transições.
			if (!mWakeLock.isHeld()) {
				// The lock covers the gap between tracks, when the player's own wake mode is not
				// holding the device. The 30 000 ms timeout bounds it if the next track never
				// reaches onPrepared. The other release sites are onError, stop and onDestroy.
				mWakeLock.acquire(30000); // 30 segundos acordado...
				Log.d("AudioPlayer", "WakeLock acquired in onCompletion");
			}

			nextMusic();

		}
	}

	@Override
	public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
		Log.d("AudioPlayer", "MusicService.onError");

		// Libera o WakeLock se um erro interromper a preparação.
		if (mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d("AudioPlayer", "WakeLock released in onError");
		}

		// Em caso de erro, para o serviço e descarta o MediaPlayer.
		if (mMediaPlayer != null) {
			try {
				stop();
			} finally {
				// Clearing the field in finally means the next play() or playFromUri() builds a
				// fresh player through initMediaPlayer, and onCompletion sees null and does not
				// advance. The dropped player is released first.
				mMediaPlayer.release();
				mMediaPlayer = null;
			}

		}

		// Returning false makes MediaPlayer also call onCompletion. The null player set above
		// keeps that call from moving on to the next track.
		return false;
	}

	@Override
	public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
		if (TextUtils.equals(clientPackageName, getPackageName())) {
			// Only this app's own package gets a root. Returning null refuses every other client.
			return new BrowserRoot(getString(R.string.app_name), null);
		}
		return null;
	}

	@Override
	public void onLoadChildren(String parentMediaId, Result<List<MediaBrowserCompat.MediaItem>> result) {
		//  Browsing not allowed
		result.sendResult(null);
	}

	@Override
	public void onDestroy() {
		Log.d("AudioPlayer", "MusicService.onDestroy");
		super.onDestroy();

		AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		// On API 26+ with a built request, that request is abandoned. Otherwise the listener-based
		// call is used.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && mFocusRequest != null) {
			audioManager.abandonAudioFocusRequest(mFocusRequest);
			mFocusRequest = null;
		} else {
			audioManager.abandonAudioFocus(this);
		}

		mHasAudioFocus = false;
		mStartWhenFocusGained = false;

		if (mNoisyReceiverRegistered) {
			unregisterReceiver(mNoisyReceiver);
			mNoisyReceiverRegistered = false;
		}

		// Ensure WakeLock is always released when the service is destroyed.
		if (mWakeLock != null && mWakeLock.isHeld()) {
			mWakeLock.release();
			Log.d("AudioPlayer", "WakeLock released in onDestroy as a safeguard");
		}

		mMediaSessionCompat.release();
		hideNotification();

		if (mMediaPlayer != null) {
			try {
				stop();
			} finally {
				mMediaPlayer.release();
				mMediaPlayer = null;
			}
		}
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		// Quando o usuário remove o aplicativo da tela de Recentes,
		// também paramos o serviço.
		super.onTaskRemoved(rootIntent);
		// stop() also calls stopSelf, so the service ends along with the task.
		stop();
	}
}
