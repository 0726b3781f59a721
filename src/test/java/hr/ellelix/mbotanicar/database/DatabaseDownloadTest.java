/*
 * Tests DBUpdateActivity against a local server that TestDatabase starts before each test. The
 * tests cover the picture-type spinner, sign-in and download, the URI settings panel, failed
 * downloads and the 406 result for unsent rows. Downloads run in the background, so idleUntil
 * sleeps and idles the main looper until a condition holds. screen() waits for the spinner
 * adapter, so every test begins after the picture types have loaded. Database checks open mFCD.db
 * directly and read single numbers with queryInt.
 */
package hr.ellelix.mbotanicar.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import hr.ellelix.TestDatabase;
import hr.ellelix.mbotanicar.MBotanicarActivity;
import hr.ellelix.mbotanicar.R;

/** DBUpdateActivity against the data-server stand-in: sign-in, download, URI panel, unsent rows. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseDownloadTest {

	@Before
	public void setUp() throws Exception {
		// Storage must read as mounted, or the screens show the SD-card message instead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		TestDatabase.startServer();
	}

	/**
	 * Polls at most 400 times, 50 ms apart, for about 20 s in all. Sleeping lets background
	 * threads advance, and idling runs the callbacks they post. A timeout returns quietly and
	 * leaves the failure to the asserts that follow.
	 */
	static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Returns only once the spinner has an adapter, which is filled from the server.
	 */
	static DBUpdateActivity screen() throws Exception {
		final DBUpdateActivity a = Robolectric.buildActivity(DBUpdateActivity.class).setup().get();
		final Spinner s = a.findViewById(R.id.spinner_Res);
		idleUntil(() -> s.getAdapter() != null);
		return a;
	}

	/** Types the user and password and presses buttonDohvatiBazu. */
	static void signIn(DBUpdateActivity a, String user, String pass) {
		((EditText) a.findViewById(R.id.editTextUsername)).setText(user);
		((EditText) a.findViewById(R.id.editTextPass)).setText(pass);
		a.findViewById(R.id.buttonDohvatiBazu).performClick();
	}

	static SQLiteDatabase open(Activity a) {
		// Opens the file the app itself uses, read-write; callers close it.
		return SQLiteDatabase.openDatabase(a.getExternalFilesDir(null) + "/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
	}

	/**
	 * Reads column 0 of the first row, so the query must return at least one row.
	 */
	static int queryInt(SQLiteDatabase db, String sql) {
		Cursor c = db.rawQuery(sql, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void mapScreenDohvatiBazuOpensDownload() {
		MBotanicarActivity map = Robolectric.buildActivity(MBotanicarActivity.class).setup().get();
		// With no database, the map screen's positive button must start DBUpdateActivity for a
		// result with request code 404.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		IntentForResult started = shadowOf(map).getNextStartedActivityForResult();
		assertEquals(DBUpdateActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(404, started.requestCode);
	}

	@Test
	public void pictureTypesFillSpinner() throws Exception {
		Spinner s = screen().findViewById(R.id.spinner_Res);
		// Three picture types: the first is labeled Bez slika and the third carries value 2.
		assertEquals(3, s.getAdapter().getCount());
		assertEquals("Bez slika", s.getAdapter().getItem(0).toString());
		assertEquals(2, ((MyData) s.getAdapter().getItem(2)).value);
	}

	/** Signs in as ana and waits for the download's closing dialog. */
	static AlertDialog download(DBUpdateActivity a) throws Exception {
		signIn(a, "ana", "tajna");
		// Waits until the progress dialog has been replaced by the closing AlertDialog, whether
		// the download succeeded or failed.
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void signInDownloadsUsableDatabaseAndWritesAutor() throws Exception {
		DBUpdateActivity a = screen();
		((Spinner) a.findViewById(R.id.spinner_Res)).setSelection(1);
		// Idling lets the spinner's selection listener run before the download starts.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog done = download(a);
		assertEquals("Prijenos uspješan", shadowOf(done).getMessage().toString());

		SQLiteDatabase db = open(a);
		// These counts come from the freshly downloaded file: no Put rows, 8 indexes, 31 classes
		// with none at IdKlase 47, and 4 pictures.
		assertEquals(1, queryInt(db, "SELECT COUNT(*) FROM Ucestalost WHERE IdUcestalosti = 0"));
		assertEquals(0, queryInt(db, "SELECT COUNT(*) FROM Put"));
		assertEquals(8, queryInt(db, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'index'"));
		assertEquals(0, queryInt(db, "SELECT COUNT(*) FROM Klasa WHERE IdKlase = 47"));
		assertEquals(31, queryInt(db, "SELECT COUNT(*) FROM Klasa"));
		assertEquals(4, queryInt(db, "SELECT COUNT(*) FROM SlikaVrste"));
		db.close();

		String autor = new BufferedReader(new InputStreamReader(a.openFileInput("autor"))).readLine();
		// The autor file holds the user name, a space, then a 36-character string of hex digits
		// and hyphens.
		assertTrue(autor, autor.matches("ana [0-9a-f-]{36}"));
		// Confirming the success dialog sets RESULT_OK.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	@Test
	public void emptyPasswordIsRefused() throws Exception {
		// An empty password is refused with a toast.
		signIn(screen(), "ana", "");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Prijava nije uspjela!"));
	}

	@Test
	public void unreachableServerSaysSo() throws Exception {
		DBUpdateActivity a = screen();
		a.findViewById(R.id.buttonPostavke).performClick();
		((EditText) a.findViewById(R.id.editTextTokenUri)).setText("http://127.0.0.1:1/token");
		a.findViewById(R.id.buttonPohrani).performClick();
		signIn(a, "ana", "tajna");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pogreška! Prije nastavka"));
	}

	@Test
	public void uriPanelShowsSavesAndLoads() throws Exception {
		DBUpdateActivity a = screen();
		EditText db = a.findViewById(R.id.editTextDbUri);
		a.findViewById(R.id.buttonPostavke).performClick();
		assertTrue(a.findViewById(R.id.frameLayoutPostavke).isShown());
		// The default database URI is the server base followed by "db/".
		assertEquals(TestDatabase.SERVER + "db/", db.getText().toString());
		db.setText("http://127.0.0.1:18081/db/");
		// Pohrani saves the user URI; the two load buttons then switch between the default URI and
		// the saved one.
		a.findViewById(R.id.buttonPohrani).performClick();
		a.findViewById(R.id.buttonDohvatiDefaultUri).performClick();
		assertEquals(TestDatabase.SERVER + "db/", db.getText().toString());
		a.findViewById(R.id.buttonDohvatiKorisnickiUri).performClick();
		assertEquals("http://127.0.0.1:18081/db/", db.getText().toString());
		a.findViewById(R.id.buttonPostavke).performClick();
		assertFalse(a.findViewById(R.id.frameLayoutPostavke).isShown());
		// A new screen instance shows the saved URI, so it persists beyond one activity.
		DBUpdateActivity again = screen();
		again.findViewById(R.id.buttonPostavke).performClick();
		assertEquals("http://127.0.0.1:18081/db/", ((TextView) again.findViewById(R.id.editTextDbUri)).getText().toString());
		((EditText) again.findViewById(R.id.editTextPictureUri)).setText("");
		again.findViewById(R.id.buttonPohrani).performClick();
		DBUpdateActivity third = screen();
		third.findViewById(R.id.buttonPostavke).performClick();
		assertEquals("", ((TextView) third.findViewById(R.id.editTextPictureUri)).getText().toString());
	}

	@Test
	public void failedDownloadKeepsTheOldDatabaseAndIsNotOk() throws Exception {
		// Installs a database first, so there is an old one for the failed download to keep.
		TestDatabase.install();
		DBUpdateActivity a = screen();
		a.findViewById(R.id.buttonPostavke).performClick();
		((EditText) a.findViewById(R.id.editTextDbUri)).setText("http://127.0.0.1:1/db/");
		a.findViewById(R.id.buttonPohrani).performClick();
		String failed = "Internet nedostupan, pogrešna adresa servera ili se dogodila greška u pisanju baze na sd karticu";
		assertEquals(failed, shadowOf(download(a)).getMessage().toString());
		SQLiteDatabase db = open(a);
		// Still 31 classes, so the old file was left untouched.
		assertEquals(31, queryInt(db, "SELECT COUNT(*) FROM Klasa"));
		db.close();

		// a file that already holds the Put table fails while it is prepared
		File prepared = new File(a.getCacheDir(), "prepared.db");
		// A copy of the current database already holds Put, so handing it to the task as a file
		// URI makes preparation fail.
		Files.copy(new File(a.getExternalFilesDir(null), "mFCD.db").toPath(), prepared.toPath());
		new DownloadAndStoreAsyncTask(a, prepared.toURI().toString()).execute();
		idleUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(failed, shadowOf(done).getMessage().toString());
		// Confirming the failure dialog finishes the screen with RESULT_CANCELED.
		done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
	}

	@Test
	public void unsentRowsReturn406AndMapScreenOpensSending() throws Exception {
		TestDatabase.install();
		DBUpdateActivity a = screen();
		SQLiteDatabase db = open(a);
		// Adds an observation with a find, which leaves unsent rows in the database.
		SendDataTest.addObservationWithFind(db);
		db.close();
		signIn(a, "ana", "tajna");
		// With unsent rows, sign-in finishes the screen with result 406 and does not download.
		assertEquals(406, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());

		MBotanicarActivity map = Robolectric.buildActivity(MBotanicarActivity.class).setup().get();
		// Delivering request code 404 with result 406 makes the map screen open SendDataActivity.
		map.onActivityResult(404, 406, null);
		assertEquals(SendDataActivity.class.getName(), shadowOf(map).getNextStartedActivity().getComponent().getClassName());
	}
}
