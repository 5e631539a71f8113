/*
 * Feeds each start request to a single-thread executor, so handle calls never overlap, and counts
 * outstanding requests on the main thread to decide when to stop. A request stays in the
 * synchronized queued list until its worker task removes it, and onDestroy drains whatever is
 * left. Subclasses implement handle and cancelledAction. They may take quick requests
 * synchronously in handleNow, and they report results through reply and send. enterForeground
 * gives helpers started in the foreground the notification they must post.
 */
package com.fennenix.muzica.populara.romaneasca;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of the audio cache's helper services: requests run one at a time on a worker thread, in
 * the order they came, and the service stops itself when none is left. Replies go out on
 * LocalBroadcastManager with category DEFAULT and every extra of the request echoed. Requests
 * still queued when the service is destroyed are answered with the cancelled broadcast.
 */
abstract class QueuedService extends Service {
    /**
     * Guarded by its own lock. onDestroy copies and clears it in one synchronized block, so a
     * worker cannot remove an entry between the copy and the clear.
     */
    private final List<Intent> queued = Collections.synchronizedList(new ArrayList<Intent>());
    private ExecutorService executor;
    private Handler mainHandler;
    /**
     * Touched only on the main thread: onStartCommand increments it and the runnable posted after
     * each task decrements it, so it needs no lock.
     */
    private int outstanding;
    LocalBroadcastManager broadcastManager;

    /** Runs on the worker thread. */
    abstract void handle(Intent request);

    /** The action answering a request that is cancelled before it runs. */
    abstract String cancelledAction();

    /** Handles a request at once on the main thread instead of queueing it; true when done. */
    boolean handleNow(Intent request) {
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        executor = Executors.newSingleThreadExecutor();
        mainHandler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // handleNow runs first, and a request it handled is never counted or queued.
        if (intent != null && !handleNow(intent)) {
            ++outstanding;
            queued.add(intent);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A request already answered as cancelled by onDestroy is no longer in the
                        // list, so remove returns false and handle is skipped for it.
                        if (queued.remove(intent)) handle(intent);
                    } finally {
                        // The decrement is posted back to the main thread even when handle throws,
                        // so the count always drops once per queued request.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Example: two requests raise outstanding to 2. The first
                                // finishing leaves 1, and the second leaves 0 and calls stopSelf.
                                if (--outstanding == 0) stopSelf();
                            }
                        });
                    }
                }
            });
        }
        // A start that handleNow fully handled, with nothing else outstanding, stops the service
        // at once.
        if (outstanding == 0) stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // shutdownNow interrupts the running handle and drops tasks not yet started. Their
        // requests are still in queued and get the cancelled reply below.
        executor.shutdownNow();
        List<Intent> left;
        synchronized (queued) {
            left = new ArrayList<>(queued);
            queued.clear();
        }
        for (Intent request : left) send(reply(cancelledAction(), request));
        super.onDestroy();
    }

    Intent reply(String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so a receiver can match a reply to its request by
        // those extras.
        if (request.getExtras() != null) reply.putExtras(request.getExtras());
        return reply;
    }

    void send(Intent reply) {
        broadcastManager.sendBroadcast(reply);
    }

    /**
     * For the helpers started with startForegroundService: shows a silent notification on the
     * cache's channel (made here too, in case the service has not made it yet).
     */
    void enterForeground(int id, int textId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. The lookup avoids creating the channel a second time
        // when the service has already made it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel("audio_cache") == null)
            manager.createNotificationChannel(new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        startForeground(id, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(textId))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build());
    }
}
