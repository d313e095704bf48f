/*
 * Drives the screen's "set as" context menu under Robolectric and judges each outcome by three
 * things: the local broadcasts of the ringtone service, the last insert seen by a test media
 * provider, and the system setting together with the copied file. setUp mounts storage, registers
 * that provider, grants the storage permission and launches the screen, so setting a sound can
 * succeed from the start. Each test then takes away one precondition at a time (permission,
 * settings access, storage, a phone, a readable track). Group numbers 1 to 3 pick the sound type
 * and index SETTINGS, DIRS and FLAGS at group minus one.
 */
package com.garvevik.chickadee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Setting a track as ringtone, notification or alarm sound from the screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix of the service's broadcast actions; RINGTONE_SET, ERROR and the ERROR_MESSAGE extra
     * key are appended to it.
     */
    private static final String SERVICE = "com.garvevik.chickadee.SetRingtoneService.";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Ringtone, notification, alarm: the same order as DIRS and FLAGS, because all three arrays
     * are read at one index.
     */
    private static final String[] SETTINGS = {Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND,
            Settings.System.ALARM_ALERT};
    private static final String[] DIRS = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
            Environment.DIRECTORY_ALARMS};
    private static final String[] FLAGS = {MediaStore.Audio.AudioColumns.IS_RINGTONE,
            MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM};

    /**
     * Every RINGTONE_SET or ERROR intent received since setUp, in arrival order; tests clear it
     * between scenarios.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private Audio109745 activity;
    private Media media;

    /** The media provider's stand-in: records each insert and answers with a new entry's URI. */
    public static class Media extends ContentProvider {
        /**
         * The values and URI of the latest insert only; uri stays null until an insert happens,
         * which reportsAFailedCopy relies on.
         */
        ContentValues values;
        Uri uri;
        int count;

        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            this.values = values;
            // Counting inserts gives each one a new id, e.g. the second insert returns the given
            // URI with /2 appended, so assertSet can compare against the exact entry.
            return this.uri = ContentUris.withAppendedId(uri, ++count);
        }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registered under the media authority before the screen exists, so inserts made through
        // the app's content resolver reach this instance.
        media = Robolectric.buildContentProvider(Media.class).create(MediaStore.AUTHORITY).get();
        host = new Host();
        // Granted here so most tests skip the permission flow; asksForStoragePermissionFirst
        // denies it again.
        shadowOf(host.app).grantPermissions(STORAGE);
        activity = host.launch().get();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent filter only matches when it holds every category the intent lists, so the
        // default category is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** Picks "set as" group 1, 2 or 3 on a track of the list, as the context menu does. */
    private void select(int group, int track) {
        // The item id carries the track index and the group id the sound type.
        RoboMenuItem item = new RoboMenuItem(track);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        // Runs the started service and its broadcast before the caller asserts.
        host.idle();
    }

    /** The sound of group (1 ringtone, 2 notification, 3 alarm) is the newest entry, a copy of Chirp. */
    private void assertSet(int group) {
        int i = group - 1;
        // Only the newest broadcast counts, so earlier results in the same test do not hide a
        // failure.
        Intent last = broadcasts.get(broadcasts.size() - 1);
        assertEquals(SERVICE + "RINGTONE_SET", last.getAction());
        ContentValues entry = media.values;
        // The setting must hold the URI the provider returned for the newest insert.
        assertEquals(media.uri.toString(), Settings.System.getString(activity.getContentResolver(), SETTINGS[i]));
        assertEquals("Chirp", entry.getAsString(MediaStore.MediaColumns.TITLE));
        assertTrue(entry.getAsBoolean(FLAGS[i]));
        File file = new File(Environment.getExternalStoragePublicDirectory(DIRS[i]), "chirp.wav");
        assertEquals(file.getAbsolutePath(), entry.getAsString(MediaStore.MediaColumns.DATA));
        // The file must have exactly 2044 bytes, so a partial copy fails.
        assertEquals(2044, file.length());
    }

    private void clickPositive() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle();
    }

    private void setSettingsWritable(boolean writable) {
        // Settings access is driven through the WRITE_SETTINGS app op for this uid and package;
        // denial uses MODE_ERRORED.
        AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(),
                writable ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Adds a track to the screen's playlist and returns its index. */
    private int addTrack(AudioItem item) throws Exception {
        // The screen's playlist is private, so reflection reaches it; the new item's index is then
        // usable by select.
        Field field = Audio109745.class.getDeclaredField("playlist");
        field.setAccessible(true);
        Playlist playlist = (Playlist) field.get(activity);
        playlist.items.add(item);
        return playlist.size() - 1;
    }

    @Test
    public void setsEachSoundTypeOnAnAssetTrack() {
        // Each pass checks only the newest insert and broadcast, so every sound type is verified
        // on the same asset track in turn.
        for (int group = 1; group <= 3; group++) {
            select(group, 0);
            assertSet(group);
        }
    }

    @Test
    public void asksForStoragePermissionFirst() {
        shadowOf(host.app).denyPermissions(STORAGE);
        select(1, 0);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // A grant result of 0 is PERMISSION_GRANTED, which lets the pending request go on.
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{0});
        host.idle();
        assertSet(1);

        // With the rationale first; a refusal sets nothing and leaves nothing to resume.
        broadcasts.clear();
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        select(2, 0);
        clickPositive();
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A result of -1 is PERMISSION_DENIED; the request must be dropped here, not kept for
        // later.
        activity.onRequestPermissionsResult(2, new String[]{STORAGE}, new int[]{-1});
        shadowOf(host.app).grantPermissions(STORAGE);
        // Even with the permission now granted and a settings return arriving, nothing may resume.
        activity.onActivityResult(50, 0, null);
        host.idle();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void asksForWriteSettingsFirst() {
        setSettingsWritable(false);
        select(1, 0);
        clickPositive();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // 50 is the request code the screen's settings return is matched on in these tests.
        assertEquals(50, started.requestCode);
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", started.intent.getAction());
        setSettingsWritable(true);
        // The result code is 0, so only whether settings are writable on return decides the
        // outcome.
        activity.onActivityResult(50, 0, null);
        host.idle();
        assertSet(1);

        // Still not writable when the screen returns: the request is dropped.
        broadcasts.clear();
        setSettingsWritable(false);
        select(2, 0);
        clickPositive();
        // This first return, still not writable, drops the request, so the next return has nothing
        // left to run.
        activity.onActivityResult(50, 0, null);
        setSettingsWritable(true);
        activity.onActivityResult(50, 0, null);
        host.idle();
        assertTrue(broadcasts.isEmpty());
    }

    @Test
    public void refusesWhatCannotBeSet() throws Exception {
        // Unmounted storage is refused at once with a toast naming the sound type, and no
        // broadcast is expected.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Only its LIVE_STREAM type matters here; the refusal names the notification sound.
        int live = addTrack(new AudioItem("http://127.0.0.1:9/live", "Live", "", AudioItem.Type.LIVE_STREAM));
        select(2, live);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        TelephonyManager phone = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // With no phone radio only the ringtone is refused; the notification sound below still
        // goes through.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertTrue(broadcasts.isEmpty());
        // Without a phone the other sounds are still allowed.
        select(2, 0);
        assertSet(2);
    }

    @Test
    public void reportsAFailedCopy() throws Exception {
        // The asset does not exist, so the copy fails before anything is inserted or set.
        select(3, addTrack(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET)));
        assertEquals(SERVICE + "ERROR", broadcasts.get(0).getAction());
        // The error broadcast carries the copy-failure text under the ERROR_MESSAGE extra.
        assertEquals(activity.getString(R.string.ringtone_error_copy), broadcasts.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        assertNull(media.uri);
        assertNull(Settings.System.getString(activity.getContentResolver(), Settings.System.ALARM_ALERT));
    }
}
