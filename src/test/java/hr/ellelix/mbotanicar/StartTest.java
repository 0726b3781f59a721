/*
 * Starts each launcher screen on a fresh Robolectric environment that has no database, and checks
 * the first dialog it shows. The external storage state set through ShadowEnvironment decides
 * which dialog the map screen shows: mounted storage leads to a download offer, and without it the
 * message mentions the SD card.
 */
package hr.ellelix.mbotanicar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.ListView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import hr.ellelix.florappc.mainActivity.MainSearchActivity;
import hr.ellelix.mbotanicar.pregled.pregledKml;

/** The launcher screens open as a device would start them. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Runs the full setup, then returns the most recent AlertDialog. If the screen showed none,
	 * nothing fits here.
	 */
	private static AlertDialog startAndGetDialog(Class<? extends android.app.Activity> screen) {
		Robolectric.buildActivity(screen).setup();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void mapScreenWithoutDatabaseOffersDownload() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlertDialog dialog = startAndGetDialog(MBotanicarActivity.class);
		assertEquals("Dohvati bazu", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
		assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
	}

	@Test
	public void mapScreenWithoutStorageSaysSo() {
		// No mounted state is set, so the screen reports missing storage instead of offering a
		// download.
		AlertDialog dialog = startAndGetDialog(MBotanicarActivity.class);
		assertTrue(shadowOf(dialog).getMessage().toString().contains("SD kartica"));
	}

	@Test
	public void searchWithoutDatabaseShowsAlert() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		assertTrue(startAndGetDialog(MainSearchActivity.class).isShowing());
	}

	@Test
	public void kmlScreenListsKmlFolder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The file is created empty before the screen is built, because the screen lists the
		// folder as it starts.
		File kml = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "kml");
		kml.mkdirs();
		new File(kml, "7_2026-08-01.kml").createNewFile();
		pregledKml screen = Robolectric.buildActivity(pregledKml.class).setup().get();
		ListView list = screen.findViewById(android.R.id.list);
		assertEquals("7_2026-08-01.kml", list.getAdapter().getItem(0));
	}
}
