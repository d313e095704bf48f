/*
 * Runs playlist load, expand and save requests on one background worker, one intent at a time, and
 * reports each outcome through local broadcasts. Each step records a PlaylistStatus both in the
 * status field and in a private preferences file, so static helpers such as readStatus and
 * isLoading can answer from any component without talking to the running service. The loaded or
 * expanded playlist is kept in a static field that EXPAND and SAVE read, so a LOAD or
 * setCurrentPlaylist has to come first or those requests report an error. Cancellation arrives
 * through onStartCommand on the main thread, flags the running store or expander, and is checked
 * by the worker after each step.
 */
package com.garvevik.chickadee;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This class provides a service for loading, saving, and expanding a {@link Playlist}
 * asynchronously on a worker thread.
 * Results and errors are broadcast locally; the current status is kept in the shared
 * preferences.
 * To cancel a thread (for example, when the app is no longer active), send an Intent with the
 * action "com.garvevik.chickadee.Audio109745.PlaylistManager.action.CANCEL".
 */
public class Audio109745_PlaylistManager extends IntentService {
    /**
     * Prefix for every action and broadcast name below, and also the name of the preferences file
     * that holds the status; getActionPrefix returns it with a trailing dot so receivers can match
     * these actions.
     */
    private final static String PACKAGE = "com.garvevik.chickadee.Audio109745.PlaylistManager";
    /**
     * Extras use this separate prefix, so extra keys do not share the action prefix.
     */
    private final static String EXTRA_PACKAGE = "com.garvevik.chickadee.PlaylistManager";
    private final static String ACTION_LOAD = PACKAGE + ".action.LOAD";
    private final static String ACTION_EXPAND = PACKAGE + ".action.EXPAND";
    private final static String ACTION_SAVE = PACKAGE + ".action.SAVE";
    private final static String ACTION_CANCEL = PACKAGE + ".action.CANCEL";
    private final static String BROADCAST_LOADED = PACKAGE + ".broadcast.PLAYLIST_LOADED";
    private final static String BROADCAST_SAVED = PACKAGE + ".broadcast.PLAYLIST_SAVED";
    private final static String BROADCAST_EXPANDED = PACKAGE + ".broadcast.PLAYLIST_EXPANDED";
    private final static String BROADCAST_NOT_LOADED = PACKAGE + ".broadcast.PLAYLIST_NOT_LOADED";
    private final static String BROADCAST_ERROR = PACKAGE + ".broadcast.ERROR";
    private final static String PARAM_EXTRA_FILENAME = EXTRA_PACKAGE + ".extra.FILENAME";
    private final static String PARAM_EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + ".extra.MAX_AGE_MILLISECS";
    private final static String PARAM_EXTRA_FILES_RES_ID = EXTRA_PACKAGE + ".extra.FILES_RES_ID";
    private final static String PARAM_EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + ".extra.TITLES_RES_ID";
    private final static String PARAM_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + ".extra.DESCRIPTIONS_RES_ID";
    private final static String PARAM_EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PACKAGE + ".extra.TRACK_TYPES_RES_ID";
    private final static String PARAM_EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PACKAGE + ".extra.SAVE_AFTER_EXPANDING";
    private final static String PARAM_EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + ".extra.PLAYLIST_ID";
    private final static String PARAM_EXTRA_STATUS = EXTRA_PACKAGE + ".extra.STATUS";
    /**
     * Key under which the status enum's name is stored in the preferences file named PACKAGE.
     */
    private final static String PARAM_STATUS = "STATUS";

    /**
     * Static so the last loaded or expanded playlist outlives each service instance; it is written
     * on the worker thread and read by EXPAND, SAVE and getCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * In-memory copy of the stored status; broadcasts read this field to report why a request
     * ended.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a CANCEL intent and read by the worker, hence volatile; once true
     * it stays true for the rest of this instance.
     */
    private volatile boolean cancelled;

    /**
     * The store and expander of the request in progress; volatile because onStartCommand and
     * onDestroy change their state from the main thread while the worker uses them.
     */
    private volatile Playlist.Store playlistStore;
    private volatile Playlist.Expander playlistExpander;
    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager localBroadcastManager;

