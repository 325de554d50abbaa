/*
 * Stands up the app's two services under Robolectric and plays the system's part for them. The
 * constructor starts StandInServer, resets process state, prepares media sources and registers
 * bind results, so screens connect to these exact service instances. run drains started-service
 * intents, routing each to AudioService, AudioCacheService or a new IntentService, and idles the
 * main looper between them; launch and idleFor both end in run, so tests see a settled state after
 * each step.
 */
package com.JalraTec.SongsApp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;

import java.time.Duration;

/**
 * The part of Android that runs the app's services under Robolectric: it binds the screens to
 * one AudioService and one AudioCacheService, hands each started service its intent, and gives
 * the media shadows their sources.
 */
final class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio;
    final AudioCacheService cache;

    AppHost() throws Exception {
        StandInServer.start();
        ProcessState.reset();
        AudioServiceTest.giveTheMediaPlayerItsSources();
        // an asset's descriptor is known by its offset in the package, the same at every opening
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        audio = Robolectric.buildService(AudioService.class).create().get();
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        // Intents with ACTION_START and ACTION_PLAY both reach the same AudioService, and the
        // cache binds with no action; each registration holds the binder from its own onBind call.
        bind(audio, AudioService.ACTION_START);
        bind(audio, AudioService.ACTION_PLAY);
        bind(cache, null);
    }

    private void bind(Service service, String action) {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action, null, app, service.getClass()),
                new ComponentName(app, service.getClass()), service.onBind(new Intent()));
    }

    /** Gives an asset the tags Robolectric's MediaMetadataRetriever reads from it. */
    void tag(String asset, String artist, String album, String year) throws IOException {
        AssetFileDescriptor afd = app.getAssets().openFd(asset);
        // The transform set in the constructor turns this descriptor and offset into
        // "asset@offset", the same key the app's own opening of the asset produces, so the tags
        // match.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        afd.close();
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        ActivityController<T> controller = Robolectric.buildActivity(screen,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        run();
        return controller;
    }

    /** Hands every started service its intent, until none is left, and lets the main thread run. */
    void run() {
        // Capped at 50 rounds, so services that keep starting each other cannot loop forever; the
        // loop just ends.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(app).getNextStartedService();

            if (started == null) {
                // An empty queue may only mean a background task has not posted yet, so one pause
                // and idle get a second look before returning.
                waitForBackgroundTasks();
                if ((started = shadowOf(app).getNextStartedService()) == null) {
                    return;
                }
            }

            String name = started.getComponent().getClassName();

            // && binds before ||: skipped are action-less cache intents and every ACTION_START
            // intent.
            if (started.getAction() == null && name.equals(AudioCacheService.class.getName())
                    || AudioService.ACTION_START.equals(started.getAction())) {
                // Robolectric lists the intents of bindService among the started ones
                continue;
            } else if (name.equals(AudioService.class.getName())) {
                // Called directly with flags 0 and start id 1, so the instance built in the
                // constructor handles it.
                audio.onStartCommand(started, 0, 1);
            } else if (name.equals(AudioCacheService.class.getName())) {
                cache.onStartCommand(started, 0, 1);
            } else {
                try {
                    // Any other service must be an IntentService; a new one is created and handles
                    // this one intent synchronously, and an unknown class fails the test.
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), started).create().handleIntent();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** Lets the AsyncTasks of the screens finish and post their results. */
    void waitForBackgroundTasks() {
        try {
            // A fixed 100 ms real-time pause for work on other threads, then an idle runs what it
            // posted.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass on the main thread, as the player's tracks do. */
    void idleFor(long millis) {
        // Advances the main looper's clock so delayed posts due within millis run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }
}
