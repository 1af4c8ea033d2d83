/*
 * Checks what the main screen shows once opened: its track rows, control colours and an options
 * menu checked from saved modes. It also checks the text handed to share intents, both from the
 * options menu and from a row's long-press menu. Each test calls open itself, so it can seed
 * preferences first. sharedText and entries turn the started intent and the latest dialog into
 * plain strings for single assertions.
 */
package com.elrizo.RomanticSongs2019;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.telephony.TelephonyManager;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
	private ActivityController<Audio577076> screen;
	private Audio577076 activity;

	@Before
	public void setUp() {
		Host.install();
	}

	/**
	 * The activity is built here rather than in setUp, so optionsMenuChecksSavedModes can write
	 * preferences before the screen reads them.
	 */
	private void open() {
		screen = Robolectric.buildActivity(Audio577076.class).setup();
		activity = screen.get();
		Host.pump();
	}

	/**
	 * The options menu belongs to the toolbar, so its items are found there and not through the
	 * activity's own menu.
	 */
	private Menu optionsMenu() {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	private String sharedText() {
		// Takes the next started activity from the queue and requires it to be a send intent; each
		// call consumes one started activity.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		return sent.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithRowsAndControls() {
		open();
		assertEquals("no track", ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
		assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
		RecyclerView list = activity.findViewById(R.id.recycler);
		assertEquals(5, list.getAdapter().getItemCount()); // three tones, then the two of more.m3u
		assertEquals("Tone Two", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
		assertEquals("A middle test tone", ((TextView) list.getChildAt(1).findViewById(R.id.description)).getText().toString());
		assertEquals("Romantic Songs", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
		// white reads best on the dark toolbar colour (#283593); indicators are halfway between
		assertEquals(new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN),
				((ImageView) activity.findViewById(R.id.play)).getColorFilter());
		// Halfway between white and the toolbar colour, channel by channel: red (0xff+0x28)/2 =
		// 0x93, green (0xff+0x35)/2 = 0x9a, blue (0xff+0x93)/2 = 0xc9, rounding down.
		assertEquals(new PorterDuffColorFilter(Color.rgb(0x93, 0x9a, 0xc9), PorterDuff.Mode.SRC_IN),
				((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
	}

	@Test
	public void optionsMenuChecksSavedModes() {
		// Preference file and keys must match the names the screen reads at startup; the values
		// are the enum names SHUFFLE and ALL_TRACKS.
		RuntimeEnvironment.getApplication().getSharedPreferences("com.elrizo.RomanticSongs2019.AudioActivity",
				Context.MODE_PRIVATE).edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
		open();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertFalse(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void gotoCurrentTrackToastsAndShareNamesTheApp() {
		open();
		// Nothing is playing right after opening, so the screen answers with a toast instead of
		// scrolling.
		optionsMenu().performIdentifierAction(R.id.goto_current_track, 0);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		optionsMenu().performIdentifierAction(R.id.share, 0);
		// With no current track, the share text names the app instead of a song.
		assertEquals("Listening to Romantic Songs 2019", sharedText());
	}

	private AlertDialog longPressRow(int row) {
		((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(row).performLongClick();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Joins the dialog title and every list entry with '|', so a whole menu is compared in one
	 * assertion.
	 */
	private static String entries(AlertDialog menu) {
		ListAdapter entries = menu.getListView().getAdapter();
		StringBuilder text = new StringBuilder(shadowOf(menu).getTitle());
		for (int i = 0; i < entries.getCount(); i++)
			text.append('|').append(entries.getItem(i));
		return text.toString();
	}

	@Test
	public void longPressOpensTrackMenuAndSharesTheTrack() {
		open();
		assertEquals("Tone Two|Track info|Set as ringtone|Set as notification sound|Set as alarm sound|Share",
				entries(longPressRow(1)));
		// Without a phone radio the ringtone entry is dropped. In the shorter list, entry 3 is
		// Share (0 Track info, 1 notification, 2 alarm, 3 Share).
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
				.setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		AlertDialog menu = longPressRow(0);
		assertEquals("Tone One|Track info|Set as notification sound|Set as alarm sound|Share", entries(menu));
		shadowOf(menu).clickOnItem(3);
		assertEquals("Listening to Tone One", sharedText());
	}

	@Test
	public void shareNamesThePlayingTrack() {
		open();
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Tapping a row starts that track, which bolds its title and makes it the one named by
		// share.
		list.getChildAt(1).performClick();
		Host.pump();
		assertEquals(Typeface.DEFAULT_BOLD, ((TextView) list.getChildAt(1).findViewById(R.id.title)).getTypeface());
		assertEquals(Typeface.DEFAULT, ((TextView) list.getChildAt(0).findViewById(R.id.title)).getTypeface());
		optionsMenu().performIdentifierAction(R.id.share, 0);
		assertEquals("Listening to Tone Two", sharedText());
	}
}
