/*
 * Drives the taxon search screens under Robolectric on the installed sample database. It covers
 * the form's eight autocomplete fields, the suggestion list behind each label, the result list,
 * and the details screen with its gallery. Background loads are awaited by waitFor, which sleeps
 * and drains the main looper between checks. A screen started for a result is built from the
 * intent the starter recorded, and its result is handed back with receiveResult, so each test
 * plays the system's part between screens.
 */
package hr.ellelix.florappc;

import static android.os.Looper.getMainLooper;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import hr.ellelix.TestDatabase;
import hr.ellelix.florappc.mainActivity.MainSearchActivity;
import hr.ellelix.florappc.mainActivity.ResultDetailsActivity;
import hr.ellelix.florappc.mainActivity.ResultListActivity;
import hr.ellelix.florappc.mainActivity.SearchSuggestionsActivity;
import hr.ellelix.mbotanicar.R;
import hr.ellelix.mbotanicar.pregled.detaljiSvojteActivity;

/** The taxon search from its launcher, MainSearchActivity, on the stand-in's sample database. */
@RunWith(RobolectricTestRunner.class)
public class TaxonSearchTest {

	/**
	 * The eight text fields from the highest level down to synonym. The counts array in the first
	 * test follows this order.
	 */
	private static final int[] FIELDS = { R.id.txtSubclass, R.id.txtSuperOrder, R.id.txtOrder, R.id.txtFamily, R.id.txtGenus,
			R.id.txtTaxonName, R.id.txtCommonName, R.id.txtSynonym };

	@Before
	public void setUp() throws Exception {
		TestDatabase.install();
	}

