package com.tortenor.pocketterco.service;

import android.content.Context;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.media.session.MediaButtonReceiver;

import com.tortenor.pocketterco.R;

/**
 * Helper para criar MediaStyle Notifications
 */
public class MediaStyleHelper {

    /**
     * Cria uma NotificationCompat.Builder com MediaStyle
     *
     * @param context Context da aplicação
     * @param mediaSession MediaSessionCompat ativa
     * @param channelId ID do canal de notificação
     * @return NotificationCompat.Builder configurado
     */
    public static NotificationCompat.Builder from(Context context, MediaSessionCompat mediaSession, String channelId) {
        // mediaSession must not be null, since the metadata and the session activity both come
        // from its controller.
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        
        // Se não houver metadata, criar um com valores padrão
        if (mediaMetadata == null) {
            // Placeholder metadata keeps the notification's title and album line from being empty
            // when the session has no metadata yet.
            mediaMetadata = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Título")
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, "Álbum")
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, "Artista")
                .build();
        }

        MediaDescriptionCompat description = mediaMetadata.getDescription();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);

        builder
            // Cor de fundo da notificação
            .setColor(ContextCompat.getColor(context, R.color.DEFAULT_TABBARCOLOR))
            // Informações da notificação
            .setContentTitle(description.getTitle())
            .setContentText(description.getSubtitle())
            .setSubText(mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
            .setLargeIcon(description.getIconBitmap())
            // Destino do clique: abrir a activity
            .setContentIntent(controller.getSessionActivity())
            // Intent quando a notificação é removida
            .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(
                context, 
                PlaybackStateCompat.ACTION_PAUSE))
            // Visibilidade na lock screen
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            // Ícone pequeno da notificação
            .setSmallIcon(R.drawable.ic_service_music);

        // Aplicar MediaStyle com controles
        androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle()
            .setMediaSession(mediaSession.getSessionToken())
            .setShowActionsInCompactView(0);

        builder.setStyle(mediaStyle);

        return builder;
    }
}
