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
 * Each m overload only forwards to a platform call from a newer API level and must run only on
 * devices that have it.
 */
public final /* synthetic */ class NewerApiCalls {
    /**
     * AudioFocusRequest and NotificationChannel need API 26.
     */
    public static /* synthetic */ AudioFocusRequest.Builder m(int i) {
        return new AudioFocusRequest.Builder(i);
    }

    /**
     * The flags overload of registerReceiver needs API 26.
     */
    public static /* synthetic */ Intent m(MusicService musicService, BroadcastReceiver broadcastReceiver, IntentFilter intentFilter, int i) {
        return musicService.registerReceiver(broadcastReceiver, intentFilter, i);
    }

    public static /* synthetic */ void m() {
    }

    public static /* synthetic */ NotificationChannel m(String str, CharSequence charSequence, int i) {
        return new NotificationChannel(str, charSequence, i);
    }

    /**
     * startForeground with a service type needs API 29.
     */
    public static /* synthetic */ void m(MusicService musicService, int i, Notification notification, int i2) {
        musicService.startForeground(i, notification, i2);
    }

    public static /* synthetic */ void m(DownloadService downloadService, int i, Notification notification, int i2) {
        downloadService.startForeground(i, notification, i2);
    }
}
