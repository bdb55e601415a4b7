/*
 * Keeps a foreground notification with custom media controls in step with a MediaPlayerHelper. An
 * inner observer is registered with the helper on creation, and its state callbacks create,
 * refresh, clear or remove the notification. Taps on the notification's buttons come back as
 * intents to onStartCommand, which drives the helper. The builder, the last built notification and
 * one RemoteViews are shared fields mutated in place, and a null notification field means nothing
 * is posted. The builder is first created on the PLAYING state, and a Wi-Fi lock is taken with the
 * foreground notification and released when it is removed.
 */
package com.zalralor.mediaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.zalralor.app_93314.R;
import com.zalralor.constants.MediaPlayerStates;
import com.zalralor.devpackage.home.HomeActivity;
import com.zalralor.devpackage.music.MusicDetailActivity;
import com.zalralor.framework.AbstractService;
import com.zalralor.ga.GATrackingHelper;
import com.zalralor.helpers.App;
import com.zalralor.helpers.L;
import com.zalralor.helpers.Strings;
import com.zalralor.helpers.UrlUtils;
import com.zalralor.helpers.Utils;
import com.zalralor.models.DataRow;

public class MediaPlayerNotificationService extends AbstractService {

    public static final String TAG = MediaPlayerNotificationService.class.getName();
    /**
     * Actions carried by the PendingIntents built in buildNotificationPlayer and matched in
     * onStartCommand.
     */
    public static final String ACTION_PLAY = "com.zalralor.devpackage.ACTION_PLAY";
    public static final String ACTION_PAUSE = "com.zalralor.devpackage.ACTION_PAUSE";
    public static final String ACTION_CANCEL = "com.zalralor.devpackage.ACTION_CANCEL";
    public static final String ACTION_NEXT = "com.zalralor.devpackage.ACTION_NEXT";
    public static final String ACTION_REWIND_PLUS = "com.zalralor.devpackage.ACTION_PLUS";
    public static final String ACTION_REWIND_MINUS = "com.zalralor.devpackage.ACTION_MINUS";

    /**
     * Created in createNotification and reused by every later build; the observer only reaches the
     * other build paths once notification is non-null, which comes after this is set.
     */
    private NotificationCompat.Builder mBuilder;
    private NotificationManager notificationMan;
    private WifiManager.WifiLock wifiLock;
    /**
     * Last built notification; null before the first PLAYING state and after removeNotification,
     * and most observer paths check it before touching the notification.
     */
    private Notification notification;
    /**
     * Created lazily once and then edited in place by every build and by the show/hide methods, so
     * a visibility change persists into later builds.
     */
    private RemoteViews notificationPlayer;
    /**
     * The thumbnail of the latest build. A load of an earlier one that ends later is dropped.
     */
    private String thumbnailUrl;
    private MediaPlayerHelper mediaPlayerHelper;
    private MediaPlayerObserverImpl observer = new MediaPlayerObserverImpl();

    /**
     * The same id names the channel created in onCreate and is set on the builder on Android O and
     * above.
     */
    private static final String CHANNEL_ID = "channel_audio";

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayerHelper = new MediaPlayerHelper();
        mediaPlayerHelper.registerObserver(observer);
        notificationMan = (NotificationManager) App.get().getSystemService(Context.NOTIFICATION_SERVICE);

