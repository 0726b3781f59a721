/*
 * Checks DataBase.searchFCD's filtering, and the result lines GetResultsTask builds, against the
 * sample database that is installed again before each test. The helpers take a flag string and up
 * to eight positional texts. They pad the texts with empty strings, turn each flag letter into one
 * of the seven boolean filters, and return the first column of the matching rows sorted, so the
 * assertions do not depend on row order.
 */
package hr.ellelix.florappc;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hr.ellelix.TestDatabase;
import hr.ellelix.florappc.asynctasks.GetResultsTask;
import hr.ellelix.florappc.database.DataBase;

/** The rules of DataBase.searchFCD and of the result lines, on the stand-in's sample database. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseTest {

	/**
	 * Opened in setUp only after the database file is installed, so each test reads a fresh copy.
	 */
	private DataBase db;

	@Before
	public void setUp() throws Exception {
		TestDatabase.install();
		db = new DataBase(RuntimeEnvironment.getApplication());
		db.openDatabase();
	}

	/** flags: P picture, E endemic, C/N/V critical/endangered/vulnerable, Z protected, I invasive. */
	private Cursor search(String flags, String... texts) {
		// copyOf pads with nulls, which become empty strings. For example, find("", "", "", "Fag")
		// fills only the third text, and texts past the eighth would be dropped.
		String[] t = Arrays.copyOf(texts, 8);
		for (int i = 0; i < 8; i++)
			t[i] = t[i] == null ? "" : t[i];
		return db.searchFCD(t[0], t[1], t[2], t[3], t[4], t[5], t[6], t[7], flags.contains("P"), flags.contains("E"),
				flags.contains("C"), flags.contains("N"), flags.contains("V"), flags.contains("Z"), flags.contains("I"));
	}

	/**
	 * Reads column 0 of each row, which holds the Latin names the assertions list, closes the
	 * cursor, and sorts the names.
	 */
	private List<String> find(String flags, String... texts) {
		Cursor c = search(flags, texts);
		List<String> names = new ArrayList<String>();
		while (c.moveToNext())
			names.add(c.getString(0));
		c.close();
		Collections.sort(names);
		return names;
	}

	@Test
	public void levelChainKeepsChildrenOfTheLevelAbove() {
		// Rosidae as the first text and "Fag" as the third each match on their own, but together
		// they return nothing, so the levels narrow each other rather than adding up.
		assertEquals(asList("Ailanthus altissima", "Trapa natans"), find("", "Rosidae"));
		assertEquals(asList("Fagus sylvatica", "Quercus robur"), find("", "", "", "Fag"));
		assertEquals(asList(), find("", "Rosidae", "", "Fag"));
		assertEquals(asList("Trapa natans"), find("", "", "", "", "", "", "Trapa natans"));
	}

	@Test
	public void statusFlagsThreatsJoinedByOr() {
		// C and V together return taxa with either status, so threats join by OR. Adding P then
		// keeps only Degenia velebitica, the one of those two with a picture.
		assertEquals(asList("Degenia velebitica", "Fritillaria meleagris"), find("CV"));
		assertEquals(asList("Degenia velebitica"), find("CVP"));
		assertEquals(asList("Degenia velebitica", "Fritillaria meleagris", "Trapa natans"), find("Z"));
		assertEquals(asList("Ailanthus altissima", "Degenia velebitica", "Fagus sylvatica", "Quercus robur"), find("P"));
		assertEquals(asList("Degenia velebitica"), find("E"));
		assertEquals(asList("Ailanthus altissima"), find("I"));
	}

	@Test
	public void commonNameAndSynonymMatchExactly() {
		// Common names and synonyms must match in full: the prefix lužnj and the genus Ailanthus
		// alone find nothing.
		assertEquals(asList("Quercus robur"), find("", "", "", "", "", "", "", "lužnjak"));
		assertEquals(asList(), find("", "", "", "", "", "", "", "lužnj"));
		assertEquals(asList("Ailanthus altissima"), find("", "", "", "", "", "", "", "", "Ailanthus glandulosa"));
		assertEquals(asList(), find("", "", "", "", "", "", "", "", "Ailanthus"));
	}

	@Test
	public void resultLinesBracketThreatAndProtection() throws Exception {
		// the sample taxa have both codes or neither: give two of them one code each
		Application app = RuntimeEnvironment.getApplication();
		// Edits the installed file directly before the search runs, so the cursor below sees the
		// changed codes.
		SQLiteDatabase local = SQLiteDatabase.openDatabase(app.getExternalFilesDir(null) + "/mFCD.db", null,
				SQLiteDatabase.OPEN_READWRITE);
		local.execSQL("UPDATE Vrsta SET Zastita = NULL WHERE IdVrste = 105");
		local.execSQL("UPDATE Vrsta SET OznUgrozenosti = '' WHERE IdVrste = 106");
		local.close();
		// GetResultsTask runs with an empty listener, and its lines are taken from get(). Worked
		// example: Trapa natans lost its protection code and shows only [EN]. Fritillaria
		// meleagris lost its threat code and shows only [Z3]. Degenia velebitica keeps both as
		// [CR, S3], and taxa with neither code get no brackets.
		ArrayList<String> lines = new GetResultsTask(r -> {
		}).execute(search("")).get();
		Collections.sort(lines);
		assertEquals(asList("Ailanthus altissima", "Degenia velebitica[CR, S3]", "Fagus sylvatica", "Fritillaria meleagris[Z3]",
				"Quercus robur", "Trapa natans[EN]"), lines);
	}
}
