/*
 * Checks NotificationController against Robolectric's system services: the shadow
 * NotificationManager for posting and cancelling, the shadow Vibrator for the pattern, and
 * ShadowMediaPlayer for the sound. For the sound, a create listener captures the player that
 * playSystemVoice builds so its state can be read.
 */
package com.zalrevio.core.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class NotificationControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    @Test
    public void sendAndCancel() {
        // Posted under id 3. The assertions read the notification back by that id: channel, title,
        // small icon, a large icon, and an immutable content intent whose data is the URL.
        NotificationController.send(app, "https://e.com/a", 3, "t", "Title", "Text");
        var notice = shadowOf(nm).getNotification(3);
        assertEquals(NotificationController.CHANNEL_ID, notice.getChannelId());
        assertEquals("Title", shadowOf(notice).getContentTitle());
        assertEquals(ResFinder.mipmapId(app, "push_small_icon"), notice.getSmallIcon().getResId());
        assertNotNull(notice.getLargeIcon());
        assertEquals("https://e.com/a", shadowOf(notice.contentIntent).getSavedIntent().getDataString());
        assertTrue(shadowOf(notice.contentIntent).isImmutable());
        // no task of this app's is running
        assertFalse(NotificationController.isForeground(app));

        NotificationController.send(app, "https://e.com", 2, "t", "2", "s");
        // cancel with an id removes only that notification, leaving id 2. The one-argument cancel
        // then removes every remaining notification.
        NotificationController.cancel(app, 3);
        assertNotNull(shadowOf(nm).getNotification(2));
        assertEquals(1, shadowOf(nm).size());
        NotificationController.cancel(app);
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void vibratorAndSystemVoice() {
        NotificationController.playVibrator(app);
        // The vibrator must receive exactly this four-step timing array.
        assertArrayEquals(new long[]{100, 400, 100, 400}, shadowOf(app.getSystemService(Vibrator.class)).getPattern());

        // the device's notification sound, audible
        MediaPlayer[] player = new MediaPlayer[1];
        // The array lets the lambda hand out the player created inside playSystemVoice.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player[0] = created);
        // Registers the default notification sound URI with a 100 ms duration and a preparation
        // delay of 0, so that setting it as the data source and preparing succeed.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(100, 0));
        // Ring volume 5 of the stream. The test then expects the player to be started.
        app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        NotificationController.playSystemVoice(app);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player[0]).getState());
    }
}