        // On O and above a channel must exist before posting; a single zero-length vibration
        // pattern and a null sound are set on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = getResources().getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel audioChannel = new NotificationChannel(CHANNEL_ID, name, importance);
            audioChannel.setVibrationPattern(new long[]{0L});
            audioChannel.enableVibration(true);
            audioChannel.setSound(null, null);
            notificationMan.createNotificationChannel(audioChannel);
        }

        L.d(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        // Removing the notification first drops the foreground state and the Wi-Fi lock before the
        // observer is detached.
        removeNotification();
        mediaPlayerHelper.unRegisterObserver(observer);
        stopSelf();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The intent is null when the system restarts this sticky service; nothing is then done.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                // Play and pause check the current state, so a stale button tap never toggles into
                // the opposite state, and a play is tracked only when playback actually starts.
                if (!mediaPlayerHelper.isPlaying()) {
                    mediaPlayerHelper.togglePlay();
                    GATrackingHelper.trackPlayTrack();
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (mediaPlayerHelper.isPlaying()) {
                    mediaPlayerHelper.togglePlay();
                }
            } else if (ACTION_NEXT.equals(action)) {
                mediaPlayerHelper.playNextItem();
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel pauses and removes the notification but leaves the service running.
                mediaPlayerHelper.pause();
                removeNotification();
            } else if (ACTION_REWIND_PLUS.equals(action)) {
                mediaPlayerHelper.rewindPlus();
            } else if (ACTION_REWIND_MINUS.equals(action)) {
                mediaPlayerHelper.rewindMinus();
            }
        }
        return Service.START_STICKY;
    }

    /**
     * Only edits the RemoteViews; the change shows once updateNotification or a later build posts
     * it.
     */
    private void showPlay() {
        if (notificationPlayer == null)
            return;
        notificationPlayer.setViewVisibility(R.id.pause_button, View.GONE);
        notificationPlayer.setViewVisibility(R.id.play_button, View.VISIBLE);
    }

    private void showPause() {
        if (notificationPlayer == null)
            return;
        notificationPlayer.setViewVisibility(R.id.play_button, View.GONE);
        notificationPlayer.setViewVisibility(R.id.pause_button, View.VISIBLE);
    }

    private void buildNotification() {
        DataRow track = mediaPlayerHelper.getCurrentPlayingItem();
        // With no current item nothing is built and notification keeps its previous value.
        if (track == null)
            return;

        String guid = track.getValue(R.string.K_GUID);
        String title = track.getValue(R.string.K_TITLE);
        String artist = track.getValue(R.string.K_ARTIST);
        String trackImage = UrlUtils.getListImageUrl(track);

        String tickerText = buildTickerText(artist, title);
        mBuilder.setTicker(tickerText);
        // The track view goes in the expanded content here, while clearNotification puts the
        // loading view in the normal content.
        mBuilder.setCustomBigContentView(buildNotificationPlayer(artist, title, trackImage));

        Class<?> activity;
        // The stored flag picks which screen a tap on the notification opens.
        if (prefMan.getBoolean("has_music_section")) {
            activity = MusicDetailActivity.class;
        } else {
            activity = HomeActivity.class;
        }
        Intent intent = new Intent(this, activity);
        intent.putExtra("guid", guid);
        intent.putExtra("artist", artist);
        intent.putExtra("song", title);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and replaces its
        // extras with the current track's guid, artist and song.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(contentIntent);
        notification = mBuilder.build();
    }

    private void clearNotification() {
        // Loading text, an empty artist and no image; the null image also clears thumbnailUrl, so
        // a thumbnail still loading is dropped on arrival.
        mBuilder.setContent(
                buildNotificationPlayer("", getString(R.string.loading), null));
        notification = mBuilder.build();
        updateNotification();
    }

    private String buildTickerText(String artist, String track) {
        String nowPlaying = getResources().getString(R.string.now_playing);
        // Gives the now_playing text followed by e.g. "Title - Artist" for title "Title" and
        // artist "Artist".
        return Strings.build(
                nowPlaying, " ",
                track, " ",
                "-", " ",
                artist
        );
    }

    private RemoteViews buildNotificationPlayer(String artist, String track, String trackImage) {
        if (notificationPlayer == null) {
            notificationPlayer = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification_player);
        }
        notificationPlayer.setTextViewText(R.id.track, track);
        notificationPlayer.setTextViewText(R.id.artist, artist);
        // The default icon is set first so an earlier track's bitmap is not kept while the new
        // image loads or if it fails.
        notificationPlayer.setImageViewResource(R.id.thumbnail, R.drawable.notification_icon);
        // Recorded before the load starts so the callback can tell whether this image is still the
        // wanted one.
        thumbnailUrl = trackImage;
        if (!Utils.isEmpty(trackImage)) {
            Glide.with(this.getApplicationContext())
                    .load(trackImage)
                    .asBitmap()
                    .centerCrop()
                    .skipMemoryCache(true)
                    .error(Utils.getPlaceholderId())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // E.g. track A's load starts, then track B is built; A's bitmap
                            // arriving later fails "A".equals("B") and is dropped.
                            if (trackImage.equals(thumbnailUrl)) {
                                notificationPlayer.setImageViewBitmap(R.id.thumbnail, resource);
                                // Posts only while a notification is up.
                                updateNotification();
                            }
                        }
                    });
        }

        // Sets the play/pause button from the helper, so every build matches the real playback
        // state.
        if (mediaPlayerHelper.isPlaying()) {
            showPause();
        } else
            showPlay();

        // E.g. a playlist count of 1 hides Next, and 2 or more shows it.
        if (mediaPlayerHelper.getPlaylistCount() > 1) {
            notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
        } else {
            notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
        }

        Intent intentP = new Intent(this, MediaPlayerNotificationService.class);
        intentP.setAction(ACTION_PLAY);
        // All button intents use request code 0 but differ in action, so each gets its own
        // PendingIntent.
        PendingIntent pendingIntentP = PendingIntent.getService(this, 0, intentP, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.play_button, pendingIntentP);

        Intent intentPause = new Intent(this, MediaPlayerNotificationService.class);
        intentPause.setAction(ACTION_PAUSE);
        PendingIntent pendingIntentPause = PendingIntent.getService(this, 0, intentPause, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.pause_button, pendingIntentPause);

        Intent intentN = new Intent(this, MediaPlayerNotificationService.class);
        intentN.setAction(ACTION_NEXT);
        PendingIntent pendingIntentN = PendingIntent.getService(this, 0, intentN, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.next_button, pendingIntentN);

        Intent intentC = new Intent(this, MediaPlayerNotificationService.class);
        intentC.setAction(ACTION_CANCEL);
        PendingIntent pendingIntentC = PendingIntent.getService(this, 0, intentC, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.cancel_button, pendingIntentC);

        Intent intentPlus = new Intent(this, MediaPlayerNotificationService.class);
        intentPlus.setAction(ACTION_REWIND_PLUS);
        PendingIntent pendingIntentPlus = PendingIntent.getService(this, 0, intentPlus, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_plus, pendingIntentPlus);

        Intent intentMinus = new Intent(this, MediaPlayerNotificationService.class);
        intentMinus.setAction(ACTION_REWIND_MINUS);
        PendingIntent pendingIntentMinus = PendingIntent.getService(this, 0, intentMinus, 0);
        notificationPlayer.setOnClickPendingIntent(R.id.forward_minus, pendingIntentMinus);
        return notificationPlayer;
    }

    private void createNotification() {
        try {
            // Each call starts a fresh builder, dropping settings from an earlier one.
            mBuilder = new NotificationCompat.Builder(this);
            mBuilder.setSmallIcon(R.drawable.notification_icon);
            mBuilder.setWhen(System.currentTimeMillis());
            mBuilder.setOngoing(true);
            mBuilder.setVibrate(new long[]{0L});
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder.setChannelId(CHANNEL_ID);
            }
            buildNotification();
            // The same id is used by startForeground, notify and cancel, so all of them act on one
            // notification.
            startForeground(TAG.hashCode(), notification);
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            // Keeps Wi-Fi on while the foreground notification is up; removeNotification releases
            // it.
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "mediaPlayerServiceLock");
            if (!wifiLock.isHeld()) {
                wifiLock.acquire();
            }
        } catch (Exception e) {
            // A failure here is only logged, so the builder, notification and lock may be partly
            // set.
            L.e(TAG, "Error in createNotification", e);
        }
    }

    private void removeNotification() {
        // Clearing notification makes later updateNotification calls, such as a late thumbnail,
        // post nothing.
        stopForeground(true);
        notificationMan.cancel(TAG.hashCode());
        notification = null;
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
    }

    private void updateNotification() {
        // Rebuilt on every update so pending RemoteViews changes are included. Once
        // removeNotification has run, an update (a late thumbnail) posts nothing.
        if (notification != null) {
            notification = mBuilder.build();
            notificationMan.notify(TAG.hashCode(), notification);
        }
    }

    /**
     * Maps each player state to a notification change; only PLAYING can create the notification,
     * and the other states act on one that already exists.
     */
    private class MediaPlayerObserverImpl extends MediaPlayerObserverAdapter {

        @Override
        public void handleStateChanged(MediaPlayerStates playerState) {
            L.d(TAG, "********* New Play State " + playerState.toString());
            switch (playerState) {
                case PLAYING:
                    makeControlsForPlayingState();
                    break;
                case LOADING:
                    makeControlsForLoadingState();
                    break;
                // Paused, completed and idle all show the Play button.
                case PAUSED:
                case COMPLETED:
                case IDLE:
                    makeControlsForPausedState();
                    break;
                // A title refresh rebuilds from the current track, while DESTROYED replaces the
                // content with the loading view.
                case REFRESH_TITLE:
                    updatePlayerContent(false);
                    break;
                case DESTROYED:
                    updatePlayerContent(true);
                    break;
                case SHOW_NEXT:
                    showNextControls();
                    break;
                case HIDE_NEXT:
                    hideNextControls();
                    break;
                case REWIND_PLUS:
                    rewindPlus();
                    break;
                case REWIND_MINUS:
                    rewindMinus();
                    break;
                // Any state not listed falls back to the loading view.
                default:
                    makeControlsForLoadingState();
                    break;
            }
        }

        private void hideNextControls() {
            if (notificationPlayer != null) {
                notificationPlayer.setViewVisibility(R.id.next_button, View.GONE);
                updateNotification();
            }
        }

        private void showNextControls() {
            if (notificationPlayer != null) {
                notificationPlayer.setViewVisibility(R.id.next_button, View.VISIBLE);
                updateNotification();
            }
        }

        /**
         * Does nothing while no notification is posted, so these states never create one.
         */
        private void updatePlayerContent(boolean clearNotification) {
            if (notification != null) {
                if (clearNotification) {
                    clearNotification();
                } else {
                    buildNotification();
                    updateNotification();
                }
            }
        }

        private void makeControlsForLoadingState() {
            updatePlayerContent(true);
        }

        private void makeControlsForPausedState() {
            if (notification != null) {
                showPlay();
                updateNotification();
            }
        }

        private void makeControlsForPlayingState() {
            // The first PLAYING creates and starts the foreground notification; later ones show
            // Pause and rebuild for the current track.
            if (notification == null) {
                createNotification();
            } else {
                showPause();
                updatePlayerContent(false);
            }
        }

        @Override
        public void handleNetworkStateChanged(boolean networkUp) {
            makeControlsForPausedState();
            removeNotification();
        }

        /**
         * Empty here; the rewind buttons act through onStartCommand, which calls the helper
         * directly.
         */
        public void rewindMinus() {
        }

        public void rewindPlus() {
        }
    }
}
