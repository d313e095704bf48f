/*
 * Runs a soundboard screen that lists one playlist's tracks, plays them through a bound audio
 * service, and offers per-track actions such as setting a ringtone, sharing, caching and showing
 * track details. onCreate either builds the playlist from resource arrays or asks
 * Audio109745_PlaylistManager to load or expand it, and PlaylistManagerReceiver then swaps the
 * result into the shared playlist field. onStart binds the service and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so the two
 * must stay paired. Setting a system sound is a chain of steps (write-settings screen, storage
 * permission, SetRingtoneService) that carries pendingRequestCode and pendingItemId across the
 * asynchronous callbacks. Track details go through two managed dialogs: progress dialog 3 starts a
 * fetch, and its callback replaces it with info dialog 2.
 */
package com.garvevik.chickadee;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The class is its own click listener and the adapter's track-click and context-menu listener;
 * refreshList passes this for both adapter roles when it first creates the AudioListAdapter.
 */
@SuppressWarnings("deprecation")
public class Audio109745 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnTrackContextMenuListener, AudioListAdapter.OnTrackClickListener {
    private static boolean soundboardEnabled = true;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True while info dialog 2 should be visible. It is saved across recreation, cleared by the
     * dialog's OK and cancel handlers, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The track whose details are being fetched. It is set before showDialog(3), read by
     * onPrepareDialog, parcelled under "GettingTrackInfo", and cleared when the fetch finishes,
     * fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running fetch, assigned a ShoutcastMetadataTask, AssetTagsTask or UriTagsTask. The
     * progress dialog's cancel handler and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * These fields feed the info dialog rows; a null or empty value hides that row, its heading
     * and its divider.
     */
    String trackInfoArtist;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoYear;
    /**
     * Read from other threads as a volatile field. isStatusChanged compares a stream URI with it:
     * a live stream whose URI equals this value gets no metadata fetch and shows empty metadata
     * instead.
     */
    volatile String lastBadHtml;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set only in onRetainCustomNonConfigurationInstance, which runs for a configuration change,
     * and cleared at the end of onPause. onDestroy and onUserLeaveHint read it so that a rotation
     * does not stop playback.
     */
    private boolean configChanging;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text written to the track title view. It is kept even when the view is missing, so
     * onSaveInstanceState can carry an error message across recreation.
     */
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled in onStop so a background pass does not outlive the visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Asks for track 0 to play once both the playlist and the service are ready. refreshList and
     * the service connection each consume it; onCreate starts it at false.
     */
    private boolean pendingAutoPlay;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and also null when the menu drops
     * that item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Also means "progress requested before the menu existed". onCreateOptionsMenu replays it, and
     * it is saved as "StartProgressWhenActionReady".
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    private Playlist playlist;
    private PendingTask pendingDialogTask;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Position of this class in R.array.activity_000_classes, or -1 when it is not listed. It
     * selects the activity title used as share text when no track text is available.
     */
    int activityIndex = -1;
    /**
     * pendingRequestCode and pendingItemId hold the sound type code (1 ringtone, 2 notification, 3
     * alarm) and the track index while permission dialogs or the settings screen are open. -1 in
     * either field means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;
    private PlaybackMode repeatMode = PlaybackMode.STREAM;
    /**
     * Reused so that successive repeat-mode messages update one toast instead of queuing several.
     */
    private Toast toast = null;
    private int defaultPrimaryColor = -536870913;
    private int defaultAccentColor = -536870913;
    private int toolbarColor;
    /**
     * serviceBound becomes true on connect. serviceBinding marks a bindService call already made,
     * so onStart does not bind twice and onStop still unbinds a connection that is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * The three sound types start allowed and gate both the context-menu entries and the handling
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    /**
     * shareAllowed and shareAvailable start false and nothing in this class sets them, so the
     * context menu adds no share entry and onCreateOptionsMenu removes the share item.
     */
    private boolean shareAllowed = false;
    private boolean shareAvailable = false;
    /**
     * Blink state read and flipped by blinkRunnable.
     */
    private boolean textVisible = false;
    /**
     * Created with the activity, so runnables posted to it run on the UI thread. Dialog work from
     * fetch callbacks goes through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate. onPause compares it with the current rotation to tell
     * a rotation apart from leaving the screen.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none. The first of
     * refreshList or the service connection to see it plays that track and resets it.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item: the title followed by the non-empty artist, album and
     * year in parentheses. For example, title "Bell", artist "Quartet", empty album and empty year
     * give "Bell (Quartet)". An item without a title falls back to its URI, and a null item gives
     * empty text.
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail exists, so a bare title
                // stays "Bell" rather than "Bell ()".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // Remote items get their URI appended after a space so the recipient can open the
                // stream; local items share the title alone.
                text = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Even empty text is passed through the listening_to format. Callers test length against
        // the formatted result, not against text.
        return getString(R.string.listening_to, text);
    }

    /**
     * Sets one track as a system sound once storage write permission is held, and asks for that
     * permission first otherwise. Request codes 1, 2 and 3 map to the ringtone, notification and
     * alarm types of RingtoneManager.
     * onRequestPermissionsResult applies the same mapping when the answer arrives later.
     */
    private void requestStoragePermissionFor(int requestCode, int itemId) {
        // The pair is stored before anything else because the dialog listeners,
        // onRequestPermissionsResult and onActivityResult read it later.
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        // Any result but PERMISSION_GRANTED means the permission is not held yet. A granted one
        // falls through and acts at once.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale is due, the app explains it first and only requests
            // the permission after OK.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            // Any other button abandons the request and clears the pending pair.
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio109745.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio109745.this.pendingRequestCode);
                                return;
                            default:
                                Audio109745.this.pendingRequestCode = -1;
                                Audio109745.this.pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio109745.this.pendingRequestCode = -1;
                        Audio109745.this.pendingItemId = -1;
                    }
                });
                return;
            }
            // Without a rationale the system prompt appears directly. Its answer comes back to
            // onRequestPermissionsResult with the same code, where the stored item id is used.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission already held, so the sound is set at once and the pending pair is cleared.
        switch (requestCode) {
            case 1:
                setAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist JSON. Callers pass a maximum
     * age of one day or 0.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The result arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
        // PlaylistManagerReceiver handles. That receiver is registered in onStart, so a load
        // started earlier only reaches the screen once onStart has run.
        Intent intent = new Intent("com.garvevik.chickadee.Audio109745.PlaylistManager.action.LOAD", null, this,
                Audio109745_PlaylistManager.class);
        intent.putExtra("com.garvevik.chickadee.PlaylistManager.extra.FILENAME", "Audio109745_playlist.json");
        intent.putExtra("com.garvevik.chickadee.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. Artist, album and year are set to empty
     * strings so their rows hide, and the stream text goes in the shoutcast row.
     */
    private void fillShoutcastTrackInfo(AudioItem audioItem, ShoutcastMetadata metadata) {
        String shoutcastText;
        // The check uses reference identity, so only the very object returned by
        // ShoutcastMetadata.empty() counts as "no metadata".
        if (metadata != null && metadata != ShoutcastMetadata.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title goes below the stream title after a blank line. For example,
            // "Radio" with song "Tune" gives "Radio", an empty line, then "Tune". An empty song
            // title keeps the item title alone.
            this.trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + metadata.getSongTitle() : audioItem.title;
            // Five lines in a fixed order: status, current and unique listeners, peak, maximum,
            // bitrate. A status of 0 reads as offline and any other value as online.
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, metadata.peakListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, metadata.maxListeners))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, metadata.bitrate))
                    .toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Called from the metadata listener. Both references are cleared at once so a later cancel of
     * the progress dialog or a state save finds no fetch in flight.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The dialog switch is posted so it runs on the UI thread through the handler, not
            // inside the fetch callback.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the progress dialog entirely rather than hiding it,
                    // before info dialog 2 is prepared.
                    Audio109745.this.removeDialog(3);
                    Audio109745.this.fillShoutcastTrackInfo(audioItem, metadata);
                    // A new info dialog always opens scrolled to the top; only a restored one uses
                    // a saved offset.
                    Audio109745.this.trackInfoScrollY = 0;
                    Audio109745.this.showingTrackInfo = true;
                    Audio109745.this.showDialog(2);
                    Audio109745.this.isStatusChanged(audioItem.uri);
                }
            });
        }
    }

    /**
     * The new mode goes to the bound service, the current playlist and the preferences file.
     * loadRepeatMode reads that file first, so the choice outlives this screen.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.garvevik.chickadee.SoundBoardActivity", MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                // Stored as the enum name because loadRepeatMode parses it back with valueOf;
                // renaming a constant would make old saved values throw there.
                editor.putString("REPEAT_MODE", mode.name());
                // commit writes synchronously, so an immediate getRepeatMode, such as from
                // onPrepareOptionsMenu, sees the new value.
                editor.commit();
            }
        }
        // Menu selections pass null and show no toast; the repeat indicator passes a message
        // describing the new mode.
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument
     * (BUTTON_POSITIVE versus BUTTON_NEGATIVE). Dismissing by back goes to the separate cancel
     * listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create()
                .show();
    }

    /**
     * True for any non-null URI that differs from lastBadHtml. With lastBadHtml null, every
     * non-null URI counts as changed.
     */
    private boolean isStatusChanged(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * First step for devices where settings writes need user approval. OK opens the system page
     * for this package with request code 50, and onActivityResult continues with the storage
     * permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemId) {
        this.pendingRequestCode = requestCode;
        this.pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
                // Any button other than OK abandons the request and clears the stored pair.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.garvevik.chickadee"));
                        Audio109745.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default:
                        Audio109745.this.pendingRequestCode = -1;
                        Audio109745.this.pendingItemId = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                Audio109745.this.pendingRequestCode = -1;
                Audio109745.this.pendingItemId = -1;
            }
        });
    }

    /**
     * Hands newPlaylist to the bound service while keeping the track the service is already
     * playing selected, along with its position. It does nothing without a service or a new
     * playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkState();
                Playlist current = this.playlist;
                boolean equal;
                // Field-by-field comparison of this activity's playlist against the service's
                // copy. The same object counts as equal, and a null playlist fails the instanceof
                // test and counts as different.
                if (current != servicePlaylist) {
                    if (current instanceof Playlist) {
                        equal = ObjectUtils.equal(servicePlaylist.type, current.type)
                                && ObjectUtils.equal(servicePlaylist.id, current.id)
                                && ObjectUtils.equal(servicePlaylist.name, current.name)
                                && ObjectUtils.equal(servicePlaylist.folder, current.folder)
                                && ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                && ObjectUtils.equal(servicePlaylist.source, current.source)
                                && ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                && ObjectUtils.equal(servicePlaylist.lastModified, current.lastModified)
                                && ObjectUtils.equal(servicePlaylist.items, current.items)
                                && ObjectUtils.equal(servicePlaylist.activityClassName, current.activityClassName);
                    } else {
                        equal = false;
                    }
                } else {
                    equal = true;
                }
                // When they differ, the service is updated only if its playlist is the same
                // playlist as the new one. Otherwise the method returns before setPlaylist,
                // leaving the service on its other playlist.
                if (!equal) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is reused when it still points at the service's
                    // current item. Otherwise the item is searched for in the new playlist.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1
                            || !AudioItem.isSameItem(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        // The search starts from -1 so that a failed search leaves newPlaylist's
                        // own index untouched.
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (currentItem.equals(newPlaylist.items.get(n))) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                            // Fallback match by URI, ignoring case, for when equals fails. For
                            // example, "Bell.MP3" matches an entry "bell.mp3".
                            if (index == -1) {
                                String uri = currentItem.uri;
                                if (newPlaylist.items != null && uri != null) {
                                    int size = newPlaylist.items.size();
                                    for (int n = 0; n < size; n++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                            index = n;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Only an index inside the new playlist is applied; -1 or an out-of-range
                    // value is ignored.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback position so that swapping playlists does not
                // restart the current track.
                newPlaylist.trackPosition = this.audioService.getTrackPosition();
            }
            // Also reached when the service has no playlist yet; the new playlist is then
            // installed as it is.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 1;
        }
    }

    /**
     * False without a bound cache service or with a null or empty file name. Otherwise it checks
     * whether the file exists at the path the cache service builds for that name.
     */
    private boolean isCachedFilePresent(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(this.audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * The view is looked up lazily and cached. Layouts without R.id.time_current make this a
     * no-op.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    // Disabled UI hooks; these always report false.
    private static boolean isPlayerControlsEnabled() {
        return false;
    }

    private static boolean isNowPlayingTextEnabled() {
        return false;
    }

    private static boolean isCacheStatusEnabled() {
        return false;
    }

    private static boolean isPlaylistTitleEnabled() {
        return false;
    }

    /**
     * The text is stored before the view lookup so onSaveInstanceState keeps it even when the
     * layout has no title view.
     */
    private void setStatusText(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }

    /**
     * Selects the track in the playlist, then starts the service's play action with that index.
     * This happens only when the adapter has an item there and the service is bound.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 1;
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.garvevik.chickadee.extra.TRACK_INDEX", index);
            startService(intent);
            // Forces setStatusText to look the view up again.
            this.trackTitleView = null;
            // An unbound service is bound here as well. serviceBinding is set first so onStop
            // unbinds even if the connection has not completed.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * soundType must be a RingtoneManager type that getSoundTypeName accepts: TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM; other values throw there. Checks run in order: external
     * storage mounted, a playlist present, a valid index, not a live stream, and for
     * TYPE_RINGTONE a device with telephony. The work itself is done by
     * SetRingtoneService, whose broadcasts SetRingtoneReceiver receives.
     */
    private void setAsSound(int index, int soundType) {
        // Each failed check ends with a long toast naming the reason. For a bad sound type,
        // getSoundTypeName throws before that toast appears.
        if (isExternalStorageMounted()) {
            if (this.playlist != null) {
                AudioItem audioItem = this.playlist.isValidIndex(index) ? this.playlist.getItem(index) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's folder and the RingtoneManager type travel as
                        // extras; SetRingtoneService does the copying and registration.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.garvevik.chickadee.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.garvevik.chickadee.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.garvevik.chickadee.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to the display name used in toasts such as "unable to set ... on
     * a live stream".
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                // Only the three types above are valid. For example, 3 throws
                // IllegalArgumentException with "Invalid type: 3".
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Soundboard";
    }

    /**
     * Lower-cases the activity type and adds a suffix: "Soundboard" becomes "soundboard_event".
     */
    private static String getEventName() {
        return "Soundboard".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio109745_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen can be reached for the "material" style.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Starts rebuilding the playlist from resource arrays. A playlist shell with this screen's id
     * and modes is handed to the manager through its static setter first, then an EXPAND intent
     * carries the array resource ids. The result comes back as PLAYLIST_EXPANDED, or as ERROR with
     * ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.garvevik.chickadee.Audio109745.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio109745_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        // Same id as the resource-built playlist in onCreate, so both paths describe the same
        // playlist.
        builder.id = "Audio109745/playlist_0";
        builder.type = Playlist.Type.MANUAL;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio109745_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.garvevik.chickadee.PlaylistManager.extra.FILES_RES_ID", R.array.Audio109745_track_files);
        intent.putExtra("com.garvevik.chickadee.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio109745_track_titles);
        intent.putExtra("com.garvevik.chickadee.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio109745_track_descriptions);
        intent.putExtra("com.garvevik.chickadee.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio109745_track_types);
        intent.putExtra("com.garvevik.chickadee.PlaylistManager.extra.FILENAME", "Audio109745_playlist.json");
        // Asks the manager to write the expanded playlist to the JSON file that loadPlaylist reads
        // back.
        intent.putExtra("com.garvevik.chickadee.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows the spinner now, or records that one is due if the menu is not built yet.
        showRefreshProgress();
    }

    /**
     * Puts the current playlist into the list. The adapter is created on first use and reused
     * after that, then the saved scroll position is restored and any pending auto-play is handled.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        if (this.playlist != null && this.audioService != null) {
            boolean samePlaylist;
            // An explicit track from the launching intent takes priority over pendingAutoPlay.
            if (this.autoPlayTrack >= 0) {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Plays when the service is stopped, or when it is paused on a different playlist.
                // && binds tighter than ||, so a paused service on the same playlist is left
                // alone.
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(this.autoPlayTrack);
                }
                // Consumed even when nothing played, so the track does not start on a later
                // refresh.
                this.autoPlayTrack = -1;
            } else if (!this.pendingAutoPlay) {
                // With nothing pending and no explicit track, the method ends here.
                return;
            } else {
                samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }

    /**
     * The saved preference wins. loadRepeatMode only returns null when getSharedPreferences does,
     * so the playlist and service fallbacks apply only then, with OFF as the last resort.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode savedMode = loadRepeatMode();
        return savedMode != null ? savedMode
                : this.playlist != null ? this.playlist.repeatMode
                : this.audioService != null ? this.audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * The local starts as SEQUENTIAL and is never null, so this returns SEQUENTIAL every time and
     * the fallbacks are not reached.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        return mode != null ? mode
                : this.playlist != null ? this.playlist.shuffleMode
                : this.audioService != null ? this.audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * A missing key reads as OFF. A stored string that names no RepeatMode makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences sharedPreferences =
                getSharedPreferences("com.garvevik.chickadee.SoundBoardActivity", MODE_PRIVATE);
        return sharedPreferences != null
                ? Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * getPreferences is the activity's own preferences file, separate from the repeat-mode file.
     * The "listIndex" default of 0 scrolls to the top.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int position = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            // -1 means no item is fully visible, for example in an empty list, and is stored as 0.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    editor.commit();
                }
            }
        }
    }

    /**
     * "Playing" here means the service holds this screen's playlist, whether or not audio is
     * running. The receivers and the prev/next buttons use it to decide whether the service or the
     * local playlist gets the action.
     */
    private boolean isPlaylistPlaying() {
        return this.audioService != null && this.playlist != null
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for writing system settings, so the answer is true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED. A read-only mount fails this test.
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Phone type PHONE_TYPE_NONE means no telephony. A missing
     * TelephonyManager is treated as having a phone.
     */
    private boolean hasTelephony() {
        boolean hasPhone = true;
        // "phone" is the telephony service name.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasPhone = false;
        }
        return hasPhone;
    }

    /**
     * With the menu item present, the action view expands now and nothing is left pending. Without
     * it, refreshInProgress stays true so onCreateOptionsMenu can expand it later.
     */
    private void showRefreshProgress() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        this.refreshInProgress = pending;
    }

    private void hideRefreshProgress() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.refreshInProgress = false;
    }

    /**
     * The playlist is handed over through the manager's static slot before the SAVE intent starts,
     * because the intent carries only the file name. The manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.garvevik.chickadee.Audio109745.PlaylistManager.action.SAVE", null, this,
                Audio109745_PlaylistManager.class);
        intent.putExtra("com.garvevik.chickadee.PlaylistManager.extra.FILENAME", "Audio109745_playlist.json");
        Audio109745_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio109745_activity_title);
        this.recyclerView = findViewById(R.id.recycler);
        // The list size does not depend on its contents, so RecyclerView can skip re-measuring on
        // data changes.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Class names in the array are relative to the package, so the entry "Audio109745" matches
        // "com.garvevik.chickadee.Audio109745". The first match wins, and no match leaves -1.
        if (this.activityIndex == -1) {
            String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
            String name = getClass().getName();
            String prefix = getPackageName() + ".";
            int length = classNames.length;
            int index = -1;
            int n = 0;
            while (n < length) {
                if (name.equals(prefix + classNames[n])) {
                    index = n;
                    break;
                }
                n++;
            }
            this.activityIndex = index;
        }
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The key must match the one onSaveInstanceState writes.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
            // A fetch in flight at save time marks the restore. The playlist is then loaded with a
            // maximum age of 0, as is done for a visible info dialog.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // Pushes a restored error or status message back into the view.
                setStatusText(this.statusText);
            }
            // The refresh spinner state is restored but not shown yet; onCreateOptionsMenu replays
            // it once the menu item exists.
            this.refreshInProgress = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which means no auto-play.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is already loading, no second load starts here; its broadcast will
        // update the screen.
        if (!Audio109745_PlaylistManager.isLoading(this)) {
            // An expandable playlist comes from the saved JSON through the manager. Otherwise it
            // is built straight from the resource arrays below and shown at once.
            this.playlistExpandable = Playlist.isExpandable(this);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // One day. A track-info dialog being restored passes 0 instead.
                long maxAge = DateUtils.DAY_IN_MILLIS;
                if (this.showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio109745/playlist_0";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                // The four arrays are parallel: entry n of each describes track n.
                builder.setTracks(resources.getStringArray(R.array.Audio109745_track_files),
                        resources.getStringArray(R.array.Audio109745_track_titles),
                        resources.getStringArray(R.array.Audio109745_track_descriptions),
                        resources.getStringArray(R.array.Audio109745_track_types));
                builder.type = Playlist.Type.MANUAL;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshList();
            }
        } else {
            // A fresh start computes the refresh flags. A restore keeps the values read from the
            // bundle.
            if (bundle == null) {
                this.needRefreshAction = Playlist.isExpandable(this);
                this.playlistExpandable = this.needRefreshAction;
            }
            // A running expansion shows the spinner, or records it for the menu.
            if (Audio109745_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
        // Captured here so onPause can tell a rotation, where the value differs, from leaving the
        // screen.
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress shown while its data
     * is fetched. Any other id goes to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Kept in a field because onPrepareDialog fills it and onSaveInstanceState reads
                // its scroll offset.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // Clearing the flag on OK or cancel stops a later recreation from
                        // reopening the dialog.
                        Audio109745.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Audio109745.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the fetch and discards the dialog. With no
                // fetch running, for example once results have arrived, it does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (Audio109745.this.trackInfoTask != null) {
                            Audio109745.this.trackInfoTask.cancel(true);
                            Audio109745.this.trackInfoTask = null;
                            Audio109745.this.pendingTrackItem = null;
                            Audio109745.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * The share item stays only when sharing is available and is then pinned to the toolbar. The
     * refresh item stays only when the playlist can be expanded, and a pending spinner is shown on
     * it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.soundboard_list_options_menu, menu);
        if (this.shareAvailable) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDestroy() {
        // Stops playback when the activity is really finishing. During a configuration change
        // configChanging is true and the music continues.
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        // The fetch is cancelled so its callback does not try to show a dialog on a destroyed
        // activity.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            // This option always answers with the "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can return to
                // it through refreshList.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Each repeat choice is handled only with a playlist present; otherwise handled stays
            // false and the superclass gets the item.
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share: {
                String shareText = "";
                // The service's now-playing text is preferred, except when it equals the
                // placeholder no_track string. A remote current item adds its URI after a space.
                if (this.audioService != null && this.audioService.hasNowPlaying()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(this.playlist.getCurrentItem());
                }
                // When no text could be built, the share falls back to "listening to" plus this
                // screen's title.
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, ActivityTitles.get(this, this.activityIndex)) : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle options are not handled here and fall through to the superclass.
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * For dialog 2, artist, album, year, stream info and description each show with their heading
     * and divider only when non-empty. Otherwise they are set to GONE, so no blank space remains.
     * For dialog 3, this starts the fetch whose callback replaces the progress dialog with dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The dialog is filled only while showingTrackInfo is set and its view exists;
            // otherwise it keeps its previous contents.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the track_has_no_title placeholder rather than a blank
                    // line.
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Posted so the scroll runs after the new text is laid out.
                        // trackInfoScrollY is 0 for a fresh dialog and the saved offset after
                        // recreation.
                        final ScrollView scrollView = this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio109745.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the fetch for pendingTrackItem. Every path ends by showing dialog 2
            // or by removing dialog 3.
            final AudioItem audioItem = this.pendingTrackItem;
            if (audioItem != null) {
                // Live streams get Shoutcast metadata instead of file tags. A URI equal to
                // lastBadHtml skips the network fetch and shows empty metadata.
                if (audioItem.type.isLiveStream()) {
                    if (isStatusChanged(audioItem.uri)) {
                        this.pendingTrackItem = audioItem;
                        ShoutcastMetadataTask.Listener metadataListener = new ShoutcastMetadataTask.Listener() {
                            @Override
                            public void onMetadataLoaded(ShoutcastMetadata metadata) {
                                Audio109745.this.showTrackInfoDialog(audioItem, metadata);
                            }
                        };
                        ShoutcastMetadataTask metadataTask = new ShoutcastMetadataTask(metadataListener);
                        this.trackInfoTask = metadataTask;
                        // The task gets the stream URI, and its listener goes through
                        // showTrackInfoDialog.
                        metadataTask.execute(new String[]{audioItem.uri});
                        return;
                    }
                    showTrackInfoDialog(audioItem, ShoutcastMetadata.empty());
                    return;
                }
                this.pendingTrackItem = audioItem;
                TrackInfoTask.Listener tagsListener = new TrackInfoTask.Listener() {
                    @Override
                    public void onTagsLoaded(TrackTags tags) {
                        Audio109745.this.removeDialog(3);
                        Audio109745.this.trackInfoTitle = audioItem.title;
                        Audio109745.this.trackInfoAlbum = tags != null ? tags.album : "";
                        Audio109745.this.trackInfoArtist = tags != null ? tags.artist : "";
                        Audio109745.this.trackInfoYear = tags != null ? tags.year : "";
                        Audio109745.this.trackInfoShoutcast = "";
                        Audio109745.this.trackInfoDescription = audioItem.description;
                        Audio109745.this.trackInfoScrollY = 0;
                        Audio109745.this.showingTrackInfo = true;
                        Audio109745.this.showDialog(2);
                        // Clearing both fields last marks the fetch as finished, so
                        // onSaveInstanceState no longer parcels the item.
                        Audio109745.this.trackInfoTask = null;
                        Audio109745.this.pendingTrackItem = null;
                    }
                };
                // Assets are opened by path under the playlist folder. For example, folder
                // "sounds" and URI "bell.mp3" give "sounds/bell.mp3", and a null or empty folder
                // uses the URI alone.
                if (audioItem.isAsset()) {
                    AssetTagsTask assetTask = new AssetTagsTask(tagsListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String fileName = audioItem.uri;
                        String folder = this.playlist.folder;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // openFd throws IOException when the asset cannot be opened; the catch
                        // below ends the fetch.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        // On failure nothing is shown. The progress dialog removal is posted so it
                        // runs after the current showDialog call returns.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Audio109745.this.removeDialog(3);
                                    Audio109745.this.showingTrackInfo = false;
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is read from its URI.
                UriTagsTask uriTask = new UriTagsTask(tagsListener);
                this.trackInfoTask = uriTask;
                uriTask.execute(new String[]{audioItem.uri});
                return;
            }
            // With no pending item, for example after a restore without "GettingTrackInfo", the
            // progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio109745.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                // The checked entry follows getRepeatMode, so it reflects the saved preference.
                // Any mode other than ONE_TRACK or ALL_TRACKS checks "off".
                Playlist.RepeatMode mode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onTrackClick(int index) {
        // A negative index does not refer to a list row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int index) {
        // The group id encodes the action (1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // item id carries the track index; onContextItemSelected decodes both. An invalid index
        // adds no entries.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (this.ringtoneAllowed && hasTelephony()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int color, int secondaryColor) {
        // A color of -1 leaves toolbarColor unchanged.
        if (color != -1) {
            this.toolbarColor = color;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on return. An EXPANDED status rebuilds from
        // resources, and SAVED reloads the JSON with a one-day maximum age.
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio109745_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        this.repeatMode = PodcastPreferences.getPlaybackMode(this);
        // Binding happens once per start. The guard also covers a bind that playTrack started but
        // that has not connected yet.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.garvevik.chickadee.soundboard.action.START", null, this,
                    SoundboardService.class);
            intent.putExtra("com.garvevik.chickadee.extra.PLAYER_TYPE", 1);
            // BIND_AUTO_CREATE also creates the service if it is not running.
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when null, and onStop nulls it after
        // unregistering. This keeps registration and removal one-to-one across start and stop
        // cycles.
        if (this.audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.garvevik.chickadee.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.garvevik.chickadee.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.garvevik.chickadee.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.garvevik.chickadee.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.garvevik.chickadee.broadcast.ERROR");
            audioServiceFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioServiceFilter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.garvevik.chickadee.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.garvevik.chickadee.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on every stop unless a save is already running.
        if (this.playlistExpandable && !Audio109745_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if (this.serviceBound || this.serviceBinding) {
            // A binding still pending or disconnected stays registered, so it is unbound too. The
            // flags are reset alongside the unbind, because onServiceDisconnected is not called
            // for a voluntary unbind.
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // Cached view references are dropped so the next lookups find the current views.
        this.trackTitleView = null;
        this.progressSeekBar = null;
        // Collapses the refresh spinner and clears refreshInProgress.
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The item is parcelled only while a fetch is in flight; onCreate treats its presence as a
        // restore of the track-info flow.
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is read from the dialog so the restored dialog opens at the same
        // place.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onUserLeaveHint() {
        // Leaving through home or a similar action stops playback unless a configuration change is
        // under way.
        if (this.audioService != null && !this.configChanging && this.audioService.isPlaying()) {
            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The system calls this only when the activity is recreated for a configuration change.
        // The flag set here is still true in onDestroy, which then leaves playback running.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. With
        // access granted and a complete pending pair, the flow moves on to the storage permission
        // step; without access the pair is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemId != -1) {
                    requestStoragePermissionFor(this.pendingRequestCode, this.pendingItemId);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are this class's storage requests and map to the ringtone, notification and
     * alarm types. An empty grantResults counts as refused. The pending pair is cleared whatever
     * the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                // Codes this class does not use are passed to the superclass.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingItemId = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // For these menus the item id is the track index, so -1 means no track and goes to the
        // superclass.
        int itemId = menuItem.getItemId();
        if (itemId != -1) {
            int groupId = menuItem.getGroupId();
            // Group 6 opens track info: the item is stored and progress dialog 3 starts the fetch
            // in onPrepareDialog.
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        if (this.ringtoneAllowed) {
                            // Write-settings access is checked before the storage permission. When
                            // it is missing, the settings screen comes first and onActivityResult
                            // resumes the chain.
                            if (canWriteSettings()) {
                                requestStoragePermissionFor(1, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(1, itemId);
                        }
                        break;
                    case 2:
                        if (this.notificationAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionFor(2, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(2, itemId);
                        }
                        break;
                    case 3:
                        if (this.alarmAllowed) {
                            if (canWriteSettings()) {
                                requestStoragePermissionFor(3, itemId);
                                break;
                            }
                            requestWriteSettingsPermission(3, itemId);
                        }
                        break;
                    case 4:
                        if (this.shareAllowed) {
                            Intent shareIntent = null;
                            if (this.playlist != null) {
                                // Builds the same text as getListeningToText, with the
                                // activity-title fallback, and sends it as plain text.
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String shareText = getListeningToText(selected);
                                    String text = shareText.length() == 0
                                            ? getString(R.string.listening_to,
                                            ActivityTitles.get(this, this.activityIndex)) : shareText;
                                    shareIntent = new Intent("android.intent.action.SEND");
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                            .show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        break;
                    // Downloads a cacheable, non-live track and then plays it. The play request is
                    // wrapped in a PendingIntent that the download carries as its autoplay action.
                    case 11:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                // Fresh request codes keep each PendingIntent distinct, so a later
                                // download does not reuse an earlier play request.
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = this.playlist;
                                String title = selected.title;
                                Intent playIntent = new Intent("com.garvevik.chickadee.audio.action.PLAY", null, this,
                                        AudioService.class);
                                playIntent.putExtra("com.garvevik.chickadee.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.garvevik.chickadee.extra.PLAYER_TYPE", 1);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.garvevik.chickadee.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.garvevik.chickadee.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio109745_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.garvevik.chickadee.extra.TITLE", title);
                                }
                                // The play request also carries a PendingIntent for the manager's
                                // load intent on the same JSON file.
                                Intent loadIntent = Audio109745_PlaylistManager.createLoadIntent(this,
                                        "Audio109745_playlist.json");
                                playIntent.putExtra("com.garvevik.chickadee.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    // A bound cache service takes the request directly; otherwise
                                    // a DOWNLOAD intent starts the service with the same autoplay
                                    // PendingIntent.
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.download(selected.uri, false, true, autoplayIntent);
                                    } else {
                                        Intent downloadIntent = new Intent(
                                                "com.garvevik.chickadee.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.garvevik.chickadee.extra.FROM_URI", selected.uri);
                                        downloadIntent.putExtra("com.garvevik.chickadee.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.garvevik.chickadee.extra.AUTOPLAY_INTENT",
                                                autoplayIntent);
                                        startService(downloadIntent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                            .show();
                                }
                            }
                        }
                        break;
                    // Queues a download without autoplay, either through the bound cache service
                    // or through a DOWNLOAD intent.
                    case 12:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
                                if (this.audioCacheService == null) {
                                    Intent downloadIntent = new Intent("com.garvevik.chickadee.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.garvevik.chickadee.extra.FROM_URI", selected.uri);
                                    downloadIntent.putExtra("com.garvevik.chickadee.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                } else {
                                    this.audioCacheService.queueDownload(selected.uri);
                                }
                            }
                        }
                        break;
                    // Only a download that is queued or running is cancelled. The cancel intent
                    // names the URI, the current time and the cache file.
                    case 13:
                        if (this.playlist != null && this.audioCacheService != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                AudioCacheService cacheService = this.audioCacheService;
                                String uri = selected.uri;
                                if (cacheService.cache != null && uri != null && uri.length() > 0) {
                                    CacheItem.Status status = cacheService.cache.getStatus(uri);
                                    if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                        Intent cancelIntent = new Intent(
                                                "com.garvevik.chickadee.FileDownloader.action.CANCEL", null,
                                                cacheService.getApplicationContext(), FileDownloader.class);
                                        cancelIntent.putExtra("com.garvevik.chickadee.extra.FROM_URI", uri);
                                        cancelIntent.putExtra("com.garvevik.chickadee.extra.TIMESTAMP",
                                                System.currentTimeMillis());
                                        cancelIntent.putExtra("com.garvevik.chickadee.extra.AUDIO_CACHE_FILENAME",
                                                cacheService.currentFilename);
                                        cacheService.startService(cancelIntent);
                                    }
                                }
                            }
                        }
                        break;
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    // Pause and stop act only when the service holds this playlist and the chosen
                    // track is its current one; other tracks are ignored.
                    case 16:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 1;
                            this.audioService.setPlayWhenReady(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    case 17:
                        if (this.audioService != null && this.playlist != null
                                && this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.playerType = 1;
                            this.audioService.setPlayWhenReady(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass()));
                        }
                        break;
                    // Stops the track if it is the one playing, and sets its cache value to 0 when
                    // a cache service is bound. The list is redrawn only when something changed.
                    case 18:
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSamePlaylist(this.audioService.getPlaylist())
                                    && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.playerType = 1;
                                this.audioService.setPlayWhenReady(false);
                                this.audioService.stopPlayback();
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.setItemValue(this.playlist.getItemUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.audioCacheService != null) {
                                this.audioCacheService.setItemValue(this.playlist.getItemUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    // Deletes the track's cached copy, directly or through a DELETE intent.
                    case 19:
                        if (this.playlist != null) {
                            AudioItem selected = this.playlist.getItem(itemId);
                            if (selected != null) {
                                if (this.audioCacheService == null) {
                                    Intent deleteIntent = new Intent("com.garvevik.chickadee.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.garvevik.chickadee.extra.FROM_URI", selected.uri);
                                    startService(deleteIntent);
                                } else {
                                    this.audioCacheService.deleteItem(selected.uri);
                                }
                            }
                        }
                        break;
                    default:
                        // Unknown groups go to the superclass, while every handled group reports
                        // true.
                        return super.onContextItemSelected(menuItem);
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    this.pendingTrackItem = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Refreshes the seek bar and elapsed time, then posts itself again after 1000 ms while the
     * service is playing. It stops rescheduling once playback ends, and a position of -1 shows
     * "0:00".
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Audio109745.this.audioService != null) {
                if (Audio109745.this.progressSeekBar != null) {
                    int position = Audio109745.this.audioService.getCurrentPosition();
                    if (position != -1) {
                        Audio109745.this.progressSeekBar.setProgress(position);
                        Audio109745.this.setCurrentTimeText(formatTime(position));
                    } else {
                        Audio109745.this.progressSeekBar.setProgress(position);
                        Audio109745.this.setCurrentTimeText("0:00");
                    }
                    if (Audio109745.this.audioService.isPlaying()) {
                        Audio109745.this.progressSeekBar.postDelayed(Audio109745.this.progressRunnable, 1000L);
                    }
                    return;
                }
                isPlayerControlsEnabled();
            }
        }
    };

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play installs this playlist in the service and starts its selected index, or 0
            // without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 1;
                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.garvevik.chickadee.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.garvevik.chickadee.extra.PLAYER_TYPE", 1);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service. Otherwise
                // only the local selection moves and the list is redrawn.
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this,
                            this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.Trigger.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                getString(R.string.audio_shuffle_is_off);
            } else if (id == R.id.indicator_repeat) {
                // Each tap advances one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, then back to
                // OFF, with a toast naming the new mode.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops playback when the screen is paused while playing and the rotation matches the one
        // seen at creation. A changed rotation is taken for a configuration change and playback
        // continues.
        if (this.audioService != null && this.audioService.isPlaying()) {
            Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
            if (defaultDisplay != null) {
                int rotation = defaultDisplay.getRotation();
                if (this.displayRotation == rotation) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
        }
        // The scroll position is saved on every pause so restoreScrollPosition can return to it.
        saveScrollPosition();
        this.configChanging = false;
    }

    /**
     * Reconciles cache entries for every playlist track with storage and with the service's
     * playback state in the background. It returns whether anything changed, and onPostExecute
     * redraws the list. activity must be set before execute, since doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio109745 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.audioCacheService != null) {
                String storageState = Environment.getExternalStorageState();
                // A read-only mount still counts as readable for checking cached files.
                boolean storageReadable = "mounted".equals(storageState) || "mounted_ro".equals(storageState);
                boolean downloadAllowed = NetworkUtils.isDownloadAllowed();
                if (this.activity.audioService != null) {
                    boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in so no track
                    // here counts as current.
                    AudioItem currentItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            // Compares normalized URIs ignoring case, so two spellings of the same
                            // address still match.
                            boolean isCurrent = currentItem != null && audioItem.uri != null && currentItem.uri != null
                                    && AudioItem.normalizeUri(audioItem.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(currentItem.uri));
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A downloaded flag whose file is gone or unreadable is cleared. A
                                // DOWNLOADED status without the flag either gains the flag or
                                // falls back to NONE, depending on whether the file exists.
                                if (cacheItem.downloaded) {
                                    if (!(storageReadable && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                    if (storageReadable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.Status status = cacheItem.status;
                                // Queued items are queued again while downloads are allowed, but
                                // only cacheable non-live ones.
                                if (downloadAllowed && status == CacheItem.Status.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused.
                            if (samePlaylist && isCurrent) {
                                if (this.activity.audioService.isPlaying()) {
                                    this.activity.audioCacheService.setItemStatus(uri,
                                            this.activity.audioService.isStreaming() ? CacheItem.Status.STREAMING
                                            : CacheItem.Status.PLAYING);
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; entries that need no change skip
                    // the changed flag.
                    int size = this.activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = this.activity.playlist.getItem(index);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageReadable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only for an uncancelled pass that changed something.
            if (!isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The service instance comes from the binder's serviceRef.
            Audio109745.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio109745.this.serviceBound = true;
            isPlayerControlsEnabled();
            if (Audio109745.this.playlist != null && Audio109745.this.audioService != null) {
                Playlist servicePlaylist = Audio109745.this.audioService.getPlaylist();
                // When the service already has a non-empty playlist that is the same playlist, the
                // service's copy is adopted so its index and position show here. A non-empty
                // different playlist is left alone on both sides.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (Audio109745.this.playlist.isSamePlaylist(servicePlaylist)) {
                        Audio109745.this.playlist = servicePlaylist;
                        Audio109745.this.audioService.playerType = 1;
                        Audio109745.this.audioService.setPlayWhenReady(isCacheStatusEnabled());
                        isCacheStatusEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) Audio109745.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // An empty service receives this screen's playlist.
                    Audio109745.this.audioService.setPlaylist(Audio109745.this.playlist);
                    Audio109745.this.audioService.playerType = 1;
                    Audio109745.this.audioService.setPlayWhenReady(isCacheStatusEnabled());
                }
                isCacheStatusEnabled();
                // An explicit track from the intent plays first and clears both auto-play
                // requests; otherwise a pending auto-play starts track 0.
                if (Audio109745.this.autoPlayTrack >= 0) {
                    Audio109745.this.playTrack(Audio109745.this.autoPlayTrack);
                    Audio109745.this.autoPlayTrack = -1;
                    Audio109745.this.pendingAutoPlay = false;
                    return;
                }
                if (Audio109745.this.pendingAutoPlay) {
                    Audio109745.this.playTrack(0);
                    Audio109745.this.pendingAutoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference.
            Audio109745.this.serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Makes "audio_cache.dat" the active cache. When a different file is active, it is
            // registered and saved before the switch; when no name is set, selectCache is called
            // with true.
            Audio109745.this.audioCacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            Audio109745.this.cacheServiceBound = true;
            AudioCacheService cacheService = Audio109745.this.audioCacheService;
            if ("audio_cache.dat".length() > 0) {
                if (cacheService.cache != null) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if (cacheService.currentFilename == null || cacheService.currentFilename.length() <= 0) {
                            cacheService.selectCache("audio_cache.dat", true);
                        } else {
                            AudioCacheService.registerCache(cacheService.currentFilename, cacheService.cache);
                            cacheService.save(cacheService.currentFilename);
                            cacheService.selectCache("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.selectCache("audio_cache.dat", false);
                }
            }
            AudioCacheService mergeService = Audio109745.this.audioCacheService;
            // Merge this activity's own cache file into the shared cache once.
            if ("Audio109745_cache.dat".length() > 0 && !AudioCacheService.isMarkedNotFound(mergeService, "Audio109745_cache.dat")
                    && !"Audio109745_cache.dat".equals(mergeService.currentFilename)) {
                Intent intent = new Intent(mergeService, AudioCacheLoader.class);
                intent.putExtra("com.garvevik.chickadee.extra.FILENAME", "Audio109745_cache.dat");
                intent.putExtra("com.garvevik.chickadee.extra.MERGE_AND_DELETE", true);
                mergeService.startService(intent);
            }
            isCacheStatusEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio109745.this.cacheServiceBound = false;
            Audio109745.this.pendingDialogTask = null;
            isCacheStatusEnabled();
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.garvevik.chickadee.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.garvevik.chickadee.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheStatusEnabled();
        }
    }

    /**
     * Toggles the elapsed-time text between VISIBLE and INVISIBLE on each run.
     * INVISIBLE keeps the layout slot, so nothing around it shifts.
     */
    private RepeatingRunnable blinkRunnable = new RepeatingRunnable(new Runnable() {
        @Override
        public final void run() {
            if (Audio109745.this.currentTimeView != null) {
                // The current flag is applied and then flipped. Since textVisible starts false,
                // the first run hides the text, the second shows it, and so on.
                Audio109745.this.currentTimeView.setVisibility(
                        Audio109745.this.textVisible ? View.VISIBLE : View.INVISIBLE);
                Audio109745.this.textVisible = !Audio109745.this.textVisible;
            }
        }
    });

    /**
     * Handles the playlist manager's answers. LOADED and EXPANDED replace the playlist, NOT_LOADED
     * starts an expansion from resources, and an ERROR of ERROR_EXPANDING hides the spinner. SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action);
            boolean updateService = false;
            if (loaded) {
                // Checked before the playlist is replaced, so this compares the service with the
                // previous playlist. A service with no playlist or the same one is updated with
                // the new one.
                if (Audio109745.this.audioService != null && (Audio109745.this.audioService.getPlaylist() == null
                        || Audio109745.this.audioService.getPlaylist().isSamePlaylist(Audio109745.this.playlist))) {
                    updateService = true;
                }
                // The mode preferences are read before the swap and reapplied, because the loaded
                // playlist carries whatever modes were saved with it.
                Playlist.RepeatMode repeat = Audio109745.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio109745.this.getShuffleMode();
                Playlist loadedPlaylist = Audio109745_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Audio109745.this.playlist = loadedPlaylist;
                    Audio109745.this.playlist.repeatMode = repeat;
                    Audio109745.this.playlist.shuffleMode = shuffle;
                    Audio109745.this.syncServicePlaylist(Audio109745.this.playlist);
                    Audio109745.this.refreshList();
                    // The loaded playlist is saved back through the manager after being shown.
                    Audio109745.this.savePlaylist();
                    if (updateService) {
                        Audio109745.this.audioService.setPlaylist(Audio109745.this.playlist);
                        Audio109745.this.audioService.playerType = 1;
                    }
                    isPlaylistTitleEnabled();
                    isPlayerControlsEnabled();
                    isCacheStatusEnabled();
                }
                return;
            }
            if ("com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved playlist, the list is rebuilt from resources, which ends
                // in PLAYLIST_EXPANDED or ERROR.
                Audio109745.this.expandPlaylist();
                return;
            }
            if ("com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio109745.this.audioService != null && (Audio109745.this.audioService.getPlaylist() == null
                        || Audio109745.this.audioService.getPlaylist().isSamePlaylist(Audio109745.this.playlist))) {
                    updateService = true;
                }
                Playlist.RepeatMode repeat = Audio109745.this.getRepeatMode();
                Playlist.ShuffleMode shuffle = Audio109745.this.getShuffleMode();
                Playlist expandedPlaylist = Audio109745_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    Audio109745.this.playlist = expandedPlaylist;
                    Audio109745.this.playlist.repeatMode = repeat;
                    Audio109745.this.playlist.shuffleMode = shuffle;
                    Audio109745.this.syncServicePlaylist(Audio109745.this.playlist);
                    Audio109745.this.refreshList();
                    if (updateService) {
                        Audio109745.this.audioService.setPlaylist(Audio109745.this.playlist);
                        Audio109745.this.audioService.playerType = 1;
                    }
                    isCacheStatusEnabled();
                }
                // The spinner is hidden even when the manager returned no playlist.
                Audio109745.this.hideRefreshProgress();
                return;
            }
            if (!"com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.garvevik.chickadee.Audio109745.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.garvevik.chickadee.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that names no
                    // PlaylistStatus.
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio109745.this.hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reacts to service broadcasts only while the service holds this screen's playlist.
     * STATE_CHANGED redraws the list, POSITION_CHANGED moves the seek bar, and ERROR shows its
     * message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Audio109745.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.garvevik.chickadee.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.garvevik.chickadee.extra.STATE");
                intent.getIntExtra("com.garvevik.chickadee.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Audio109745.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("com.garvevik.chickadee.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio109745.this.progressSeekBar != null) {
                    // The seek position defaults to 0 when the extra is missing, and the same
                    // value drives both the bar and the time text.
                    int position = intent.getIntExtra("com.garvevik.chickadee.extra.SEEK_POSITION", 0);
                    Audio109745.this.progressSeekBar.setProgress(position);
                    Audio109745.this.setCurrentTimeText(formatTime(position));
                    return;
                }
                isPlayerControlsEnabled();
                return;
            }
            if ("com.garvevik.chickadee.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingTextEnabled();
                return;
            }
            if (!"com.garvevik.chickadee.broadcast.TRACK_CHANGED".equals(action)
                    && "com.garvevik.chickadee.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.garvevik.chickadee.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio109745.this.setStatusText(message);
                }
            }
        }
    }
}
