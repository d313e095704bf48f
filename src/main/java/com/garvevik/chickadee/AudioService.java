/*
 * Plays one playlist at a time through a single MediaPlayer, which is rebuilt for each track.
 * Commands arrive as start intents and are dispatched on the part of the action after the prefix.
 * The states STOPPED, PREPARING, PLAYING and PAUSED change on those commands and on the player's
 * prepared, completion and error callbacks, and each change is broadcast locally. A PLAY for a
 * playlist the service lacks is parked; loaded playlists are later handed to every live instance
 * through a static registry, on the main thread. Cached copies of remote tracks are found through
 * a binding to AudioCacheService.
 */
package com.garvevik.chickadee;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays the tracks of one playlist through a MediaPlayer. Clients bind it for its state and send
 * it intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS, START) named under getActionPrefix(). Changes are
 * reported as local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String EXTRA = "com.garvevik.chickadee.extra.";
    /**
     * Broadcast actions are BROADCAST plus a suffix such as STATE_CHANGED, TRACK_CHANGED,
     * POSITION_CHANGED or ERROR; extras are likewise EXTRA plus a name.
     */
    private static final String BROADCAST = "com.garvevik.chickadee.broadcast.";

    /**
     * PREPARING spans the time from prepareAsync to onPrepared; isPlaying counts it as playing,
     * and getCurrentPosition reports 0 during it.
     */
    private enum State { STOPPED, PREPARING, PLAYING, PAUSED }

    // Running services, so the playlist manager's hand-overs reach each of them.
    private static final Set<AudioService> instances = new HashSet<AudioService>();

    /**
     * Taken from any command that carries PLAYER_TYPE, otherwise kept from before, and sent with
     * every STATE_CHANGED broadcast.
     */
    public int playerType;

    private Playlist playlist;
    /**
     * Used only while no playlist is held; once one is held, the playlist's own repeatMode is read
     * and written.
     */
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private boolean playWhenReady;
    private MediaPlayer player;
    private State state = State.STOPPED;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * stopSelf(lastStartId) stops the service only if no later start has arrived since. It stays 0
     * when the service was only bound and never started.
     */
    private int lastStartId;

    // A PLAY that waits for its playlist to be loaded.
    private String pendingPlaylistId;
    /**
     * pendingPlaylistId is non-null while a PLAY waits; a pendingIndex of -1 means no index was
     * given, and track 0 will play.
     */
    private int pendingIndex = -1;

    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Until this runs, cacheService is null, and every track plays from its URI even when
            // a cached file exists.
            AudioService.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            AudioService.this.cacheService = null;
        }
    };

    /**
     * Subclasses may override the prefix; every get...Action method and the dispatch in
     * onStartCommand follow it.
     */
    protected String getActionPrefix() {
        return "com.garvevik.chickadee.audio.action.";
    }

    public String getPlayAction() {
        return getActionPrefix() + "PLAY";
    }

    public String getPauseAction() {
        return getActionPrefix() + "PAUSE";
    }

    public String getStopAction() {
        return getActionPrefix() + "STOP";
    }

    public String getNextAction() {
        return getActionPrefix() + "NEXT";
    }

    public String getPreviousAction() {
        return getActionPrefix() + "PREVIOUS";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // The result is kept so that onDestroy unbinds only when bindService succeeded.
        this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection,
                BIND_AUTO_CREATE);
        // Registered so that static hand-overs reach this instance; onDestroy removes it.
        synchronized (instances) {
            instances.add(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded before the action check, so even an ignored intent supplies the id later passed
        // to stopSelf.
        this.lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (action == null || !action.startsWith(getActionPrefix())) {
            // With START_NOT_STICKY, a killed service is not recreated to replay commands.
            return START_NOT_STICKY;
        }
        this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        // For example, "com.garvevik.chickadee.audio.action.NEXT" gives the command NEXT; an
        // unknown suffix falls through with no effect.
        String command = action.substring(getActionPrefix().length());
        if ("PLAY".equals(command)) {
            onPlayCommand(intent);
        } else if ("PAUSE".equals(command)) {
            if (this.state == State.PLAYING) {
                this.player.pause();
                setState(State.PAUSED);
                broadcastPosition();
            } else if (this.state == State.PREPARING) {
                // A track still being prepared has nothing to pause, so it is dropped and the
                // service goes to STOPPED.
                stopPlayback();
            }
        } else if ("STOP".equals(command)) {
            stopPlayback();
        } else if ("NEXT".equals(command)) {
            if (this.playlist != null) {
                // When the returned index names no item, playTrack returns before it releases the
                // player, so the current playback goes on.
                playTrack(this.playlist.next(Playlist.Trigger.MANUAL));
            }
        } else if ("PREVIOUS".equals(command)) {
            if (this.playlist != null) {
                playTrack(this.playlist.previous());
            }
        }
        // START only creates the service for binding.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY naming a playlist this service does not hold asks for it to be loaded and plays once
     * it arrives. A PLAY of the paused track resumes it; any other PLAY starts the track afresh.
     */
    private void onPlayCommand(Intent intent) {
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        // A PLAY without a playlist id uses the held playlist. A PLAY whose id differs from the
        // held one is parked and replaces any request parked earlier.
        if (playlistId != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
            this.pendingPlaylistId = playlistId;
            this.pendingIndex = index;
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if (loadIntent != null) {
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The load was withdrawn; a later hand-over may still bring the playlist.
                }
            }
            // Playback is left as it is for now; takePlaylist completes the request when the
            // matching playlist is handed over.
            return;
        }
        if (this.playlist == null) {
            return;
        }
        if (index < 0) {
            // With no index, the playlist's current track plays if isValidIndex accepts it,
            // otherwise track 0.
            index = this.playlist.isValidIndex(this.playlist.getCurrentIndex()) ? this.playlist.getCurrentIndex() : 0;
        }
        // Resuming needs all three: the service is paused, the index is current, and the item
        // there is still the one loaded in the player. A playlist swapped under the same index
        // forces a fresh start.
        if (this.state == State.PAUSED && this.playlist.isCurrentIndex(index)
                && AudioItem.isSameItem(this.playlist.getItem(index), this.currentItem)) {
            this.player.start();
            setState(State.PLAYING);
            broadcastPosition();
        } else {
            playTrack(index);
        }
    }

    /**
     * Starts the track at index of the playlist; an index off the list does nothing.
     */
    private void playTrack(int index) {
        AudioItem item = this.playlist != null ? this.playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so at most one MediaPlayer is
        // held.
        releasePlayer();
        this.playlist.setCurrentIndex(index);
        // Items are compared by type and URI, so replaying the same track sends no TRACK_CHANGED
        // or NOW_PLAYING_TEXT_CHANGED.
        boolean trackChanged = !AudioItem.isSameItem(item, this.currentItem);
        this.currentItem = item;
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Set before preparation so that callbacks can be matched against this.player; callbacks
        // from any other player are ignored.
        this.player = mediaPlayer;
        try {
            this.streaming = setDataSource(mediaPlayer, item);
            // The state is set before prepareAsync, because onPrepared starts the player only
            // while in PREPARING.
            setState(State.PREPARING);
            mediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad data source or a refused prepare ends in ERROR and STOPPED, and no
            // track-change broadcast follows, even though currentItem was already updated.
            fail(item);
            return;
        }
        if (trackChanged) {
            broadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
            broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        }
    }

    /**
     * Points the player at the item's audio and returns true when that is a remote URI (streaming)
     * rather than a local file.
     */
    private boolean setDataSource(MediaPlayer mediaPlayer, AudioItem item) throws IOException {
        if (item.isAsset()) {
            String folder = this.playlist.folder;
            // Asset URIs are relative to the playlist's folder: folder "birds" with uri "wren.mp3"
            // opens "birds/wren.mp3".
            String path = folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri;
            AssetFileDescriptor afd = getAssets().openFd(path);
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // The descriptor may be closed once setDataSource returns; the finally block also
                // closes it when setDataSource throws.
                afd.close();
            }
            return false;
        }
        if (item.isCacheable() && this.cacheService != null && this.cacheService.isCached(item.uri)) {
            String path = this.cacheService.getItemPath(item.uri);
            // A cache entry whose file is gone from disk falls through to streaming from the URI.
            if (path != null && !path.isEmpty() && new File(path).exists()) {
                mediaPlayer.setDataSource(path);
                return false;
            }
        }
        mediaPlayer.setDataSource(item.uri);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Skips callbacks from a player that has been replaced or released since preparation
        // began.
        if (mediaPlayer != this.player || this.state != State.PREPARING) {
            return;
        }
        mediaPlayer.start();
        setState(State.PLAYING);
        broadcastPosition();
    }

    /**
     * The playlist's repeat mode decides what follows a track that ended by itself.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (mediaPlayer != this.player) {
            return;
        }
        // A result of -1 from next means nothing follows, so playback stops and the service may
        // end.
        int index = this.playlist != null ? this.playlist.next(Playlist.Trigger.TRACK_ENDED) : -1;
        if (index == -1) {
            stopPlayback();
        } else {
            playTrack(index);
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (mediaPlayer == this.player) {
            fail(this.currentItem);
        }
        // Returning true tells MediaPlayer the error is handled, so it does not also call
        // onCompletion.
        return true;
    }

    /**
     * Drops a track that cannot be played and reports it.
     */
    private void fail(AudioItem item) {
        releasePlayer();
        setStopped();
        // The message names the title, or the URI when the title is empty, or "" when there is no
        // item.
        String name = item == null ? "" : item.title != null && !item.title.isEmpty() ? item.title : item.uri;
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.playback_unable_to_play, name));
        broadcast(intent);
    }

    public void stopPlayback() {
        releasePlayer();
        setStopped();
    }

    private void setStopped() {
        setState(State.STOPPED);
        broadcastPosition();
        // A started service no one waits on ends; a bound one lives on until unbound.
        if (this.pendingPlaylistId == null && this.lastStartId != 0) {
            stopSelf(this.lastStartId);
        }
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // Reset together with the player, so isStreaming is false between tracks.
        this.streaming = false;
    }

    private void setState(State newState) {
        this.state = newState;
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        broadcast(intent);
    }

    private void broadcastPosition() {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        // With no player, getCurrentPosition returns -1, which is sent as 0.
        intent.putExtra(EXTRA + "SEEK_POSITION", Math.max(getCurrentPosition(), 0));
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        this.broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        synchronized (instances) {
            instances.remove(this);
        }
        releasePlayer();
        // Set directly rather than through setState, so no broadcast goes out during destruction.
        this.state = State.STOPPED;
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        this.cacheService = null;
        super.onDestroy();
    }

    public Playlist getPlaylist() {
        return this.playlist;
    }

    public void setPlaylist(Playlist playlist) {
        // Replaces the playlist without touching playback; it does not serve a parked PLAY, which
        // only takePlaylist does.
        this.playlist = playlist;
    }

    /**
     * The item last started, which stays current after it stops.
     */
    public AudioItem getCurrentItem() {
        return this.currentItem;
    }

    public int getTrackPosition() {
        return Math.max(getCurrentPosition(), 0);
    }

    /**
     * Milliseconds into the current track; -1 without one, 0 while it is being prepared.
     */
    public int getCurrentPosition() {
        if (this.player == null) {
            return -1;
        }
        return this.state == State.PREPARING ? 0 : this.player.getCurrentPosition();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    /**
     * True from the PLAY until the track stops or pauses, preparation included.
     */
    public boolean isPlaying() {
        return this.state == State.PLAYING || this.state == State.PREPARING;
    }

    public boolean isPaused() {
        return this.state == State.PAUSED;
    }

    public boolean isStopped() {
        return this.state == State.STOPPED;
    }

    public boolean isStreaming() {
        return this.streaming && this.state != State.STOPPED;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return this.playlist != null ? this.playlist.repeatMode : this.repeatMode;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        this.repeatMode = mode;
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public boolean hasNowPlaying() {
        // currentItem stays set after a stop, so the state decides.
        return this.currentItem != null && this.state != State.STOPPED;
    }

    public String getNowPlayingText() {
        if (hasNowPlaying() && this.currentItem.title != null && !this.currentItem.title.isEmpty()) {
            return this.currentItem.title;
        }
        return getString(R.string.no_track);
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called by the playlist manager on its worker thread once a playlist is expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        if (playlist == null) {
            return;
        }
        List<AudioService> services;
        synchronized (instances) {
            // The set is copied under its lock so that posting happens without holding it.
            services = new ArrayList<AudioService>(instances);
        }
        // Posting to the main looper moves each hand-over off the manager's worker thread onto the
        // thread where onStartCommand runs.
        Handler handler = new Handler(Looper.getMainLooper());
        for (final AudioService service : services) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    /**
     * Takes a handed-over playlist: one awaited by a pending PLAY, which then plays, or a newer
     * copy of the service's own playlist, keeping the current track.
     */
    private void takePlaylist(Playlist newPlaylist) {
        synchronized (instances) {
            // A service destroyed between the post and the run ignores the hand-over.
            if (!instances.contains(this)) {
                return;
            }
        }
        // A parked request takes precedence over updating the held playlist.
        if (newPlaylist.id != null && newPlaylist.id.equals(this.pendingPlaylistId)) {
            int index = this.pendingIndex;
            this.pendingPlaylistId = null;
            this.pendingIndex = -1;
            this.playlist = newPlaylist;
            // A parked index of -1 plays track 0.
            playTrack(index < 0 ? 0 : index);
            if (this.state == State.STOPPED) {
                // Nothing to play at that index: the request is done.
                stopSelf(this.lastStartId);
            }
        } else if (this.playlist != null && this.playlist != newPlaylist && this.playlist.isSamePlaylist(newPlaylist)) {
            // A newer copy of the held playlist replaces it without touching the player. The
            // playing track is looked up in the copy by type and URI and made current there; if it
            // is absent, the copy keeps its own current index.
            AudioItem item = this.currentItem != null ? this.currentItem : this.playlist.getCurrentItem();
            this.playlist = newPlaylist;
            for (int i = 0; item != null && i < newPlaylist.size(); i++) {
                if (AudioItem.isSameItem(newPlaylist.getItem(i), item)) {
                    newPlaylist.setCurrentIndex(i);
                    break;
                }
            }
        }
    }
}
