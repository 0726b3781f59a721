/*
 * Tests the map download screen against the local server. It waits for the server's map list, taps
 * a map by name, and polls the main looper until the result dialog appears. Then it checks the
 * files written under the app's external files folder.
 */
package hr.ellelix.mbotanicar.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import hr.ellelix.TestDatabase;
import hr.ellelix.mbotanicar.R;

/** Map download: the server's maps listed, one picked, its files downloaded one after another. */
@RunWith(RobolectricTestRunner.class)
public class MapsDownloadTest {

	private DohvatMape screen;
	private ListView list;

	@Before
	public void openScreen() throws Exception {
		// Marks external storage as mounted, since the downloads are written below
		// getExternalFilesDir.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestDatabase.startServer();
		screen = Robolectric.buildActivity(DohvatMape.class).setup().get();
		list = screen.findViewById(R.id.popisMapa);
		// The list is filled in the background, so the test waits until the adapter is set.
		waitFor(() -> list.getAdapter() != null);
	}

	private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
		// Polls up to 200 × 25 ms, about 5 s, and idles the main looper each round so posted
		// results are shown. The assertion then fails the test on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void tap(String name) {
		// Clicks every item whose text equals the name; a missing name clicks nothing.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(list.getAdapter().getItem(i)))
				list.performItemClick(null, i, i);
	}

	@Test
	public void pickedMapArrivesWholeAndOkFinishes() throws Exception {
		assertEquals("Sjeverni Velebit", list.getAdapter().getItem(0));
		tap("Sjeverni Velebit");
		// ProgressDialog extends AlertDialog, so the second test excludes the progress dialog and
		// waits for the final one.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		File folder = new File(screen.getExternalFilesDir(null), "Androzic/maps/downloaded");
		// The server sends 20, 40 and 60 lines for the three files. The .map file has ten 73-byte
		// lines and ten 74-byte lines, 730 + 740 = 1470, so an exact length means the file arrived
		// whole.
		assertEquals(1470, new File(folder, "sjeverni_velebit.map").length());
		assertEquals(3070, new File(folder, "sjeverni_velebit_1.tile").length());
		assertEquals(4610, new File(folder, "sjeverni_velebit_2.tile").length());

		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}

	@Test
	public void fileNameLeavingTheFolderIsRefused() throws Exception {
		// The server lists "../evil.map" as this map's file, which would point outside the
		// maps/downloaded folder.
		tap("Neispravna karta");
		waitFor(() -> ShadowDialog.getLatestDialog() != null && shadowOf((ProgressDialog) ShadowDialog
				.getLatestDialog()).getMessage().toString().contains("Neispravan naziv datoteke"));
		Dialog progress = ShadowDialog.getLatestDialog();
		// The progress dialog stays open with the error, and no file appears one level up in
		// Androzic/maps.
		assertTrue(progress.isShowing());
		assertFalse(new File(screen.getExternalFilesDir(null), "Androzic/maps/evil.map").exists());
	}
}