	/**
	 * Polls up to 100 times, 50 ms apart, so about five seconds, and runs queued main-thread work
	 * between checks. On timeout it returns without failing, and the caller's assertion then
	 * reports the state it finds.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
	}

	/**
	 * Collects each item's toString in adapter order, so the lists can be compared as plain text.
	 */
	private static List<String> items(Adapter adapter) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			items.add(adapter.getItem(i).toString());
		return items;
	}

	/**
	 * Waits until every field has an adapter, because the adapters appear only after the form's
	 * background work; offers would otherwise call getCount on null.
	 */
	private static MainSearchActivity form() throws InterruptedException {
		MainSearchActivity form = Robolectric.buildActivity(MainSearchActivity.class).setup().get();
		waitFor(() -> {
			for (int f : FIELDS)
				if (((AutoCompleteTextView) form.findViewById(f)).getAdapter() == null)
					return false;
			return true;
		});
		return form;
	}

	/** Types into a field and returns what its adapter offers once it has count names. */
	private static List<String> offers(Activity form, int field, String typed, int count) throws InterruptedException {
		AutoCompleteTextView text = form.findViewById(field);
		text.setText(typed);
		// Waits for exactly count items, not just any change. If that count never comes, the
		// partial list is returned and the test's comparison shows it.
		waitFor(() -> text.getAdapter().getCount() == count);
		return items(text.getAdapter());
	}

	private static <T extends Activity> T screen(Class<T> type, Intent intent) throws InterruptedException {
		// One idle runs what the new screen posted during setup; screens with slower loads, like
		// the result list, are awaited again with waitFor.
		T screen = Robolectric.buildActivity(type, intent).setup().get();
		shadowOf(getMainLooper()).idle();
		return screen;
	}

	private static ResultListActivity results(Intent search) throws InterruptedException {
		ResultListActivity results = screen(ResultListActivity.class, search);
		waitFor(() -> results.getListAdapter() != null);
		return results;
	}

	private static void click(ListView list, int position) {
		// The position is passed as both position and id, with the laid-out row at that position
		// as the clicked view.
		list.performItemClick(list.getChildAt(position), position, position);
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void formOffersEachLevelClearsAndExits() throws Exception {
		MainSearchActivity form = form();
		// "**" lists the whole level in each field, so these are the level sizes, for example six
		// genera, as the next assertion lists them.
		int[] counts = { 4, 5, 5, 5, 6, 6, 9, 3 };
		for (int i = 0; i < FIELDS.length; i++)
			assertEquals(counts[i], offers(form, FIELDS[i], "**", counts[i]).size());
		assertEquals(asList("Ailanthus", "Degenia", "Fagus", "Fritillaria", "Quercus", "Trapa"), offers(form, R.id.txtGenus, "**", 6));
		((CheckBox) form.findViewById(R.id.cBox_cr)).setChecked(true);
		((CheckBox) form.findViewById(R.id.cBox_image)).setChecked(true);
		// New query empties every field and unticks both boxes ticked above. Exit then finishes
		// the form.
		form.findViewById(R.id.btn_NewQuery).performClick();
		for (int f : FIELDS)
			assertEquals("", text(form, f));
		assertFalse(((CheckBox) form.findViewById(R.id.cBox_cr)).isChecked());
		assertFalse(((CheckBox) form.findViewById(R.id.cBox_image)).isChecked());
		form.findViewById(R.id.btn_Exit).performClick();
		assertTrue(form.isFinishing());
	}

	@Test
	public void wildcardMatchesFromTheStartIgnoringCase() throws Exception {
		MainSearchActivity form = form();
		// Matching starts at the beginning of the name and ignores case. f*a finds names starting
		// with F that contain a later a. *ro finds robur, plain ro finds nothing, and QUERCUS*
		// finds Quercus robur.
		assertEquals(asList("Fagus sylvatica", "Fritillaria meleagris"), offers(form, R.id.txtTaxonName, "f*a", 2));
		assertEquals(asList("Quercus robur"), offers(form, R.id.txtTaxonName, "*ro", 1));
		assertEquals(asList(), offers(form, R.id.txtTaxonName, "ro", 0));
		assertEquals(asList("Quercus robur"), offers(form, R.id.txtTaxonName, "QUERCUS*", 1));
	}

	@Test
	public void labelSuggestsSortedNamesAndPickFillsField() throws Exception {
		MainSearchActivity form = form();
		// A label click starts SearchSuggestionsActivity for a result, and the suggestion screen
		// is built from the intent the form recorded.
		form.findViewById(R.id.lbl_Synonym).performClick();
		SearchSuggestionsActivity synonyms = screen(SearchSuggestionsActivity.class,
				shadowOf(form).getNextStartedActivityForResult().intent);
		assertEquals(asList("Ailanthus glandulosa", "Lesquerella velebitica", "Quercus pedunculata"),
				items(synonyms.getListAdapter()));
		((TextView) form.findViewById(R.id.txtGenus)).setText("F");
		form.findViewById(R.id.lbl_Genus).performClick();
		IntentForResult started = shadowOf(form).getNextStartedActivityForResult();
		SearchSuggestionsActivity genera = screen(SearchSuggestionsActivity.class, started.intent);
		assertEquals(asList("Fagus", "Fritillaria"), items(genera.getListAdapter()));
		// Picking row 1 sets RESULT_OK with the pick in the result intent. Handing that intent
		// back to the form fills the genus field with Fritillaria.
		click(genera.getListView(), 1);
		assertEquals(Activity.RESULT_OK, shadowOf(genera).getResultCode());
		shadowOf(form).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(genera).getResultIntent());
		assertEquals("Fritillaria", text(form, R.id.txtGenus));
	}

	@Test
	public void searchListsSortedLinesAndUnwinds() throws Exception {
		MainSearchActivity form = form();
		// Only the three threat boxes are ticked and no text is given. The query line lists them
		// as CR, EN, VU, and three taxa match.
		for (int box : new int[] { R.id.cBox_cr, R.id.cBox_en, R.id.cBox_vu })
			((CheckBox) form.findViewById(box)).setChecked(true);
		form.findViewById(R.id.btn_SearchFCD).performClick();
		Intent search = shadowOf(form).getNextStartedActivityForResult().intent;
		ResultListActivity results = results(search);
		assertEquals(asList("Degenia velebitica[CR, S3]", "Fritillaria meleagris[VU, Z3]", "Trapa natans[EN, Z3]"),
				items(results.getListAdapter()));
		assertEquals("Broj rezultata: 3", text(results, R.id.lbl_results));
		assertEquals("Upit:  CR, EN, VU", text(results, R.id.lbl_query));
		// Back ends the list with RESULT_CANCELED. The same search intent is then reused to build
		// fresh result screens for the next two checks.
		results.findViewById(R.id.btn_Back).performClick();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(results).getResultCode());
		assertTrue(results.isFinishing());

		results = results(search);
		results.findViewById(R.id.btn_NewQuery).performClick();
		// The result code of New query, handed to the form, clears its boxes, as the unticked cr
		// box shows.
		shadowOf(form).receiveResult(search, shadowOf(results).getResultCode(), null);
		assertFalse(((CheckBox) form.findViewById(R.id.cBox_cr)).isChecked());

		results = results(search);
		// Row 1 of the sorted list is Fritillaria meleagris, which the details screen then shows.
		click(results.getListView(), 1);
		IntentForResult started = shadowOf(results).getNextStartedActivityForResult();
		ResultDetailsActivity details = screen(ResultDetailsActivity.class, started.intent);
		assertEquals("Fritillaria meleagris", text(details, R.id.txtTaxonName));
		details.findViewById(R.id.btn_Exit).performClick();
		// Exit on the details screen closes the whole chain: its result finishes the list, and the
		// list's result, passed on, finishes the form.
		shadowOf(results).receiveResult(started.intent, shadowOf(details).getResultCode(), null);
		assertTrue(results.isFinishing());
		shadowOf(form).receiveResult(search, shadowOf(results).getResultCode(), null);
		assertTrue(form.isFinishing());
	}

	private static void touch(View view, long downTime, int action) {
		// A touch at (10, 10) with the given down time. A down and an up that share one down time
		// make up a single tap.
		view.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 10, 10, 0));
	}

	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		touch(view, now, MotionEvent.ACTION_DOWN);
		touch(view, now, MotionEvent.ACTION_UP);
		// Advancing the looper 100 ms after each tap lets the view handle it before the next tap
		// arrives.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@Test
	public void detailsShowTaxonAndPicturesWithTaps() throws Exception {
		// Built directly with latName, the extra the details screen reads to pick its taxon.
		ResultDetailsActivity details = screen(ResultDetailsActivity.class,
				new Intent().putExtra("latName", "Degenia velebitica"));
		assertEquals("Capparales ,Brassicaceae", text(details, R.id.txtHierarchy));
		assertEquals("Objavljeno: ", text(details, R.id.txtPublishedHeader));
		assertEquals("(Degen) Hayek, Repert. Spec. Nov. Regni Veg. Beih. 30(1): 480 (1925)", text(details, R.id.txtPublished));
		assertEquals(" velebitska degenija", text(details, R.id.txtCommonNames));
		assertEquals(" Lesquerella velebitica", text(details, R.id.txtSynonyms));
		assertEquals(" E, CR, S3", text(details, R.id.txtStatus));
		assertEquals(" B.1.3. - Vapnenačke stijene", text(details, R.id.txtHabitats));
		assertEquals("", text(details, R.id.txtUses));

		Gallery gallery = details.findViewById(R.id.gallery);
		assertEquals(2, gallery.getAdapter().getCount());
		FrameLayout frame = details.findViewById(R.id.MainFrame);
		// Clicking gallery item 1 adds a large ImageView as the frame's last child, holding the
		// very bitmap the adapter returns for that item.
		gallery.performItemClick(null, 1, 1);
		ImageView large = (ImageView) frame.getChildAt(frame.getChildCount() - 1);
		assertSame(gallery.getAdapter().getItem(1), ((BitmapDrawable) large.getDrawable()).getBitmap());
		// Two taps widen the large picture to MATCH_PARENT and two more shrink it back to
		// WRAP_CONTENT. A single tap, followed by a second of looper time, removes it from the
		// frame.
		tap(large);
		tap(large);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, large.getLayoutParams().width);
		tap(large);
		tap(large);
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, large.getLayoutParams().width);
		tap(large);
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(large.getParent());
	}

	@Test
	public void usesAreGroupedByHundreds() throws Exception {
		// Each expected uses line ends with a newline. A group's sub-uses follow its name in
		// parentheses, as in Hrana( plod, list).
		String[] taxa = { "Quercus robur", "Fagus sylvatica", "Ailanthus altissima" };
		String[] uses = { "Ljekovita, Hrana( plod)\n", "Hrana( plod, list)\n", "Ukrasna\n" };
		for (int i = 0; i < taxa.length; i++)
			assertEquals(uses[i], text(screen(ResultDetailsActivity.class, new Intent().putExtra("latName", taxa[i])), R.id.txtUses));
	}

	@Test
	public void detailsFromAFindShowOnlyBack() throws Exception {
		// Inserts a find row holding only IdKlase 103 into the installed file, and the returned
		// row id names that row in the finds screen's intent.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getExternalFilesDir(null) + "/mFCD.db", null,
				SQLiteDatabase.OPEN_READWRITE);
		ContentValues find = new ContentValues();
		find.put("IdKlase", 103);
		long id = db.insert("NalazisteOp", null, find);
		db.close();
		detaljiSvojteActivity finds = screen(detaljiSvojteActivity.class, new Intent().putExtra("id", String.valueOf(id)));
		// Opening details from this find shows Degenia velebitica, so class 103 is that taxon. In
		// this case only Back is visible, and Exit and New query are hidden.
		finds.findViewById(R.id.detaljiUFCD).performClick();
		ResultDetailsActivity details = screen(ResultDetailsActivity.class, shadowOf(finds).getNextStartedActivity());
		assertEquals("Degenia velebitica", text(details, R.id.txtTaxonName));
		assertEquals(View.VISIBLE, details.findViewById(R.id.btn_Back).getVisibility());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btn_Exit).getVisibility());
		assertEquals(View.INVISIBLE, details.findViewById(R.id.btn_NewQuery).getVisibility());
	}
}
