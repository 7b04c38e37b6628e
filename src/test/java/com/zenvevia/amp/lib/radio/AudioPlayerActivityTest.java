/*
 * Plays the zoo radio item against a stream served by the test's data service, with Robolectric's
 * shadow media player doing the playback. setUp registers the stream as a day-long live source,
 * records each player created, binds a playback service the test built itself and launches the app
 * past its Accept prompt. Each test then opens the radio and waits through playing() for the one
 * player to start. The tests cover pause and play, leaving with back, metadata parsing and a
 * stream that fails to open.
 */
package com.zenvevia.amp.lib.radio;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.zenvevia.amp.lib.AppProcess;
import com.zenvevia.amp.lib.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioPlayerActivityTest {
	/**
	 * Item id that opens the radio screen.
	 */
	private static final int ZOO_RADIO = 5005;
	@Rule
	public AppProcess host = AppProcess.notStarted();
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Every media player created while the test runs, filled by the create listener so the test
	 * can find the one the radio made.
	 */
	private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
	private String stream;

	@Before
	public void setUp() throws Exception {
		// The stream address is the data service's base address plus radio/stream/zooradio; the
		// same string is the data source the player is expected to use.
		stream = host.startDataService() + "radio/stream/zooradio";
		// What the player finds at the stream: a live stream (a day long here), ready at once.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo(24 * 3600 * 1000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// The playback service, created as the activity's start and bind would create it.
		Intent intent = new Intent(app, PlaybackService.class);
		// Created and bound by hand: bindService with this intent returns this service's binder,
		// so the radio works with this very service instance, and this must be set up before
		// launch.
		PlaybackService service = Robolectric.buildService(PlaybackService.class, intent).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, PlaybackService.class), service.onBind(intent));
		host.launch();
		// Taps Accept on the prompt the app shows after launch, before any test opens the radio.
		host.tap("Accept");
	}

	@Test
	public void theRadioPlaysTheStreamOfTheStationsPlayListAndTheButtonPausesAndPlaysIt() throws Exception {
		Activity radio = host.open(ZOO_RADIO);
		ShadowMediaPlayer player = playing();
		assertEquals(DataSource.toDataSource(stream), player.getDataSource());
		ImageButton button = (ImageButton) radio.findViewById(R.id.play_pause_button);
		// While playing, the button shows the pause image; a click pauses the player and shows the
		// play image, and a second click starts it again.
		assertEquals(R.drawable.rskin_pause_button_sel, shadowOf(button.getDrawable()).getCreatedFromResId());

		button.performClick();
		assertEquals(State.PAUSED, player.getState());
		assertEquals(R.drawable.rskin_play_button_sel, shadowOf(button.getDrawable()).getCreatedFromResId());
		button.performClick();
		assertEquals(State.STARTED, player.getState());
	}

	@Test
	public void backWhilePlayingAsksWhetherToKeepPlayingAndNoStopsTheRadio() throws Exception {
		Activity radio = host.open(ZOO_RADIO);
		ShadowMediaPlayer player = playing();

		// Back is sent as a key-down to the activity; answering No ends the player asynchronously,
		// hence the wait, and finishes the screen.
		radio.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.follow();
		assertTrue(host.describe(), host.getVisibleTexts().contains("Keep the radio playing after you leave this screen?"));
		host.tap("No");
		AppProcess.waitFor(() -> player.getState() == State.END);
		assertEquals(State.END, player.getState());
		assertTrue(radio.isFinishing());
	}

	@Test
	public void theStreamTitleFillsInArtistTitleAndAlbum() throws Exception {
		AudioPlayerActivity radio = (AudioPlayerActivity) host.open(ZOO_RADIO);
		playing();

		// The stream title is split on '~' into artist, title and album; a title with no '~', such
		// as 'Zoo News', leaves the song title empty.
		radio.onMetadataChange("StreamTitle='The Zoo Crew~Jungle Drums~Live at the Zoo';");
		host.follow();
		assertEquals("The Zoo Crew", ((TextView) radio.findViewById(R.id.song_artist)).getText().toString());
		assertEquals("Jungle Drums", ((TextView) radio.findViewById(R.id.song_title)).getText().toString());
		assertEquals("Live at the Zoo", ((TextView) radio.findViewById(R.id.song_album)).getText().toString());
		radio.onMetadataChange("StreamTitle='Zoo News';");
		host.follow();
		assertEquals("", ((TextView) radio.findViewById(R.id.song_title)).getText().toString());
	}

	@Test
	public void aStreamThatCannotBeOpenedIsReportedAndTheRadioDoesNotClaimToPlay() throws Exception {
		// Setting this data source now throws, so the radio reports an error in a dialog and its
		// button keeps the play image.
		ShadowMediaPlayer.addException(DataSource.toDataSource(stream), new IOException("connection refused"));
		Activity radio = host.open(ZOO_RADIO);
		AppProcess.waitFor(() -> host.getDialog() != null);
		host.follow();

		assertTrue(host.describe(), host.getVisibleTexts().contains("There was an error starting your radio."));
		ImageButton button = (ImageButton) radio.findViewById(R.id.play_pause_button);
		assertEquals(R.drawable.rskin_play_button_sel, shadowOf(button.getDrawable()).getCreatedFromResId());
	}

	/** The player the radio made, once it plays. */
	private ShadowMediaPlayer playing() throws InterruptedException {
		// Waits until a player exists and has started, then checks that the radio created exactly
		// one.
		AppProcess.waitFor(() -> !players.isEmpty() && shadowOf(players.get(0)).getState() == State.STARTED);
		host.follow();
		assertEquals(1, players.size());
		assertEquals(State.STARTED, shadowOf(players.get(0)).getState());
		return shadowOf(players.get(0));
	}
}
