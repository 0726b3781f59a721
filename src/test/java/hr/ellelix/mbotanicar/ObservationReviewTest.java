/*
 * Drives the observation review screens end to end under Robolectric, reusing the static helpers
 * of FieldRecordingTest for clicks, dialog answers, toasts, typing and SQL queries. setUp records
 * one observation on the map screen, so each test starts with exactly one Opazanje row, one
 * NalazisteOp row and a two-point path. Robolectric only records the intents a screen starts. Each
 * test therefore builds the next screen itself, with next, child or Robolectric.buildActivity,
 * from the intent the previous screen left. After every confirmed dialog, the tests check both the
 * visible text and the rows in mFCD.db.
 */
package hr.ellelix.mbotanicar;

import static hr.ellelix.mbotanicar.FieldRecordingTest.LAT;
import static hr.ellelix.mbotanicar.FieldRecordingTest.LON;
import static hr.ellelix.mbotanicar.FieldRecordingTest.answer;
import static hr.ellelix.mbotanicar.FieldRecordingTest.child;
import static hr.ellelix.mbotanicar.FieldRecordingTest.click;
import static hr.ellelix.mbotanicar.FieldRecordingTest.date;
import static hr.ellelix.mbotanicar.FieldRecordingTest.dialog;
import static hr.ellelix.mbotanicar.FieldRecordingTest.fix;
import static hr.ellelix.mbotanicar.FieldRecordingTest.pick;
import static hr.ellelix.mbotanicar.FieldRecordingTest.query;
import static hr.ellelix.mbotanicar.FieldRecordingTest.result;
import static hr.ellelix.mbotanicar.FieldRecordingTest.text;
import static hr.ellelix.mbotanicar.FieldRecordingTest.toast;
import static hr.ellelix.mbotanicar.FieldRecordingTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hr.ellelix.florappc.mainActivity.ResultDetailsActivity;
import hr.ellelix.mbotanicar.pregled.detaljiOpazanjaActivity;
import hr.ellelix.mbotanicar.pregled.detaljiSvojteActivity;
import hr.ellelix.mbotanicar.pregled.pregledKml;
import hr.ellelix.mbotanicar.pregled.urediOpazanjeActivity;
import hr.ellelix.mbotanicar.pregled.urediSvojtuActivity;

/**
 * Reviewing a recorded observation (browse, edit, finds, KML export and delete, KML files). Each
 * test starts from one observation recorded through the map screen: no habitat, Quercus robur at
 * abundance 2 at the first of two path points, then ended.
 */
@RunWith(RobolectricTestRunner.class)
public class ObservationReviewTest {

	/**
	 * The map screen controller, created in setUp and shared with details().
	 */
	ActivityController<MBotanicarActivity> map;
	/**
	 * The PrikazActivity controller, set by details() or by a test that opens the list itself, so
	 * result() can deliver to it.
	 */
	ActivityController<PrikazActivity> list;

	@Before
	public void setUp() throws Exception {
		map = FieldRecordingTest.startMap();
		FieldRecordingTest.newObservation(map, "Uz potok");
		// One time base, so the second fix comes exactly 2000 ms after the first. recordTaxa runs
		// between the two fixes, which ties the find to the first path point.
		long t = System.currentTimeMillis();
		fix(LAT, LON, t);
		FieldRecordingTest.recordTaxa(map, 2, "Quercus r");
		// The second path point; its coordinates appear second in the exported KML.
		fix(45.81505, 15.982, t + 2000);
		// Pressing pregled while the observation runs raises a dialog, and its positive button
		// ends the recording. details() relies on this, because its own press of pregled leads
		// straight to the list.
		click(map.get(), R.id.pregled);
		answer(DialogInterface.BUTTON_POSITIVE);
	}

	/** Pregled on the map screen, then the first observation of the list. */
	detaljiOpazanjaActivity details() {
		click(map.get(), R.id.pregled);
		list = child(map, PrikazActivity.class);
		// Position 0 is the only observation, and the shadow fires the item click listener as a
		// tap would.
		shadowOf((ListView) list.get().findViewById(android.R.id.list)).performItemClick(0);
		return child(list, detaljiOpazanjaActivity.class).get();
	}

