/*
 * Drives the soundboard screen under Robolectric with a fresh Host for each test, then checks the
 * state of the SoundboardService the screen is bound to. Each helper feeds one kind of input into
 * the activity and then calls host.idle, so that started services, loopers and self-stopped
 * services settle before anything is asserted. The four kinds are a click by view id, a context
 * item, an options item, and time passed on the main looper. Because Host gives every source a
 * one-second length, elapse(1100) is enough to end one track. One test starts AudioService
 * directly with a play intent and polls with idleUntil until the player runs.
 */
package com.garvevik.chickadee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/**
 * Playback as the soundboard screen drives it: the bound SoundboardService playing the playlist's
 * assets, and AudioService's play-after-load for the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix of the extra keys AudioService reads; the play test appends TRACK_INDEX, PLAYLIST_ID
     * and PLAYLIST_LOAD_INTENT to it.
     */
    private static final String EXTRA = "com.garvevik.chickadee.extra.";
    private Host host;
    private ActivityController<Audio109745> controller;
    private Audio109745 activity;
    private SoundboardService service;
    private String[] titles;

    @Before
    public void setUp() {
        // A new Host clears the app's static registries and binds the services again, so nothing
        // carries over from an earlier test.
        host = new Host();
        // launch takes the activity through setup and idles, so the playlist is in place and the
        // service is bound before the first step.
        controller = host.launch();
        activity = controller.get();
        // Host keeps one instance per service class and binds through the same map, so this is the
        // same object the screen talks to.
        service = host.service(SoundboardService.class);
        // Titles in playlist order, indexed by the same row numbers passed to context().
        titles = activity.getResources().getStringArray(R.array.Audio109745_track_titles);
    }

    /**
     * Ends the screen and the players, so the receivers and running services that the app keeps
     * in static registries do not reach into the next test.
     */

    private void click(int id) {
        // A bare view carrying only the id stands in for the button, so onClick can only go by the
        // id.
        View view = new View(activity);
        view.setId(id);
        activity.onClick(view);
        host.idle();
    }

    private void context(int group, int index) {
        // The RoboMenuItem's id carries the row index and its group the action, and both reach
        // onContextItemSelected.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.idle();
    }

    private void option(int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        host.idle();
    }

    private void elapse(long millis) {
        // Moving the main looper's clock forward runs the player callbacks due by then; the idle
        // that follows handles any service starts they cause.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.idle();
    }

    private boolean playing() {
        // A track counts as playing here only when the service says playing and not paused.
        return service.isPlaying() && !service.isPaused();
    }

    private String current() {
        return service.getCurrentItem().title;
    }

    @Test
    public void tapOnRowPlaysItsTrackAndRedrawsList() {
        RecyclerView list = activity.findViewById(R.id.recycler);
        final boolean[] redrawn = {false};
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                redrawn[0] = true;
            }
        });
        // Row 1 is used so that the title compared is not that of the first track.
        View row = list.getChildAt(1);
        row.performClick();
        host.idle();
        assertTrue(playing());
        assertEquals(((TextView) row.findViewById(R.id.track_row_title)).getText().toString(), current());
        // onChanged fires only if the adapter reported a data change after the tap.
        assertTrue(redrawn[0]);
    }

    @Test
    public void contextGroupsPlayPauseAndStopOnlyTheCurrentTrack() {
        // Trace: group 14 on row 2 starts track 2. Groups 16 and 17 on row 0 leave it playing,
        // while on row 2 they pause and stop it. Group 15 on row 2 resumes it, and on row 1 after
        // the stop it makes track 1 current.
        context(14, 2);
        assertTrue(playing());
        assertEquals(titles[2], current());
        context(16, 0);
        assertTrue(playing());
        context(16, 2);
        assertTrue(service.isPaused());
        context(15, 2);
        assertTrue(playing());
        context(17, 0);
        assertTrue(playing());
        context(17, 2);
        assertTrue(service.isStopped());
        context(15, 1);
        assertEquals(titles[1], current());
        context(18, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void optionsStopAndTransportButtons() {
        click(R.id.play);
        assertTrue(playing());
        assertEquals(titles[0], current());
        click(R.id.next);
        assertEquals(titles[1], current());
        click(R.id.prev);
        assertEquals(titles[0], current());
        assertTrue(playing());
        click(R.id.pause);
        assertTrue(service.isPaused());
        click(R.id.play);
        assertTrue(playing());
        click(R.id.stop);
        assertTrue(service.isStopped());
        // Playback is started again so the options-menu stop has something to stop.
        click(R.id.play);
        option(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void endedTrackMovesOnByRepeatMode() {
        context(14, 1);
        // With repeat off, track 1 ends after 1000 ms and track 2 follows; the next 1100 ms ends
        // the last track and nothing follows, so the service stops.
        elapse(1100);
        assertTrue(playing());
        assertEquals(titles[2], current());
        elapse(1100);
        assertTrue(service.isStopped());

        option(R.id.repeat_mode_single);
        context(14, 1);
        elapse(1100);
        assertTrue(playing());
        assertEquals(titles[1], current());
        // In single-track repeat the ended track starts again, so 100 ms past its end it is near
        // its start, under 500 ms.
        assertTrue(service.getCurrentPosition() < 500);

        option(R.id.repeat_mode_all);
        context(14, 2);
        elapse(1100);
        assertTrue(playing());
        // In all-tracks repeat the end of the last track (index 2) wraps to index 0.
        assertEquals(titles[0], current());
    }

    @Test
    public void leavingStopsPlaybackButRotationKeepsIt() {
        context(14, 0);
        // Both userLeaving and a plain pause end in a stopped service.
        controller.userLeaving();
        host.idle();
        assertTrue(service.isStopped());

        context(14, 0);
        controller.pause();
        host.idle();
        assertTrue(service.isStopped());

        controller.resume();
        context(14, 0);
        WindowManager windowManager = (WindowManager) activity.getSystemService("window");
        shadowOf(windowManager.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Configuration configuration = new Configuration(activity.getResources().getConfiguration());
        configuration.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity while the service keeps playing track 0.
        controller.configurationChange(configuration);
        host.idle();
        assertTrue(playing());
        assertEquals(titles[0], current());
        // The recreated screen is bound to the same service.
        activity = controller.get();
        option(R.id.stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void unplayableTrackShowsErrorAsStatus() {
        // The provider now gives no media info for any source, so track 1 cannot be played; the
        // service stops and the status line shows the unable-to-play text with the title.
        ShadowMediaPlayer.setMediaInfoProvider(source -> null);
        context(14, 1);
        assertTrue(service.isStopped());
        TextView status = activity.findViewById(R.id.track_title);
        assertEquals(activity.getString(R.string.playback_unable_to_play, titles[1]), status.getText().toString());
        // The Host's decoder back: the service plays again after the failure.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        context(14, 0);
        assertTrue(playing());
    }

    @Test
    public void playOfUnheldPlaylistLoadsItThenPlays() throws Exception {
        final AudioService audio = host.service(AudioService.class);
        // The play intent names the screen's playlist by id and carries a PendingIntent that
        // starts the manager's load of the saved file; Host hands that started intent to the
        // manager as well.
        Intent play = new Intent(audio.getPlayAction(), null, host.app, AudioService.class);
        play.putExtra(EXTRA + "TRACK_INDEX", 2);
        play.putExtra(EXTRA + "PLAYLIST_ID", service.getPlaylist().id);
        play.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 0,
                Audio109745_PlaylistManager.createLoadIntent(host.app, "Audio109745_playlist.json"), 0));
        host.app.startService(play);
        // The load and the play after it do not finish in one idle, so the condition is polled
        // with real waits.
        host.idleUntil(() -> audio.isPlaying() && !audio.isPaused());
        // The player ends up with a playlist of the screen's id, at index 2.
        assertEquals(service.getPlaylist().id, audio.getPlaylist().id);
        assertEquals(titles[2], audio.getCurrentItem().title);
    }

    @Test
    public void nextAtEndDoesNothingPauseThenPlayResumesNowPlayingText() {
        String noTrack = activity.getString(R.string.no_track);
        // Before any track is chosen, the now-playing text is the no-track string.
        assertEquals(noTrack, service.getNowPlayingText());
        context(14, 2);
        assertEquals(titles[2], service.getNowPlayingText());
        // 400 ms into the track, so that a later position of at least 400 shows a resume rather
        // than a restart.
        elapse(400);
        // Repeat OFF: no track after the last, so it plays on.
        click(R.id.next);
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        click(R.id.pause);
        click(R.id.play);
        assertTrue(playing());
        assertEquals(titles[2], current());
        assertTrue(service.getCurrentPosition() >= 400);
        click(R.id.stop);
        // After stop the text falls back to the no-track string.
        assertEquals(noTrack, service.getNowPlayingText());
    }
}
