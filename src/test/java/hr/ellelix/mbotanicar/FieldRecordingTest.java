/*
 * Exercises field recording from the map screen under Robolectric. Each test installs the sample
 * database, grants fine location and starts the map screen, then feeds it simulated GPS fixes and
 * clicks. A child screen is built from the intent the map recorded, with the map paused as the
 * system would. result() then carries the finished child's result back and resumes the map, so
 * child must come before result for each screen. Stored state is checked with raw SQL on the
 * installed mFCD.db through query.
 */
package hr.ellelix.mbotanicar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import hr.ellelix.TestDatabase;
import hr.ellelix.florappc.mainActivity.ResultDetailsActivity;
import hr.ellelix.mbotanicar.database.OffsetHolder;
import hr.ellelix.mbotanicar.markeri.MyItemizedOverlay;

/**
 * Field recording from the map screen (GPS fixes and path, new observation, pinning, taxa, markers,
 * ending it) on the stand-in's sample database.
 */
@RunWith(RobolectricTestRunner.class)
public class FieldRecordingTest {

	/** Zagreb; its grid values 5576680 / 5075001 are derived independently in ConverterTest. */
	static final double LAT = 45.815, LON = 15.9819;

	/**
	 * The controller drives lifecycle steps such as pause and destroy, while m is its activity,
	 * used for clicks and reading views.
	 */
	ActivityController<MBotanicarActivity> map;
	MBotanicarActivity m;

	@Before
	public void setUp() throws Exception {
		map = startMap();
		m = map.get();
	}