	/**
	 * Builds and fully sets up the activity that from last started, passing that intent so its
	 * extras arrive. getNextStartedActivity consumes the intent, so each start can be followed
	 * only once.
	 */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().get();
	}

	/**
	 * Inflates a fresh view for position 0 only, with no recycled view, and reads the text of the
	 * child with the given id. That child must be a TextView.
	 */
	static String row(ListView l, int id) {
		return ((TextView) l.getAdapter().getView(0, null, l).findViewById(id)).getText().toString();
	}

	@Test
	public void browsingDetailsAndActivatingResumesTheObservation() {
		click(map.get(), R.id.pregled);
		list = child(map, PrikazActivity.class);
		ListView l = list.get().findViewById(android.R.id.list);
		// Id 1 for the first observation, the description given in setUp, and today's date as
		// formatted by date().
		assertEquals("1 Uz potok " + date(), row(l, R.id.IdOpazanja) + " " + row(l, R.id.nazivOpazanja) + " " + row(l, R.id.datum));
		shadowOf(l).performItemClick(0);
		ActivityController<detaljiOpazanjaActivity> dc = child(list, detaljiOpazanjaActivity.class);
		detaljiOpazanjaActivity d = dc.get();
		// Godina is checked against the third dot-separated part of date(). Stanište shows the
		// placeholder because setUp entered no habitat.
		assertEquals("IDOpazanja: 1\nVrijeme: " + date() + "\nGodina: " + date().split("\\.")[2] + "\nOpis Terena: Uz potok\n"
				+ "Stanište: <nije uneseno>\nJavno: NE",
				text(d, R.id.detaljiOpazanjaTextView));
		click(d, R.id.aktivirajOpazanje);
		// Results travel inner to outer: the details screen answers the list, then the list
		// answers the map. Reversing the two calls would reach the map before the list had
		// anything to pass on.
		result(list, dc);
		result(map, list);
		assertEquals("Opažanje: 1", text(map.get(), R.id.opazanjeTekst));
		assertEquals(1, map.get().prikazOpazanja.size());
	}

	@Test
	public void detailsOfARowThatIsGoneClose() {
		// Built directly with the id as a string extra, not through the list.
		ActivityController<detaljiOpazanjaActivity> dc = Robolectric.buildActivity(detaljiOpazanjaActivity.class,
				new Intent().putExtra("id", "1")).setup();
		// Flags 0 means read-write. The rows are deleted behind the open screen's back.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/mFCD.db", null, 0);
		db.execSQL("DELETE FROM Opazanje");
		db.close();
		// A pause and resume makes the screen reload, and with its row gone it finishes itself.
		dc.pause().resume();
		assertTrue(dc.get().isFinishing());
		// No find has id 99, so the taxon details screen also closes at once.
		assertTrue(Robolectric.buildActivity(detaljiSvojteActivity.class, new Intent().putExtra("id", "99")).setup().get()
				.isFinishing());
	}

	@Test
	public void editingTheObservationKeepsTheHabitatRuleAndMarksItEdited() throws Exception {
		detaljiOpazanjaActivity d = details();
		click(d, R.id.urediDetaljeOpazanja);
		urediOpazanjeActivity u = next(d, urediOpazanjeActivity.class);
		assertEquals("Uz potok " + date(), text(u, R.id.editText1) + " " + text(u, R.id.datumeditText));
		assertEquals("", text(u, R.id.autoCompleteTextView1));
		// An unknown habitat code raises a toast and leaves the form open.
		type(u, R.id.autoCompleteTextView1, "X.9.9.");
		click(u, R.id.potvrdi_opazanje);
		assertEquals("Tip staništa je nepostojeći.", toast());
		// An empty habitat is accepted and stored as NULL, which typeof reports as "null" below.
		type(u, R.id.autoCompleteTextView1, "");
		type(u, R.id.editText1, "Livada uz potok");
		((CheckBox) u.findViewById(R.id.checkBox1)).setChecked(true);
		click(u, R.id.potvrdi_opazanje);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(u.isFinishing());
		// Uredjen reads 1 after the save, which marks the observation as edited.
		assertEquals("Livada uz potok|" + date() + "|1|null|1",
				query("SELECT OpisTerena||'|'||VrijemeOpazanja||'|'||Javno||'|'||typeof(IdTipaStanista)||'|'||Uredjen FROM Opazanje"));
	}

	@Test
	public void findsAreListedOpenedEditedAndDeleted() throws Exception {
		detaljiOpazanjaActivity d = details();
		click(d, R.id.pregledajSvojteOpazanja);
		PrikazActivity finds = next(d, PrikazActivity.class);
		ListView l = finds.findViewById(android.R.id.list);
		// The second field, read from the OpisStanista view, shows the abundance 2 recorded in
		// setUp.
		assertEquals("1 2 Quercus robur", row(l, R.id.IdNalazista) + " " + row(l, R.id.OpisStanista) + " " + row(l, R.id.nazivKlase));
		shadowOf(l).performItemClick(0);
		ActivityController<detaljiSvojteActivity> sc = Robolectric.buildActivity(detaljiSvojteActivity.class,
				shadowOf(finds).getNextStartedActivity()).setup();
		detaljiSvojteActivity s = sc.get();
		String shown = text(s, R.id.detaljiSvojteTextView);
		// Only the tail starting at "Opis nalazi" is compared, so any lines above it are not
		// checked.
		assertEquals("Opis nalazišta: Uz potok\nNorthing: 5075001\nEasting: 5576680\nNaziv vrste: Quercus robur\nB&B: 2",
				shown.substring(shown.indexOf("Opis nalazi")));
		// Opens the taxon in the florappc details screen, passing its Latin name as latName.
		click(s, R.id.detaljiUFCD);
		Intent taxon = shadowOf(s).getNextStartedActivity();
		assertEquals(ResultDetailsActivity.class.getName(), taxon.getComponent().getClassName());
		assertEquals("Quercus robur", taxon.getStringExtra("latName"));
		click(s, R.id.urediDetaljeSvojte);
		// The details screen is paused before the edit screen is built, as a real device would do.
		// That makes the later resume re-read the edited row.
		sc.pause();
		urediSvojtuActivity u = next(s, urediSvojtuActivity.class);
		assertEquals(View.GONE, u.findViewById(R.id.svojtaufcd).getVisibility());
		// Spinner position 2 matches the stored abundance 2.
		assertEquals(2, ((Spinner) u.findViewById(R.id.spinnerbb)).getSelectedItemPosition());
		assertEquals("5075001 5576680", text(u, R.id.north_textbox) + " " + text(u, R.id.east_textbox));
		// Typing "Fag" and choosing the suggestion changes the taxon to Fagus sylvatica, stored
		// below as IdKlase 102.
		pick(u, R.id.autoCompleteImeSvojte, "Fag");
		click(u, R.id.zavrsispremi);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(u.isFinishing());
		// X holds the easting as a REAL, so the concatenation renders it as 5576680.0.
		assertEquals("102|2|5576680.0|1", query("SELECT IdKlase||'|'||IdUcestalosti||'|'||X||'|'||Uredjen FROM NalazisteOp"));
		sc.resume();
		assertTrue(text(s, R.id.detaljiSvojteTextView).contains("Naziv vrste: Fagus sylvatica"));
		// Deleting the find closes the screen and removes its only NalazisteOp row.
		click(s, R.id.obrisiSvojtu);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(s.isFinishing());
		assertEquals("0", query("SELECT count(*) FROM NalazisteOp"));
	}

	@Test
	public void pathExportsAsKmlThenTheObservationIsDeletedWithFindsAndPath() throws Exception {
		detaljiOpazanjaActivity d = details();
		// Writes kml/<observation id>_<date>.kml under the external files directory.
		click(d, R.id.generirajKml);
		assertEquals("Kml uspješno generiran", toast());
		File kml = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "kml/1_" + date() + ".kml");
		// The whole file is compared: one LineString whose coordinates are longitude,latitude
		// pairs in path order, each followed by a space.
		assertEquals("<?xml version='1.0' encoding='UTF-8' standalone='yes' ?><Document><Placemark><LineString>"
				+ "<coordinates>15.9819,45.815 15.982,45.81505 </coordinates></LineString></Placemark></Document>",
				new String(Files.readAllBytes(kml.toPath()), "UTF-8"));
		// Deleting the observation must also remove its finds and its Put rows, and one query
		// counts all three tables.
		click(d, R.id.obrisiOpazanje);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(d.isFinishing());
		assertEquals("0 0 0", query("SELECT (SELECT count(*) FROM Opazanje)||' '||(SELECT count(*) FROM NalazisteOp)"
				+ "||' '||(SELECT count(*) FROM Put)"));
	}

	@Test
	public void kmlListSharesAFileAndDeletesOneOnLongPress() throws Exception {
		// The file is generated before the list screen starts, so the list has exactly one entry.
		click(details(), R.id.generirajKml);
		pregledKml k = Robolectric.buildActivity(pregledKml.class).setup().get();
		ListView l = k.findViewById(android.R.id.list);
		String name = "1_" + date() + ".kml";
		File kml = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "kml/" + name);
		assertEquals(name, l.getAdapter().getItem(0));
		// A tap shares the file through a chooser that wraps ACTION_SEND, with the file Uri as the
		// stream.
		shadowOf(l).performItemClick(0);
		Intent chooser = shadowOf(k).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(kml), send.getParcelableExtra(Intent.EXTRA_STREAM));
		// The long-press listener is called directly with a null view. Confirming deletes the file
		// and empties the adapter.
		l.getOnItemLongClickListener().onItemLongClick(l, null, 0, 0);
		answer(DialogInterface.BUTTON_POSITIVE);
		assertFalse(kml.exists());
		assertEquals(0, l.getAdapter().getCount());
	}
}
