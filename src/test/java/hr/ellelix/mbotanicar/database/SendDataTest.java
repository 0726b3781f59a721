/*
 * Drives SendDataActivity under Robolectric against the local data server and checks the local
 * database before and after each send. Rows count as unsent while their FCD id is null; a send
 * fills those ids, or leaves them null when the server refuses. The helpers share one path: write
 * an author file, build the screen, insert rows, press send and confirm, then wait until the
 * "Slanje podataka u toku" dialog closes and read the next dialog's message.
 */
package hr.ellelix.mbotanicar.database;

import static hr.ellelix.mbotanicar.database.DatabaseDownloadTest.queryInt;
import static hr.ellelix.mbotanicar.database.DatabaseDownloadTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import hr.ellelix.TestDatabase;
import hr.ellelix.mbotanicar.R;
import hr.ellelix.mbotanicar.login.Login;

/** SendDataActivity against the data-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SendDataTest {

	@Before
	public void setUp() throws Exception {
		TestDatabase.install();
	}

	/** One observation with one find, as OpaziActivity and SvojtaActivity insert them; returns the observation's id. */
	static long addObservationWithFind(SQLiteDatabase db) {
		// IdOpazanja is passed as null so the database assigns it, and Uredjen is 0. The FCD id
		// columns are not set, so the new rows count as unsent.
		db.execSQL("INSERT INTO Opazanje (IdOpazanja, OpisTerena, VrijemeOpazanja, GodinaOpazanja, Javno, IdTipaStanista, Uredjen)"
				+ " VALUES (null, ?, ?, ?, ?, ?, 0)", new Object[] { "Rub šume", "1.8.2026.", 2026, 1, 4 });
		// The new row's id is taken as the largest one, which holds only while no other insert
		// runs between these two statements.
		long id = queryInt(db, "SELECT MAX(IdOpazanja) FROM Opazanje");
		// X and Y are stored as strings, and the find is tied to the observation through the id
		// read above.
		db.execSQL("INSERT INTO NalazisteOp (IdNalazistaOp, IdOpazanja, OpisStanista, IdKlase, OpisNalazista, X, Y, IdUcestalosti, Uredjen)"
				+ " VALUES (null, ?, ?, ?, ?, ?, ?, ?, 0)", new Object[] { id, "sjena", 101, "uz put", "458123.5", "5074321.2", 2 });
		return id;
	}

	/**
	 * Writes "ana <token>" to the app's private file "autor", so the screen shows author ana and
	 * the send carries that token.
	 */
	static void autor(String token) throws Exception {
		// Mode 0 is Context.MODE_PRIVATE, which overwrites the file, so each call replaces the
		// author written earlier.
		OutputStreamWriter w = new OutputStreamWriter(RuntimeEnvironment.getApplication().openFileOutput("autor", 0));
		w.write("ana " + token);
		w.close();
	}

	static SendDataActivity screen() {
		// setup() runs the activity through create, start and resume, so the unsent counts are
		// already on screen when it returns.
		return Robolectric.buildActivity(SendDataActivity.class).setup().get();
	}

	static String counts(SendDataActivity s) {
		return ((TextView) s.findViewById(R.id.textViewBrojPodataka)).getText().toString();
	}

	/** Presses buttonPosalji and OK; returns the message of the dialog that follows the sending. */
	static String send(SendDataActivity s) throws Exception {
		startSending(s);
		return sent();
	}

	static void startSending(SendDataActivity s) {
		s.findViewById(R.id.buttonPosalji).performClick();
		// buttonPosalji first asks for confirmation; the send only begins after the positive
		// button of that dialog is clicked.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted to the main looper, so the sending dialog is showing before any
		// assertion is made.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits while the sending dialog is up; returns the message of the dialog that follows. */
	static String sent() throws Exception {
		// A sending dialog must already have been shown; otherwise sending() returns null and this
		// condition throws NullPointerException.
		DatabaseDownloadTest.idleUntil(() -> !sending().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	/** The last "Slanje podataka u toku" dialog shown. */
	static Dialog sending() {
		Dialog last = null;
		// The loop keeps the last match, so the newest sending dialog is used when the same screen
		// has sent more than once.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && "Slanje podataka u toku".equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
				last = d;
		return last;
	}

	static String token() {
		// The server issues and records a fresh UUID for any non-empty password, so the token it
		// returns is one the server will accept.
		return Login.getAuthToken("ana", "tajna", "uredjaj", TestDatabase.SERVER + "token");
	}

	@Test
	public void downloadRecordSendShowsServerIds() throws Exception {
		DBUpdateActivity d = DatabaseDownloadTest.screen();
		assertEquals("Prijenos uspješan", shadowOf(DatabaseDownloadTest.download(d)).getMessage().toString());
		String nothing = "Broj neprenesenih opažanja: 0\nBroj neprenesenih svojti: 0\nPrijavljen autor: ana";
		assertEquals(nothing, counts(screen()));

		SQLiteDatabase db = open(d);
		long id = addObservationWithFind(db);
		SendDataActivity s = screen();
		assertEquals("Broj neprenesenih opažanja: 1\nBroj neprenesenih svojti: 1\nPrijavljen autor: ana", counts(s));
		assertEquals("Podaci uspješno preneseni u FCD.", send(s));
		// The server numbers observations upward from 1001 and finds upward from 5001, so any
		// stored id must be above 1000 or 5000.
		int fcdOpazanja = queryInt(db, "SELECT FCD_IdOpazanja FROM Opazanje WHERE IdOpazanja = " + id);
		assertTrue(fcdOpazanja > 1000);
		assertEquals(1, queryInt(db, "SELECT COUNT(*) FROM NalazisteOp WHERE FCD_IdNalazistaOp > 5000 AND Uredjen = 0"));
		db.close();
		// The counts return to zero after the send, and the download that follows still succeeds.
		assertEquals(nothing, counts(screen()));
		assertEquals("Prijenos uspješan", shadowOf(DatabaseDownloadTest.download(DatabaseDownloadTest.screen())).getMessage().toString());
	}

	@Test
	public void editedRowIsSentAgainAndCleared() throws Exception {
		autor(token());
		SendDataActivity s = screen();
		// The row is marked edited (Uredjen = 1) and already carries FCD id 1. The server never
		// hands out 1, so a count of 0 means the row was resent, got a new id and was no longer
		// marked edited.
		s.db.execSQL("INSERT INTO Opazanje (OpisTerena, VrijemeOpazanja, GodinaOpazanja, Javno, Uredjen, FCD_IdOpazanja)"
				+ " VALUES (?, ?, ?, ?, 1, ?)", new Object[] { "Rub šume", "1.8.2026.", 2026, 0, 1 });
		assertEquals("Podaci uspješno preneseni u FCD.", send(s));
		assertEquals(0, queryInt(s.db, "SELECT COUNT(*) FROM Opazanje WHERE Uredjen = 1 OR FCD_IdOpazanja = 1"));
	}

	@Test
	public void refusalIsShownAndRowsStayUnsent() throws Exception {
		// The server never issued this token, so it answers each row with id -1 and a message.
		autor("neizdan-token");
		SendDataActivity s = screen();
		addObservationWithFind(s.db);
		assertTrue(send(s).endsWith("Nepoznat token, potrebna je nova prijava."));
		// 1 observation + 1 find = 2, so the -1 ids were not stored.
		assertEquals(2, queryInt(s.db, "SELECT (SELECT COUNT(*) FROM Opazanje WHERE FCD_IdOpazanja IS NULL)"
				+ " + (SELECT COUNT(*) FROM NalazisteOp WHERE FCD_IdNalazistaOp IS NULL)"));
	}

	@Test
	public void refusedFindStopsTheFinds() throws Exception {
		autor(token());
		SendDataActivity s = screen();
		long never = addObservationWithFind(s.db);
		// The server only knows observation ids it handed out itself, so it refuses a find that
		// points at 999.
		s.db.execSQL("UPDATE Opazanje SET FCD_IdOpazanja = 999 WHERE IdOpazanja = ?", new Object[] { never });
		addObservationWithFind(s.db);
		assertTrue(send(s).endsWith("Nepoznato opažanje FCD_IdOpazanja=999."));
		assertEquals(0, queryInt(s.db, "SELECT COUNT(*) FROM Opazanje WHERE FCD_IdOpazanja IS NULL"));
		// Both finds stay unsent, including the one whose observation was just accepted. The
		// observations were all sent before the refused find.
		assertEquals(2, queryInt(s.db, "SELECT COUNT(*) FROM NalazisteOp WHERE FCD_IdNalazistaOp IS NULL"));
	}

	@Test
	public void transportErrorIsShownAndTheScreenStaysLiveMeanwhile() throws Exception {
		autor(token());
		SendDataActivity s = screen();
		addObservationWithFind(s.db);
		// Port 0 gives a free port on loopback, and a backlog of 1 is enough for the single
		// connection the send makes.
		ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		s.findViewById(R.id.buttonPostavke).performClick();
		((EditText) s.findViewById(R.id.editTextUriOpazanja)).setText("http://127.0.0.1:" + silent.getLocalPort() + "/opazanje");
		s.findViewById(R.id.buttonPohraniUriSlanje).performClick();
		new Thread(() -> {
			// Accepts the send's connection, holds it for one second without replying, then closes
			// it, so the request fails with a transport error.
			try (ServerSocket server = silent; Socket client = server.accept()) {
				Thread.sleep(1000);
			} catch (Exception e) {
			}
		}).start();
		startSending(s);
		// The dialog is still showing right after the click, so the send runs off the main thread
		// while the server stalls.
		assertTrue(sending().isShowing());
		assertTrue(sent().startsWith("Error sending data: "));
		// The transport failure leaves the observation unsent.
		assertEquals(1, queryInt(s.db, "SELECT COUNT(*) FROM Opazanje WHERE FCD_IdOpazanja IS NULL"));
	}

	@Test
	public void obrisiPoslaneDeletesWhatWasSent() throws Exception {
		autor(token());
		SendDataActivity s = screen();
		long sent = addObservationWithFind(s.db);
		send(s);
		long unsent = addObservationWithFind(s.db);
		s.findViewById(R.id.buttonObrisiPoslane).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Sums the rows left in both tables for the sent observation, so 0 means it and its find
		// were both deleted.
		assertEquals(0, queryInt(s.db, "SELECT COUNT(*) FROM Opazanje WHERE IdOpazanja = " + sent)
				+ queryInt(s.db, "SELECT COUNT(*) FROM NalazisteOp WHERE IdOpazanja = " + sent));
		assertEquals(1, queryInt(s.db, "SELECT COUNT(*) FROM Opazanje WHERE IdOpazanja = " + unsent));
		assertEquals(1, queryInt(s.db, "SELECT COUNT(*) FROM NalazisteOp WHERE IdOpazanja = " + unsent));
	}

	@Test
	public void uriPanelShowsSavesAndLoads() {
		SendDataActivity s = screen();
		EditText vrste = s.findViewById(R.id.editTextUriSvojte);
		s.findViewById(R.id.buttonPostavke).performClick();
		assertTrue(s.findViewById(R.id.frameLayoutPostavkeSlanja).isShown());
		// The field starts with the default find URI on the local server.
		assertEquals(TestDatabase.SERVER + "nalaziste", vrste.getText().toString());
		vrste.setText("http://127.0.0.1:18081/nalaziste");
		s.findViewById(R.id.buttonPohraniUriSlanje).performClick();
		// The default button only refills the field with the default, and the user button brings
		// back the value saved before it.
		s.findViewById(R.id.buttonDohvatiDefaultUriSlanje).performClick();
		assertEquals(TestDatabase.SERVER + "nalaziste", vrste.getText().toString());
		s.findViewById(R.id.buttonDohvatiKorisnickiUriSlanje).performClick();
		assertEquals("http://127.0.0.1:18081/nalaziste", vrste.getText().toString());
		s.findViewById(R.id.buttonPostavke).performClick();
		assertFalse(s.findViewById(R.id.frameLayoutPostavkeSlanja).isShown());
		SendDataActivity again = screen();
		again.findViewById(R.id.buttonPostavke).performClick();
		assertEquals("http://127.0.0.1:18081/nalaziste", ((TextView) again.findViewById(R.id.editTextUriSvojte)).getText().toString());
		((EditText) again.findViewById(R.id.editTextUriSvojte)).setText("");
		again.findViewById(R.id.buttonPohraniUriSlanje).performClick();
		SendDataActivity third = screen();
		third.findViewById(R.id.buttonPostavke).performClick();
		assertEquals("", ((TextView) third.findViewById(R.id.editTextUriSvojte)).getText().toString());
	}
}
