/*
 * Groups static wrappers for platform constructors and methods that take extra arguments on newer
 * levels: audio focus request builders, notification channels, receiver registration with flags,
 * and starting a foreground service with a service type. Callers reach these calls only through
 * this class, so the level check stays with the caller.
 */
package com.tortenor.pocketterco.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioFocusRequest;

import com.tortenor.pocketterco.service.DownloadService;
import com.tortenor.pocketterco.service.MusicService;

/**
 * Each method only forwards to a platform call from a newer API level and must run only on
 * devices that have it.
 */
public final class NewerApiCalls {
    /**
     * Returns an unbuilt builder, so the caller still sets attributes and listeners and calls
     * build.
     */
    public static AudioFocusRequest.Builder audioFocusRequestBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }

    /**
     * Returns whatever registerReceiver returns, which the platform documents as the current
     * sticky intent matching the filter, or null.
     */
    public static Intent registerReceiver(MusicService musicService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int flags) {
        return musicService.registerReceiver(broadcastReceiver, intentFilter, flags);
    }

    public static void m() {
    }

    public static NotificationChannel notificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * The two startForeground overloads differ only in the service type they accept, and each
     * passes the foreground service type on unchanged.
     */
    public static void startForeground(MusicService musicService, int id, Notification notification, int foregroundServiceType) {
        musicService.startForeground(id, notification, foregroundServiceType);
    }

    public static void startForeground(DownloadService downloadService, int id, Notification notification, int foregroundServiceType) {
        downloadService.startForeground(id, notification, foregroundServiceType);
    }
}