	/**
	 * The database is installed and location granted before setup, so the screen starts with both
	 * in place.
	 */
	static ActivityController<MBotanicarActivity> startMap() throws Exception {
		TestDatabase.install();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		return Robolectric.buildActivity(MBotanicarActivity.class).setup();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static LocationManager gps() {
		return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Each fix has 5 m accuracy and a caller-set time, and the idle delivers it to the listeners
	 * before returning. A time ahead of the clock is what sets the offset the first test checks.
	 */
	static void fix(double lat, double lon, long time) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setTime(time);
		l.setAccuracy(5);
		shadowOf(gps()).simulateLocation(l);
		idle();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * On an autocomplete field, setText(s, false) fills the text without filtering, so no
	 * suggestion query runs.
	 */
	static void type(Activity a, int id, String s) {
		TextView v = a.findViewById(id);
		if (v instanceof AutoCompleteTextView)
			((AutoCompleteTextView) v).setText(s, false);
		else
			v.setText(s);
	}

	/** Types into an autocomplete field, waits for its suggestions and takes the first, as a tap on it would. */
	static String pick(Activity a, int id, String typed) throws InterruptedException {
		AutoCompleteTextView field = a.findViewById(id);
		CursorAdapter adapter = (CursorAdapter) field.getAdapter();
		field.setText(typed);
		// Waits up to 500 times 10 ms, about five seconds, for the cursor adapter to fill. It then
		// writes the first row's converted text without filtering, as a tap on that suggestion
		// would.
		for (int i = 0; i < 500 && adapter.getCount() == 0; i++) {
			Thread.sleep(10);
			idle();
		}
		field.setText(adapter.convertToString((Cursor) adapter.getItem(0)), false);
		return field.getText().toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void answer(int which) {
		dialog().getButton(which).performClick();
		idle();
	}

	/** The screen that from started last, built from its intent while from pauses, as the system does. */
	static <T extends Activity> ActivityController<T> child(ActivityController<?> from, Class<T> type) {
		// Checks the started screen's class first, so a wrong navigation fails here and not later.
		Intent i = shadowOf(from.get()).getNextStartedActivity();
		assertEquals(type.getName(), i.getComponent().getClassName());
		// The starting screen pauses before the child is built, matching the order in which the
		// system runs the two lifecycles.
		from.pause();
		return Robolectric.buildActivity(type, i).setup();
	}

	/** The finished child pauses, its result reaches the screen that started it for one, which resumes; the child ends. */
	static void result(ActivityController<?> to, ActivityController<?> child) {
		Activity a = child.get();
		assertTrue(a.isFinishing());
		// The order matters: the child pauses, the starter receives its result and resumes, and
		// only then is the child stopped and destroyed. The child must already be finishing, which
		// the assertion checks.
		child.pause();
		IntentForResult r = shadowOf(to.get()).getNextStartedActivityForResult();
		shadowOf(to.get()).receiveResult(r.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
		to.resume();
		child.stop().destroy();
		idle();
	}

	/**
	 * Today as day.month.year., with no leading zeros and a trailing dot. Calendar months count
	 * from 0, hence the +1.
	 */
	static String date() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.DAY_OF_MONTH) + "." + (c.get(Calendar.MONTH) + 1) + "." + c.get(Calendar.YEAR) + ".";
	}

	/**
	 * Flag 0 opens the file read-write for one scalar query, and the file is closed even if the
	 * query throws.
	 */
	static String query(String sql) {
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/mFCD.db", null, 0);
		try {
			return DatabaseUtils.stringForQuery(db, sql, null);
		} finally {
			db.close();
		}
	}

	/** Starts an observation, without a habitat, through the map screen's opazanje button. */
	static void newObservation(ActivityController<MBotanicarActivity> map, String terrain) {
		// The child is built only after the click, because child reads the intent that the click
		// recorded.
		click(map.get(), R.id.opazanje);
		ActivityController<OpaziActivity> o = child(map, OpaziActivity.class);
		type(o.get(), R.id.editText1, terrain);
		click(o.get(), R.id.potvrdi_opazanje);
		result(map, o);
	}

	/** Records the taxa (typed, first suggestion taken) at the map's coordinate, abundance at spinner position bb, then finishes. */
	static void recordTaxa(ActivityController<MBotanicarActivity> map, int bb, String... taxa) throws Exception {
		click(map.get(), R.id.svojta);
		ActivityController<SvojtaActivity> sc = child(map, SvojtaActivity.class);
		SvojtaActivity s = sc.get();
		for (int i = 0; i < taxa.length; i++) {
			// Each name takes its first suggestion. Every taxon but the last is saved with
			// nastavispremi, which keeps the screen open, and the last with zavrsispremi, which
			// finishes it so result can run.
			pick(s, R.id.autoCompleteImeSvojte, taxa[i]);
			((Spinner) s.findViewById(R.id.spinnerbb)).setSelection(bb);
			idle();
			click(s, i < taxa.length - 1 ? R.id.nastavispremi : R.id.zavrsispremi);
		}
		result(map, sc);
	}

	@Test
	public void gpsFixShowsGridAndDegreesAndKeepsTimeOffset() {
		// The fix is 5 s ahead of the clock. The screen shows grid values and degrees, the held
		// offset comes out near 5000 ms, and no path point is stored while no observation is open.
		fix(LAT, LON, System.currentTimeMillis() + 5000);
		assertEquals("E: 5576680\n Lon: 15.9819", text(m, R.id.longitude));
		assertEquals("N:  5075001\n Lat: 45.815", text(m, R.id.latitude));
		assertEquals(5000, OffsetHolder.getOffset(), 1000);
		assertEquals("0", query("SELECT count(*) FROM Put"));
	}

	@Test
	public void pathPointNeedsMoreThanThreeMetresBothWays() throws Exception {
		newObservation(map, "Uz potok");
		long t = System.currentTimeMillis();
		fix(LAT, LON, t);
		fix(45.81502, 15.9821, t + 1000); // 2 m north, 16 m east of the last point: skipped
		fix(45.81505, 15.982, t + 2000); // 6 m north, 8 m east: recorded
		// Only the first and third fixes reach Put, both under observation 1.
		assertEquals("1 45.815 15.9819|1 45.81505 15.982",
				query("SELECT group_concat(opazanjeId || ' ' || X || ' ' || Y, '|') FROM Put"));
		// After the map screen is destroyed, later fixes add no points.
		map.pause().stop().destroy();
		fix(45.816, 15.983, t + 3000); // far from the last point, but the map screen is gone
		assertEquals("2", query("SELECT count(*) FROM Put"));
	}

	@Test
	public void startedInAnObservationWithoutAPinTaxaTakeTheGpsFix() throws Exception {
		newObservation(map, "");
		// A second map screen started with IdOpazanja 1 continues that observation. With nothing
		// pinned, the taxa intent carries the latest fix's degrees.
		ActivityController<MBotanicarActivity> again = Robolectric.buildActivity(MBotanicarActivity.class,
				new Intent().putExtra("IdOpazanja", 1)).setup();
		fix(LAT, LON, System.currentTimeMillis());
		click(again.get(), R.id.svojta);
		Intent taxa = shadowOf(again.get()).getNextStartedActivityForResult().intent;
		assertEquals(LAT, taxa.getDoubleExtra("Lat", 0), 0);
		assertEquals(LON, taxa.getDoubleExtra("Long", 0), 0);
	}

	@Test
	public void newObservationIsInsertedAndMapSwitchesToObservationMode() throws Exception {
		click(m, R.id.opazanje);
		ActivityController<OpaziActivity> o = child(map, OpaziActivity.class);
		OpaziActivity a = o.get();
		// The first observation in the empty table gets ID 1, and the date field starts with
		// today's date.
		assertEquals("ID opazanja: 1", text(a, R.id.textView1));
		assertEquals(date(), text(a, R.id.datumeditText));
		type(a, R.id.editText1, "Uz potok");
		assertEquals("E.4.5. Mezofilne i neutrofilne čiste bukove šume", pick(a, R.id.autoCompleteTextView1, "E.4"));
		((CheckBox) a.findViewById(R.id.checkBox1)).setChecked(true);
		click(a, R.id.potvrdi_opazanje);
		// The stored row holds the terrain text, the date, the year taken from it, Javno 1 with
		// checkBox1 ticked, habitat type 5 for the picked entry, and Uredjen 0.
		assertEquals("Uz potok|" + date() + "|" + Calendar.getInstance().get(Calendar.YEAR) + "|1|5|0", query(
				"SELECT OpisTerena||'|'||VrijemeOpazanja||'|'||GodinaOpazanja||'|'||Javno||'|'||IdTipaStanista||'|'||Uredjen FROM Opazanje"));
		// After the result, the map shows the observation number, the pregled button reads Završi,
		// taxa can be added, and a new observation cannot be started.
		result(map, o);
		assertEquals("Opažanje: 1", text(m, R.id.opazanjeTekst));
		assertEquals("Završi", text(m, R.id.pregled));
		assertTrue(m.findViewById(R.id.svojta).isEnabled());
		assertFalse(m.findViewById(R.id.opazanje).isEnabled());
	}

	@Test
	public void editedDateGivesTheYear() {
		click(m, R.id.opazanje);
		OpaziActivity a = child(map, OpaziActivity.class).get();
		// The year column comes from the typed date, not from the clock.
		type(a, R.id.datumeditText, "30.12.2025.");
		click(a, R.id.potvrdi_opazanje);
		assertEquals("30.12.2025.|2025", query("SELECT VrijemeOpazanja||'|'||GodinaOpazanja FROM Opazanje"));
	}

	@Test
	public void unknownHabitatIsRefused() {
		click(m, R.id.opazanje);
		OpaziActivity a = child(map, OpaziActivity.class).get();
		// A habitat text that matches no entry is refused with a toast. The screen stays open and
		// no row is inserted.
		type(a, R.id.autoCompleteTextView1, "X.9.9. Nepostojeće");
		click(a, R.id.potvrdi_opazanje);
		assertEquals("Tip staništa je nepostojeći.", toast());
		assertFalse(a.isFinishing());
		assertEquals("0", query("SELECT count(*) FROM Opazanje"));
	}

	@Test
	public void pinningNeedsAFixThenPinsAndUnpins() throws Exception {
		newObservation(map, "");
		// With GPS off, pinning asks whether to open the GPS settings. With GPS on but no fix yet,
		// it only shows a toast. After a fix, it pins and shows the grid values.
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		click(m, R.id.zamrzni);
		assertEquals("GPS je isključen. Želite li otvoriti postavke GPS-a?", shadowOf(dialog()).getMessage());
		shadowOf(gps()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		click(m, R.id.zamrzni);
		assertEquals("Koordinata jos nije dohvaćena", toast());
		fix(LAT, LON, System.currentTimeMillis());
		click(m, R.id.zamrzni);
		assertEquals("Easting: 5576680\nNorthing: 5075001", toast());
		MyItemizedOverlay pin = m.myItemizedOverlay;
		Toast shown = ShadowToast.getLatestToast();
		// Tapping the pin shows a new toast with the same grid values; assertNotSame proves it is
		// a fresh toast, not the one left from pinning.
		pin.onTap(pin.getItem(0).getPoint(), m.mapView);
		assertNotSame(shown, ShadowToast.getLatestToast());
		assertEquals("Easting: 5576680\nNorthing: 5075001", toast());
		// A second zamrzni click unpins and empties the pin overlay.
		click(m, R.id.zamrzni);
		assertEquals("Oslobođena koordinata", toast());
		assertEquals(0, pin.size());
	}

	@Test
	public void taxaAreSavedAndContinuedThenSavedAndFinished() throws Exception {
		newObservation(map, "Uz potok");
		fix(LAT, LON, System.currentTimeMillis());
		click(m, R.id.svojta);
		ActivityController<SvojtaActivity> sc = child(map, SvojtaActivity.class);
		SvojtaActivity s = sc.get();
		// The taxa screen opens with the observation's terrain as the site, and with the fix's
		// grid values rounded to whole metres.
		assertEquals("Uz potok", text(s, R.id.nalazisteauto));
		assertEquals("5075001", text(s, R.id.north_textbox));
		assertEquals("5576680", text(s, R.id.east_textbox));
		assertEquals("Quercus robur", pick(s, R.id.autoCompleteImeSvojte, "Quer"));
		type(s, R.id.stanisteauto, "Hrastova šuma");
		Spinner bb = s.findViewById(R.id.spinnerbb);
		// There are four abundance choices. The picked position is stored as IdUcestalosti, and
		// after a save the spinner resets to 0.
		assertEquals(4, bb.getCount());
		bb.setSelection(2);
		idle();
		click(s, R.id.nastavispremi);
		assertEquals("Svojta pohranjena u lokalnu bazu.", toast());
		assertEquals("", text(s, R.id.autoCompleteImeSvojte));
		assertEquals(0, bb.getSelectedItemPosition());
		assertEquals("Fagus sylvatica", pick(s, R.id.autoCompleteImeSvojte, "Fag"));
		click(s, R.id.svojtaufcd);
		Intent details = shadowOf(s).getNextStartedActivity();
		assertEquals(ResultDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals("Fagus sylvatica", details.getStringExtra("latName"));
		click(s, R.id.zavrsispremi);
		// There is one row per saved taxon: the same observation, habitat text and site, the grid
		// values as reals, the class id of each taxon (101 and 102), and its abundance, 2 and then
		// 0 after the reset.
		assertEquals("1|Hrastova šuma|101|Uz potok|5576680.0|5075001.0|2|0,1|Hrastova šuma|102|Uz potok|5576680.0|5075001.0|0|0",
				query("SELECT group_concat(IdOpazanja||'|'||OpisStanista||'|'||IdKlase||'|'||OpisNalazista||'|'||X||'|'||Y||'|'"
						+ "||IdUcestalosti||'|'||Uredjen) FROM NalazisteOp"));
		result(map, sc);
		assertEquals("Opažanje: 1", text(m, R.id.opazanjeTekst));
	}

	@Test
	public void unknownTaxonIsRefused() throws Exception {
		newObservation(map, "");
		click(m, R.id.svojta);
		SvojtaActivity s = child(map, SvojtaActivity.class).get();
		// An unknown name is refused by both save buttons. The screen stays open and nothing is
		// stored.
		type(s, R.id.autoCompleteImeSvojte, "Quercus nepostojeća");
		click(s, R.id.nastavispremi);
		assertEquals("Klasa ne postoji u bazi.", toast());
		type(s, R.id.autoCompleteImeSvojte, "Quercus nepostojeća");
		click(s, R.id.zavrsispremi);
		assertEquals("Klasa ne postoji u bazi.", toast());
		assertFalse(s.isFinishing());
		assertEquals("0", query("SELECT count(*) FROM NalazisteOp"));
	}

	@Test
	public void refreshTakesTheNewerFixAfterItsAgeDialog() throws Exception {
		newObservation(map, "");
		long t = System.currentTimeMillis();
		fix(LAT, LON, t);
		click(m, R.id.svojta);
		SvojtaActivity s = child(map, SvojtaActivity.class).get();
		// A newer fix arrives while the taxa screen is open. Refreshing first asks, with the fix's
		// age in the message, and keeps the old grid values until the positive answer.
		fix(45.82, 16.0, t + 5000);
		click(s, R.id.osvjezikoordinatu);
		assertEquals("Novodohvaćena koordinata je svježija od prethodne i stara je 0 min i 0 sec.",
				shadowOf(dialog()).getMessage());
		assertEquals("5075001", text(s, R.id.north_textbox));
		answer(DialogInterface.BUTTON_POSITIVE);
		// After accepting, the taxa screen's grid values match the map's for the new point at
		// 45.82, 16.0.
		assertEquals(text(m, R.id.latitude), "N:  " + text(s, R.id.north_textbox) + "\n Lat: 45.82");
		assertEquals(text(m, R.id.longitude), "E: " + text(s, R.id.east_textbox) + "\n Lon: 16.0");
	}

	@Test
	public void findsAreMarkersAndATapListsTheTaxaThere() throws Exception {
		newObservation(map, "");
		fix(LAT, LON, System.currentTimeMillis());
		// Two taxa saved at one fix give two markers at the same point, and each snippet holds 1
		// and the two grid values, separated by slashes.
		recordTaxa(map, 1, "Quer", "Fag");
		MyItemizedOverlay finds = m.prikazOpazanja;
		assertTrue(m.mapView.getOverlays().contains(finds));
		assertEquals(2, finds.size());
		assertEquals("1/5576680/5075001", finds.getItem(0).getSnippet());
		// Tapping either marker lists every taxon recorded at that point, in save order. Picking
		// item 1 opens details for Fagus sylvatica.
		finds.onTap(finds.getItem(1).getPoint(), m.mapView);
		assertEquals("Svojte na lokaciji:", shadowOf(dialog()).getTitle());
		assertArrayEquals(new CharSequence[] { "Quercus robur", "Fagus sylvatica" }, shadowOf(dialog()).getItems());
		shadowOf(dialog()).clickOnItem(1);
		ResultDetailsActivity d = Robolectric.buildActivity(ResultDetailsActivity.class,
				shadowOf(m).getNextStartedActivity()).setup().get();
		assertEquals("Fagus sylvatica", text(d, R.id.txtTaxonName));
	}

	@Test
	public void endingTheObservationThenLeavingTheMapScreen() throws Exception {
		newObservation(map, "");
		// With an observation open, pregled offers to end it. Yes restores the Pregled label,
		// clears the observation text and enables a new observation.
		click(m, R.id.pregled);
		assertEquals("Želite li izaći iz opažanja: ID=1", shadowOf(dialog()).getMessage());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Pregled", text(m, R.id.pregled));
		assertEquals("", text(m, R.id.opazanjeTekst));
		assertTrue(m.findViewById(R.id.opazanje).isEnabled());
		// With no observation open, Back asks again, with a Da button, and yes finishes the map
		// screen.
		m.onBackPressed();
		assertEquals("Da", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(m.isFinishing());
	}
}