    public Audio109745_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio109745_PlaylistManager");
    }

    /**
     * Returns the playlist only when the store loaded without failure or cancellation and the data
     * is young enough; every other path returns null and leaves the reason in status, except a
     * cancelled store, which sets no status here and is detected by the caller.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        playlistStore = new Playlist.Store();
        Playlist playlist = null;

        if (playlistStore != null) {
            try {
                // Taken before load, so the age is measured from when loading started.
                long now = System.currentTimeMillis();
                playlistStore.load(this, fileName);

                if (!playlistStore.isCancelled() &&
                        (playlistStore.state != Playlist.Store.State.FAILED)) {
                    long ageMillis = now - playlistStore.timestamp;

                    // A non-positive maximum turns the age check off; a negative age, meaning a
                    // timestamp later than now, counts as stale. Example: with a one-day limit of
                    // 86,400,000 ms and a file saved two days earlier, ageMillis is 172,800,000,
                    // so status becomes STALE and null is returned.
                    if ((maxAgeMillis <= 0) ||
                            ((ageMillis >= 0L) && (ageMillis <= maxAgeMillis))) {
                        playlist = new Playlist(playlistStore, this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told before the caller stores the playlist in
                        // currentPlaylist and broadcasts it.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (playlistStore.state == Playlist.Store.State.FAILED) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (IOException e) {
                // A missing file is reported as NOT_FOUND without a stack trace; other I/O
                // failures become ERROR_LOADING.
                if (e instanceof FileNotFoundException) {
                    setStatus(PlaylistStatus.NOT_FOUND);
                } else {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
        }

        return playlist;
    }

    /**
     * Keeps the field and the preferences entry in step; commit writes synchronously, so a
     * readStatus call from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PARAM_STATUS, status);
    }

    static Playlist getCurrentPlaylist()  {
        return currentPlaylist;
    }

    /**
     * Reads the value written by putStatus; a missing preferences entry yields UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences =
            contextWrapper.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);

        if ((sharedPreferences != null) && (sharedPreferences.contains(PARAM_STATUS))) {
            String name = sharedPreferences.getString(PARAM_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(name);
        }

        return status;
    }

    /**
     * Stores a maximum age of 0, which loadPlaylist treats as no age limit, so a file of any age
     * is accepted; intents without this extra get the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(context, Audio109745_PlaylistManager.class);

        intent.setAction(ACTION_LOAD);
        intent.putExtra(PARAM_EXTRA_FILENAME, fileName);
        intent.putExtra(PARAM_EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * EXPANDING also counts, so callers treat an expand as a load in progress.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expand may end by saving its result when
     * SAVE_AFTER_EXPANDING is set.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    private void putStatus(String name, PlaylistStatus status) {
        SharedPreferences sharedPreferences =
            getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the current status name so receivers can tell which failure or cancellation occurred;
     * the file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_EXTRA_STATUS, status.name());

        if (fileName != null) {
            intent.putExtra(PARAM_EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(PARAM_EXTRA_PLAYLIST_ID, playlistId);
        }

        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PARAM_EXTRA_FILENAME, fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A null playlist or a null or empty file name fails at once with ERROR_SAVING; otherwise
     * status moves to SAVING, then to SAVED with a saved broadcast, or to ERROR_SAVING with an
     * error broadcast when the store throws.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so a CANCEL received meanwhile can mark it; onDestroy leaves it alone
        // while status is SAVING.
        playlistStore = new Playlist.Store(playlist);

        if (playlistStore != null) {
            try {
                playlistStore.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Lets other components supply the playlist that EXPAND expands and SAVE writes.
     */
    static void setCurrentPlaylist(Playlist playlist)  {
        currentPlaylist = playlist;
    }

    static String getActionPrefix() {
        return PACKAGE + ".";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Published before the file name is checked, so isLoading reports true while the
                // request runs.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(PARAM_EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillis =
                    intent.getLongExtra(PARAM_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                if ((fileName != null) && (!"".equals(fileName))) {
                    Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    // The flag and both helpers are checked because a CANCEL may have reached
                    // either the service or the object doing the work; a cancel outranks any
                    // result.
                    if (cancelled ||
                            ((playlistStore != null) && (playlistStore.isCancelled())) ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The loaded playlist becomes the shared current playlist only on
                                // success, before receivers are told its id.
                                currentPlaylist = playlist;
                                broadcastIntent.putExtra(PARAM_EXTRA_FILENAME, fileName);
                                broadcastIntent.putExtra(PARAM_EXTRA_PLAYLIST_ID, playlist.id);

                                localBroadcastManager.sendBroadcast(broadcastIntent);
                            }
                        } else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // STALE, NOT_FOUND or ERROR_LOADING.
                            broadcastIntent.putExtra(PARAM_EXTRA_STATUS, status.name());
                            broadcastIntent.putExtra(PARAM_EXTRA_FILENAME, fileName);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on whatever LOAD or setCurrentPlaylist left in the static field;
                // with nothing there the request fails with ERROR_EXPANDING and no id.
                Playlist sourcePlaylist = currentPlaylist;

                if (sourcePlaylist != null) {
                    Playlist playlist = null;
                    String playlistId = sourcePlaylist.id;
                    // Each id defaults to 0, so callers have to supply all four array resource
                    // ids, which are passed straight to getStringArray.
                    int filesResId = intent.getIntExtra(PARAM_EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(PARAM_EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(PARAM_EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(PARAM_EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String fileName = intent.getStringExtra(PARAM_EXTRA_FILENAME);
                    // A null file name passes the empty check, so with the flag set savePlaylist
                    // still runs and reports ERROR_SAVING; only an empty name suppresses the save.
                    final boolean saveAfterExpanding =
                        ((!"".equals(fileName)) &&
                            (intent.getBooleanExtra(PARAM_EXTRA_SAVE_AFTER_EXPANDING, false)));

                    if (!cancelled) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander =
                                new Playlist.Expander(sourcePlaylist.id, sourcePlaylist.name);

                            if (playlistExpander != null) {
                                String[] filesArray =
                                    resources.getStringArray(filesResId);
                                String[] titlesArray =
                                    resources.getStringArray(titlesResId);
                                String[] descriptionsArray =
                                    resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray =
                                    resources.getStringArray(trackTypesResId);

                                // The expander receives the source's id, name and descriptive
                                // fields, while the tracks come from the four resource arrays.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.image = sourcePlaylist.image;

                                playlist =
                                    playlistExpander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked even when expansion finished, so a late CANCEL
                    // discards the result without replacing currentPlaylist.
                    if (cancelled || ((playlistExpander != null) && (playlistExpander.isCancelled()))) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService hears of the new playlist before it replaces
                        // currentPlaylist and before the broadcast.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(PARAM_EXTRA_PLAYLIST_ID, playlist.id);

                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Saving runs after the expanded broadcast, so receivers learn of the
                        // expansion before the save ends; status then moves from EXPANDED through
                        // SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again itself; it writes currentPlaylist and fails with
                // ERROR_SAVING if none has been set.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                    intent.getStringExtra(PARAM_EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onDestroy() {
        // A store used for a save in progress is not marked cancelled here, so that save is not
        // flagged when the service is destroyed.
        if ((status != PlaylistStatus.SAVING) && (playlistStore != null)) {
            if ((playlistStore.state == Playlist.Store.State.STARTED) ||
                    (playlistStore.state == Playlist.Store.State.IN_PROGRESS)) {
                playlistStore.state = Playlist.Store.State.CANCELLED;
            }
        }

        // Only an expander that has started and not finished is cancelled.
        if ((playlistExpander != null) &&
                ((playlistExpander.state == Playlist.Expander.State.STARTED) ||
                (playlistExpander.state == Playlist.Expander.State.IN_PROGRESS))) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent == null) ? null : intent.getAction();

        if (ACTION_CANCEL.equals(action)) {
            // Unlike onDestroy, this marks the store cancelled even during a save.
            cancelled = true;

            if (playlistStore != null) {
                playlistStore.state = Playlist.Store.State.CANCELLED;
            }

            if (playlistExpander != null) {
                playlistExpander.cancel();
            }

            stopSelf();
        }

        // The intent is still handed to super, which queues it; onHandleIntent then does nothing
        // for the CANCEL action.
        return super.onStartCommand(intent, flags, startId);
    }
}
