package com.garvevik.chickadee;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;


/** The soundboard screen's jobs, driven through Audio109745 as the host starts it. */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    private Host host;
    private ActivityController<Audio109745> controller;
    private Audio109745 activity;
    private RecyclerView list;
    private SoundboardService service;

    @Before
    public void setUp() {
        host = new Host();
        controller = host.launch();
        activity = controller.get();
        list = activity.findViewById(R.id.recycler);
        service = host.service(SoundboardService.class);
    }

    private static List<String> rows(RecyclerView recycler) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            titles.add(((TextView) recycler.getChildAt(i).findViewById(R.id.track_row_title)).getText().toString());
        }
        return titles;
    }

    private List<String> contextMenu(View row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row.createContextMenu(menu);
        List<String> titles = new ArrayList<>(asList(menu.getHeaderTitle().toString()));
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    private View button(int id) {
        View view = new View(activity);
        view.setId(id);
        return view;
    }

    @Test
    public void opensWithTitleAndEveryTrack() {
        assertEquals(activity.getString(R.string.Audio109745_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals(asList("Chirp", "Whistle", "Trill"), rows(list));
        // The only listed screen is this one: no parent to go up to.
        assertFalse(activity.isParentReachable());
    }

    @Test
    public void tapOnRowPlaysItsTrack() {
        list.getChildAt(1).performClick();
        host.idle();
        assertTrue(service.isPlaying());
        assertEquals(((AudioListAdapter) list.getAdapter()).getItem(1), service.getCurrentItem());
    }

    @Test
    public void longPressOffersSoundsWithRingtoneOnlyOnPhones() {
        View row = list.getChildAt(2);
        assertTrue(row.isLongClickable());
        String ringtone = "Set as ringtone", notification = "Set as notification sound", alarm = "Set as alarm sound";
        assertEquals(asList("Trill", ringtone, notification, alarm), contextMenu(row));
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(asList("Trill", notification, alarm), contextMenu(row));
    }

    @Test
    public void repeatChoicesAreStoredGivenToServiceAndChecked() {
        Menu menu = shadowOf(activity).getOptionsMenu();
        SharedPreferences preferences = activity.getSharedPreferences("com.garvevik.chickadee.SoundBoardActivity", 0);
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < ids.length; i++) {
            assertTrue(activity.onOptionsItemSelected(menu.findItem(ids[i])));
            assertEquals(modes[i].name(), preferences.getString("REPEAT_MODE", null));
            assertEquals(modes[i], service.getRepeatMode());
            activity.onPrepareOptionsMenu(menu);
            assertTrue(menu.findItem(ids[i]).isChecked());
        }
    }

    @Test
    public void menuGoesToTrackSharesAndStops() {
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Listening to Chickadee Soundboard", send.getStringExtra(Intent.EXTRA_TEXT));
        list.getChildAt(0).performClick();
        host.idle();
        assertTrue(service.isPlaying());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.stop));
        host.idle();
        assertFalse(service.isPlaying());
    }

    @Test
    public void refreshExpandsThePlaylistWithSpinner() throws Exception {
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(activity.onOptionsItemSelected(refresh));
        assertTrue(refresh.isActionViewExpanded());
        assertEquals("com.garvevik.chickadee.Audio109745.PlaylistManager.action.EXPAND",
                shadowOf(host.app).peekNextStartedService().getAction());
        host.idleUntil(() -> !refresh.isActionViewExpanded());
        assertEquals(asList("Chirp", "Whistle", "Trill"), rows(list));
    }

    @Test
    public void repeatIndicatorCyclesWithToasts() {
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
                Playlist.RepeatMode.OFF};
        for (int i = 0; i < toasts.length; i++) {
            activity.onClick(button(R.id.indicator_repeat));
            assertEquals(activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(modes[i], service.getRepeatMode());
        }
    }

    @Test
    public void prevAndNextMoveOwnCursorOrNeedPlaylist() {
        // The service was given the screen's playlist on connecting; now it holds none.
        Playlist own = service.getPlaylist();
        service.setPlaylist(null);
        activity.onClick(button(R.id.next));
        activity.onClick(button(R.id.next));
        assertEquals(1, own.getCurrentIndex());
        activity.onClick(button(R.id.prev));
        assertEquals(0, own.getCurrentIndex());
        // A screen whose playlist has not arrived yet.
        Audio109745 loading = Robolectric.buildActivity(Audio109745.class).setup().get();
        loading.onClick(button(R.id.next));
        assertEquals(activity.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void stopUnbindsThePlayerAfterItDisconnected() throws Exception {
        Field field = Audio109745.class.getDeclaredField("serviceConnection");
        field.setAccessible(true);
        ServiceConnection connection = (ServiceConnection) field.get(activity);
        // The player's process died: the binding stays registered for its restart.
        connection.onServiceDisconnected(new ComponentName(activity, SoundboardService.class));
        controller.pause().stop();
        assertFalse(shadowOf(host.app).getBoundServiceConnections().contains(connection));
    }

    @Test
    @Config(qualifiers = "h220dp")
    public void scrollPositionIsStoredOnPauseAndRestored() {
        list.scrollToPosition(1);
        host.idle();
        assertEquals(1, ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
        controller.pause().stop().destroy();
        assertEquals(1, activity.getPreferences(0).getInt("listIndex", -1));
        RecyclerView again = host.launch().get().findViewById(R.id.recycler);
        assertEquals(1, ((LinearLayoutManager) again.getLayoutManager()).findFirstCompletelyVisibleItemPosition());
    }
}
