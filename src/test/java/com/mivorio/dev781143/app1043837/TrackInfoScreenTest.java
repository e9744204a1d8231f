/*
 * Drives the playlist screens' track-info entries (context group 6) and ringtone entries (groups 1
 * to 3) end to end under Robolectric. Each test opens a screen through open(), which records the
 * controller for teardown. After setup, open() redirects AsyncTask work into the background list,
 * so a lookup runs only when runTasks() drains it. select() fires a menu choice by group and row,
 * and info() checks that the progress dialog was replaced by the info dialog. Live-stream cases
 * bind a local server on port 8000 through server(), while ringtone cases first set the media
 * provider, the write-settings app op and the storage permission.
 */
package com.mivorio.dev781143.app1043837;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Track info (context group 6) and the ringtone entries (groups 1-3) through the screens. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoScreenTest
{
	/**
	 * The live track's URL on the port server() binds; the screen records it in lastBadHtml when
	 * the status fetch fails.
	 */
	private static final String STREAM = "http://localhost:8000/stream";
	/**
	 * Granted through the shadow application so the ringtone entries find storage access already
	 * allowed instead of asking for it.
	 */
	private static final String WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

	private AppHarness h;
	/**
	 * Lookups captured from the overridden executor, kept in submission order; nothing here runs
	 * until runTasks(), so a test can cancel or inspect a lookup first.
	 */
	private final List<Runnable> background = new ArrayList<>();
	/**
	 * Every controller open() built, so tearDown can take each screen down even when a test fails
	 * partway.
	 */
	private final List<ActivityController<?>> screens = new ArrayList<>();

	@Before
	public void setUp()
	{
		h = new AppHarness();
		// The playlist is set through a static call, so it is cleared to keep one test's screen
		// from carrying into the next.
		Audio604461_PlaylistManager.setCurrentPlaylist(null);
		// Mounted storage is the baseline; refusalsOnlyToast switches it to removed to reach the
		// no-storage refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@After
	public void tearDown()
	{
		for (ActivityController<?> screen : screens)
		{
			// Screens are torn down before the shadows are reset below, so nothing they hold
			// outlives the stubs.
			screen.pause().stop().destroy();
		}
		// Resetting the metadata, data-source and AsyncTask shadows keeps stubs registered by one
		// test out of the next.
		ShadowMediaMetadataRetriever.reset();
		DataSource.reset();
		ShadowPausedAsyncTask.reset();
	}

	private <T extends Activity> ActivityController<T> open(Class<T> type) throws Exception
	{
		// setup() takes the screen through create, start and resume while the default executor is
		// still in place.
		ActivityController<T> screen = Robolectric.buildActivity(type).setup();
		screens.add(screen);
		// Startup work is flushed before the executor swap, so only tasks the test itself triggers
		// land in background.
		h.drain();
		// From here on lookups wait until runTasks(), so a test can act while one is running
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		return screen;
	}

	/** The host on localhost:8000; waits while another build's test holds the port. */
	private static LocalHttpServer server() throws Exception
	{
		// Attempts 0 to 99 sleep 300 ms after a BindException, and the attempt with i == 100
		// rethrows it, so a busy port is waited on for about 30 seconds before the test fails.
		for (int i = 0; ; i++)
		{
			try
			{
				return new LocalHttpServer(8000);
			}
			catch (BindException e)
			{
				if (i == 100)
				{
					throw e;
				}
				Thread.sleep(300);
			}
		}
	}

	/** Audio604461 with its M3U expanded: rows 2 and 3 are url tracks. */
	private ActivityController<Audio604461> open604461() throws Exception
	{
		// The server lives only while the screen opens; closing it at the end of the block frees
		// port 8000 for the next server() call.
		try (LocalHttpServer server = server())
		{
			return open(Audio604461.class);
		}
	}

	/**
	 * The fake item's id is the row and its group id is the context group; calling the handler
	 * directly stands in for a long-press menu choice. Example: select(screen, 6, 3) asks for the
	 * info of row 3.
	 */
	private static void select(Activity screen, int group, int row)
	{
		RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(group);
		screen.onContextItemSelected(item);
	}

	/** Runs the lookups the screen started, then the main looper. */
	private void runTasks()
	{
		while (!background.isEmpty())
		{
			// Taking from the head runs tasks in submission order, and a task that queues another
			// is run by this same loop before the looper goes idle.
			background.remove(0).run();
		}
		h.idle();
	}

	/** Runs the lookup behind the progress dialog (3); returns the info dialog (2) that replaced it. */
	private Dialog info(Activity screen)
	{
		// The lookup must still be pending when this is called, so the latest dialog has to be the
		// progress dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		runTasks();
		// Dismissing alone would leave dialog 3 registered, so this proves the screen removed it
		// once the lookup finished.
		assertNull(shadowOf(screen).getDialogById(3));
		Dialog info = shadowOf(screen).getDialogById(2);
		// Being the latest dialog rules out a stale info dialog left over from an earlier lookup.
		assertSame(info, ShadowDialog.getLatestDialog());
		assertTrue(info.isShowing());
		return info;
	}

	private static String text(Dialog dialog, int id)
	{
		TextView view = (TextView)dialog.findViewById(id);
		// A hidden field reads as null, which is how tests assert that the screen hid a field, for
		// example artist_text on a live stream.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	@Test
	public void liveStreamInfoShowsTheServerStatus() throws Exception
	{
		try (LocalHttpServer server = server())
		{
			Audio604458 screen = open(Audio604458.class).get();
			// Row 3 of Audio604458 is the live stream.
			select(screen, 6, 3);
			Dialog info = info(screen);
			// With a status read, the title is the stream name and the current song separated by a
			// blank line.
			assertEquals("Live radio\n\nExample Song", text(info, R.id.title_text));
			assertEquals("Status: online\nListeners: 3 of 5\nPeak listeners: 10\nMax listeners: 100\nBitrate: 128 kbps",
					text(info, R.id.shoutcast_text));
			assertEquals("The radio host's live stream", text(info, R.id.description_text));
			assertNull(text(info, R.id.artist_text));
			assertNull(screen.lastBadHtml);
		}
	}

	@Test
	public void liveStreamInfoAfterAnotherTrackShowsTheStream() throws Exception
	{
		try (LocalHttpServer server = server())
		{
			Audio604458 screen = open(Audio604458.class).get();
			// Row 2's dialog is closed with OK first, to show that the later stream lookup does
			// not reuse the earlier track's info.
			select(screen, 6, 2);
			((AlertDialog)info(screen)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			select(screen, 6, 3);
			Dialog info = info(screen);
			assertEquals("Live radio\n\nExample Song", text(info, R.id.title_text));
			assertNotNull(text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void failedStatusPageIsSkippedOnTheNextLookup() throws Exception
	{
		Audio604458 screen;
		// -3: the page is no status line
		try (LocalHttpServer server = server())
		{
			// A body that is not a status line makes the fetch fail with code -3.
			server.serve("/7.html", "text/html", "junk");
			screen = open(Audio604458.class).get();
			select(screen, 6, 3);
			runTasks();
		}
		// The failing URL is remembered on the screen after the block has closed the server.
		assertEquals(STREAM, screen.lastBadHtml);
		// The progress dialog stays up until the user cancels it
		shadowOf(screen).getDialogById(3).cancel();
		h.idle();

		// The same URL now opens the dialog without fetching the status
		select(screen, 6, 3);
		assertTrue(background.isEmpty());
		Dialog info = info(screen);
		// Without a status, the title is the bare stream name and the status field is hidden.
		assertEquals("Live radio", text(info, R.id.title_text));
		assertNull(text(info, R.id.shoutcast_text));
		assertEquals("The radio host's live stream", text(info, R.id.description_text));

		// -1: nothing listens on the port any more
		screen.lastBadHtml = null;
		// Clearing lastBadHtml makes the screen fetch again; with the server closed the connection
		// fails and the URL is recorded once more.
		select(screen, 6, 3);
		runTasks();
		assertEquals(STREAM, screen.lastBadHtml);
	}

	@Test
	public void bundledAndRemoteTracksShowTheirTags() throws Exception
	{
		// The screen opens its own descriptor: match the asset by its offset in the APK
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		// The asset's descriptor and offset give the same DataSource key the screen's retriever
		// will build from its own descriptor.
		AssetFileDescriptor fd = h.app.getAssets().openFd("Audio604461/playlist_1043837_781143_604461/tone_g4.wav");
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
		ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		// Remote tracks are keyed by their URL, so only the album is stubbed for the track at row
		// 3.
		ShadowMediaMetadataRetriever.addMetadata("http://localhost:8000/track2.wav",
				MediaMetadataRetriever.METADATA_KEY_ALBUM, "Radio Tones");

		Audio604461 screen = open604461().get();
		select(screen, 6, 0);
		Dialog info = info(screen);
		assertEquals("Tone G4", text(info, R.id.title_text));
		assertEquals("Tone Maker", text(info, R.id.artist_text));
		// The album is not stubbed for the asset, so the field is hidden.
		assertNull(text(info, R.id.album_text));
		assertEquals("2024", text(info, R.id.year_text));
		assertEquals("A one second tone at 392 Hz", text(info, R.id.description_text));

		// An expanded M3U entry is a url track
		select(screen, 6, 3);
		info = info(screen);
		assertEquals("Radio Tone E5", text(info, R.id.title_text));
		assertNull(text(info, R.id.artist_text));
		assertEquals("Radio Tones", text(info, R.id.album_text));
		// The finished lookup clears metadataTask.
		assertNull(screen.metadataTask);
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception
	{
		Audio604461 screen = open604461().get();
		select(screen, 6, 2);
		// The task is captured before the cancel so its state can be checked after the queued work
		// has run.
		TrackInfoTask<?, ?> task = screen.metadataTask;
		ShadowDialog.getLatestDialog().cancel();
		// Running the queued work after the cancel shows that a cancelled lookup opens no info
		// dialog.
		runTasks();
		assertTrue(task.isCancelled());
		assertNull(shadowOf(screen).getDialogById(3));
		assertNull(shadowOf(screen).getDialogById(2));
		assertNull(screen.pendingTrackItem);
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void noPendingTrackClosesTheProgressWithAToast() throws Exception
	{
		Audio604461 screen = open604461().get();
		// Asking for the progress dialog with no selected track makes it close itself and show a
		// toast.
		screen.showDialog(3);
		h.idle();
		assertNull(shadowOf(screen).getDialogById(3));
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
		assertFalse(screen.showingTrackInfo);
	}

	@Test
	public void lookupAndDialogSurviveRecreation() throws Exception
	{
		// Robolectric keeps showDialog's dialogs out of the saved state, so each restored screen is
		// asked for the dialog as Activity.restoreManagedDialogs would.
		ActivityController<Audio604461> controller = open604461();
		select(controller.get(), 6, 0);
		// The screen is recreated while the lookup is still queued, and the pending track must
		// survive in the new instance.
		controller.recreate();
		Audio604461 screen = controller.get();
		assertEquals("Tone G4", screen.pendingTrackItem.title);
		// Showing dialog 3 on the new screen starts the lookup again for the restored track.
		screen.showDialog(3);
		Dialog info = info(screen);
		assertEquals("Tone G4", text(info, R.id.title_text));

		controller.recreate();
		screen = controller.get();
		assertTrue(screen.showingTrackInfo);
		screen.showDialog(2);
		info = ShadowDialog.getLatestDialog();
		// The recreated info dialog belongs to the new screen, not the destroyed one.
		assertSame(screen, info.getOwnerActivity());
		assertEquals("Tone G4", text(info, R.id.title_text));
		assertEquals("A one second tone at 392 Hz", text(info, R.id.description_text));
	}

	//
	// Ringtones, through Audio604458's groups 1, 2, 3
	//

	private Audio604458 ringtoneScreen(boolean canWrite, boolean storage) throws Exception
	{
		// With no provider for the media authority, inserts fall back to the resolver's recording,
		// whose statements the tests read back.
		ShadowContentResolver.registerProviderInternal("media", null);
		setCanWrite(canWrite);
		if (storage)
		{
			shadowOf(h.app).grantPermissions(WRITE_STORAGE);
		}
		return open(Audio604458.class).get();
	}

	private void setCanWrite(boolean allowed)
	{
		AppOpsManager appOps = (AppOpsManager)h.app.getSystemService(Context.APP_OPS_SERVICE);
		// Settings.System.canWrite reads this app op; the assert below checks that the shadow
		// honours the mode.
		shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), h.app.getPackageName(),
				allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
		assertEquals(allowed, Settings.System.canWrite(h.app));
	}

	private Uri defaultUri(int type)
	{
		return RingtoneManager.getActualDefaultRingtoneUri(h.app, type);
	}

	@Test
	public void entriesSetTheDefaultRingtoneNotificationAndAlarm() throws Exception
	{
		Audio604458 screen = ringtoneScreen(true, true);
		String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.Audio.AudioColumns.IS_ALARM};
		int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
		List<Uri> rows = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (int group = 1; group <= 3; group++)
		{
			select(screen, group, 0);
			h.drain();
			// The resolver's recording fallback numbers its inserted rows 1, 2, 3
			List<ShadowContentResolver.InsertStatement> inserts = shadowOf(h.app.getContentResolver()).getInsertStatements();
			ShadowContentResolver.InsertStatement insert = inserts.get(inserts.size() - 1);
			// Example: the second insert's table URI plus "/2" is the row the notification default
			// must point to.
			rows.add(Uri.parse(insert.getUri() + "/" + inserts.size()));
			ContentValues values = insert.getContentValues();
			// flags[group - 1] pairs groups 1, 2 and 3 with the ringtone, notification and alarm
			// flags.
			assertTrue(values.getAsBoolean(flags[group - 1]));
			names.add(new File(values.getAsString(MediaStore.MediaColumns.DATA)).getName());
		}
		for (int i = 0; i < 3; i++)
		{
			assertEquals(rows.get(i), defaultUri(types[i]));
		}
		// The copy keeps the track's name (and so its audio type)
		assertEquals(List.of("tone_e4.wav", "tone_e4.wav", "tone_e4.wav"), names);
	}

	@Test
	public void refusedWriteSettingsSetsNothingAndGrantingInSettingsSetsTheAlarm() throws Exception
	{
		Audio604458 screen = ringtoneScreen(false, true);

		select(screen, 2, 0);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		h.drain();
		assertNull(defaultUri(RingtoneManager.TYPE_NOTIFICATION));

		// OK opens the system page (request code 50); the user allows it there
		select(screen, 3, 0);
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		h.idle();
		ShadowActivity.IntentForResult page = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, page.intent.getAction());
		assertEquals(50, page.requestCode);
		// Writing is allowed before the result arrives, so the screen's recheck passes and the
		// pending alarm goes ahead.
		setCanWrite(true);
		shadowOf(screen).receiveResult(page.intent, Activity.RESULT_OK, null);
		h.drain();
		assertNotNull(defaultUri(RingtoneManager.TYPE_ALARM));
		// Only the pending alarm is completed; the notification refused earlier is not retried.
		assertNull(defaultUri(RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void deniedStoragePermissionSetsNothing() throws Exception
	{
		Audio604458 screen = ringtoneScreen(true, false);
		select(screen, 1, 0);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		// The storage request for the ringtone entry uses request code 1.
		assertEquals(1, request.requestCode);
		// The denial is delivered straight to the screen, as the system dialog would return it.
		screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		h.drain();
		assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
	}

	@Test
	public void refusalsOnlyToast() throws Exception
	{
		Audio604458 screen = ringtoneScreen(true, true);

		// Row 3 is the live stream, which cannot become a sound.
		select(screen, 3, 3);
		assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());

		TelephonyManager phone = (TelephonyManager)screen.getSystemService(Context.TELEPHONY_SERVICE);
		// A device with no phone type has no ringtone to set.
		shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		select(screen, 1, 0);
		assertEquals("This device has no phone, so it has no ringtone.", ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		select(screen, 2, 0);
		assertEquals("Unable to set the notification sound: no external storage.", ShadowToast.getTextOfLatestToast());

		// After every refusal, no default sound of any type is set.
		h.drain();
		assertNull(defaultUri(RingtoneManager.TYPE_RINGTONE));
		assertNull(defaultUri(RingtoneManager.TYPE_NOTIFICATION));
		assertNull(defaultUri(RingtoneManager.TYPE_ALARM));
	}
}
