/*
 * Opens a prebuilt SQLite file from the app's external files directory and answers queries against
 * it with raw SQL. openDatabase must run before any other method, since every query goes through
 * the DB handle it sets, and close releases that handle. Each lookup returns an open Cursor that
 * the caller must close. searchFCD narrows the Klasa hierarchy level by level into id lists and
 * builds a filtered species query from them, while CreateIndexes and CleanUpGardenPlants change
 * the file itself; onCreate and onUpgrade are empty, so no schema is ever built or migrated.
 */
package hr.ellelix.florappc.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class DataBase extends SQLiteOpenHelper{ 
	/**
	 * Stays null until openDatabase succeeds, and every query method dereferences it.
	 */
	private SQLiteDatabase DB; 
	private static String DBPATH = "/data/data/florappc.fcd/databases/mFCD.db";
	private Context myContext;
	/**
	 * Constructor
	 * Keeps a reference of the passed context, used to locate the database file.
	 * @param context
	 */
	public DataBase(Context context) {
		// The name and version go to SQLiteOpenHelper, but queries use the file opened by
		// openDatabase, not the helper's own database.
		super(context,"mFCD.db", null, 1);  
		this.myContext = context;      
	}    
	/**
	 * Returns true once "mFCD.db" in the external files directory opens read-write, and false if
	 * SQLiteException is thrown, leaving DB as it was.
	 */
	public Boolean openDatabase() {
		Boolean success;
		try {
			File myPath = myContext.getExternalFilesDir(null);  
			DB = SQLiteDatabase.openDatabase(myPath + "/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
			success = true;
		}
		catch (SQLiteException sqle) {
			success = false;
		}
		return success;
	} 
	@Override
	public synchronized void close() {
		if(DB != null)
			DB.close();
		super.close();	    
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Returns a one-column cursor of names starting with partialValue. "NarodnoIme" and "Sinonim"
	 * read their own tables with DISTINCT; any other field is taken as a category name in
	 * Kategorija, and the Klasa names under it come back sorted. With partialValue "" the pattern
	 * is "%", so every name is returned.
	 */
	public Cursor getSuggestions (String field, String partialValue) {
		Cursor cur;
		if (field.equals("NarodnoIme")) {
			cur = DB.rawQuery("SELECT DISTINCT NazNarodnogimena FROM NarodnoIme WHERE NazNarodnogimena LIKE ?" , new String[] {partialValue + "%"});
		}
		else if (field.equals("Sinonim")) {
			cur = DB.rawQuery("SELECT DISTINCT NazSinonima FROM Sinonim WHERE NazSinonima LIKE ?" , new String[] {partialValue + "%"});
		}
		else {
			// Resolves the category name to its id first, reading the first matching row.
			Cursor kat = DB.rawQuery("SELECT IdKategorije FROM Kategorija WHERE NazKategorije=?", new String[] {field});
			kat.moveToNext();
			int idKat = kat.getInt(0);
			kat.close();
			// Only this branch trims the prefix, so "ab " searches for "ab%" here but "ab %" in
			// the other two.
			cur =  DB.rawQuery("SELECT NazKlase FROM Klasa WHERE IdKategorije=? AND NazKlase LIKE ? ORDER BY NazKlase", new String[] {String.valueOf(idKat), partialValue.trim() + "%"});
		}
		return cur;
	}

	/**
	 * Every string argument is tested with length(), so none may be null; empty means no filter.
	 * The cursor holds (name, threat code, protection code) rows from Klasa joined with Vrsta, the
	 * column order GetResultsTask reads.
	 */
	public Cursor searchFCD (String subclass, String superorder, String order, String family, String genus, String taxonName, String commonName, String synonym, 
			boolean hasPicture, boolean isEndemic, boolean isCritical, boolean isEndangered, boolean isVunerable, boolean isProtected, boolean isInvasive) {
		ArrayList<Integer> subclassIds = new ArrayList<Integer>();
		ArrayList<Integer> superorderIds = new ArrayList<Integer>();
		ArrayList<Integer> orderIds = new ArrayList<Integer>();
		ArrayList<Integer> familyIds = new ArrayList<Integer>();
		ArrayList<Integer> genusIds = new ArrayList<Integer>();
		ArrayList<Integer> commonNameIds = new ArrayList<Integer>();
		ArrayList<Integer> synonymIds = new ArrayList<Integer>();

		// Each taxonomic level is narrowed to children of the matches found one level above
		Boolean hasSubclass = subclass.length() > 0;
		if (hasSubclass) {
			Cursor cSubclass = DB.rawQuery("SELECT IdKlase FROM Klasa WHERE IdKategorije = ? "
					+ "AND NazKlase LIKE ?", new String[] {"50", subclass + "%"});
			while (cSubclass.moveToNext()) {
				subclassIds.add(cSubclass.getInt(0));
			}
			cSubclass.close();
		}
		// Once a level is set, every lower level is queried too, so a subclass prefix alone
		// carries down to genus ids. Example: subclass "Mag" finds ids [3]; the superorder query
		// then reads "IdNadKlase IN(3) OR 0" with pattern "%", keeping every superorder under 3.
		// With no subclass it reads "IN() OR 1", matching any parent.
		Boolean hasSuperorder = superorder.length() > 0 || hasSubclass;
		if (hasSuperorder) {
			Cursor cNadred = DB.rawQuery("SELECT IdKlase FROM Klasa WHERE IdKategorije = ? AND NazKlase LIKE ?" 
					+ " AND (IdNadKlase IN"+ convertToIn(subclassIds) + " OR " 
					+ ToSqlBool(!hasSubclass) + ")" , new String[] {"55", superorder + "%"});
			while (cNadred.moveToNext()) {
				superorderIds.add(cNadred.getInt(0));
			}
			cNadred.close();
		}
		Boolean hasOrder = order.length() > 0  || hasSuperorder;
		if (hasOrder) {
			Cursor cOrder = DB.rawQuery("SELECT IdKlase FROM Klasa WHERE IdKategorije = ? "
					+ "AND NazKlase LIKE ? AND (IdNadKlase IN" + convertToIn(superorderIds) + " OR " 
					+ ToSqlBool(!hasSuperorder) + ")", new String[] {"60", order + "%"});
			while (cOrder.moveToNext()) {
				orderIds.add(cOrder.getInt(0));
			}
			cOrder.close();
		}
		Boolean hasFamily = family.length() > 0 || hasOrder;
		if (hasFamily) {
			Cursor cFamily = DB.rawQuery("SELECT IdKlase FROM Klasa WHERE IdKategorije = ? "
					+ "AND NazKlase LIKE ? AND (IdNadKlase IN" + convertToIn(orderIds) + " OR " 
					+ ToSqlBool(!hasOrder) + ")", new String[] {"70", family + "%"});
			while (cFamily.moveToNext()) {
				familyIds.add(cFamily.getInt(0));
			}
			cFamily.close();
		}

		// If a set level finds no ids, the next query reads "IN() OR 0", an empty set in SQLite,
		// so genusIds ends empty and the search returns no rows.
		Boolean hasGenus = genus.length() > 0  || hasFamily;
		if (hasGenus) {
			Cursor cGenus = DB.rawQuery("SELECT IdKlase FROM Klasa WHERE IdKategorije = ? "
					+ "AND NazKlase LIKE ? AND (IdNadKlase IN" + convertToIn(familyIds) + " OR " 
					+ ToSqlBool(!hasFamily) + ")", new String[] {"80", genus + "%"});
			while (cGenus.moveToNext()) {
				genusIds.add(cGenus.getInt(0));
			}
			cGenus.close();
		}

		// Common names and synonyms must match exactly, unlike the prefix matching of the taxon
		// levels.
		Boolean hasCommonName = commonName.length() > 0;
		if (hasCommonName) { 
			Cursor cCommonName = DB.rawQuery("SELECT nik.IdKlase FROM NarodnoIme ni JOIN "
					+ "NarodnoImeKlase nik ON ni.IdNarodnogImena = nik.IdNarodnogImena "
					+ "WHERE ni.NazNarodnogImena =?", new String[] {commonName});
			while (cCommonName.moveToNext()) {
				commonNameIds.add(cCommonName.getInt(0));
			}
			cCommonName.close();
		}
		Boolean hasSynonym = synonym.length() > 0;
		if (hasSynonym) { 
			Cursor cSynonym = DB.rawQuery("SELECT sk.IdKlase FROM Sinonim s JOIN "
					+ "SinonimKlase sk ON s.IdSinonima = sk.IdSinonima "
					+ "WHERE s.NazSinonima =?", new String[] {synonym});
			while (cSynonym.moveToNext()) {
				synonymIds.add(cSynonym.getInt(0));
			}
			cSynonym.close();
		}

		Boolean hasTaxon = taxonName.length() > 0;
		String whereClauses = "";
		ArrayList<String> whereArgs = new ArrayList<String>();
		if (hasTaxon) {
			whereClauses += " AND k.NazKlase = ?";
			whereArgs.add(taxonName);
		}		
		if (hasGenus) {
			// Genus ids filter species by parent, whereas common-name and synonym ids filter the
			// species rows themselves.
			whereClauses += " AND k.IdNadKlase IN " + convertToIn(genusIds);
		}
		if (hasCommonName) {
			whereClauses += " AND k.IdKlase IN " + convertToIn(commonNameIds);
		}
		if (hasSynonym) {
			whereClauses += " AND k.IdKlase IN " + convertToIn(synonymIds);
		}
		if (isEndemic) {
			whereClauses += " AND v.Endem = 1";
		}
		if (isCritical || isEndangered || isVunerable) {
			whereClauses += " AND (";
			if (isCritical) {
				whereClauses += " v.OznUgrozenosti = 'CR' OR ";
			} 
			if (isEndangered) {
				whereClauses += " v.OznUgrozenosti = 'EN' OR ";
			} 
			if (isVunerable) {
				whereClauses += " v.OznUgrozenosti = 'VU' OR ";
			}
			// drop the trailing "OR"
			whereClauses = whereClauses.substring(0, whereClauses.lastIndexOf("OR")) + ") " ;
		}

		if (isProtected) {
			whereClauses += " AND (v.Zastita='Z3' OR v.Zastita='S3')";
		}

		if (isInvasive) {
			whereClauses += " AND v.Invazivna = 1";
		}
		if (hasPicture) {
			whereClauses += " AND v.ImaSliku = 1";
		}
		// replace the leading " AND" with " WHERE "
		if (whereClauses.indexOf(" AND") >= 0) {
			// Example: " AND v.Endem = 1 AND v.Invazivna = 1" becomes " WHERE  v.Endem = 1 AND
			// v.Invazivna = 1".
			whereClauses = " WHERE " + whereClauses.substring(whereClauses.indexOf(" AND") + 4);
		}

		// Only the taxon name is bound as an argument; id lists and flag tests are written into
		// the SQL text. With no filters whereClauses is "" and every joined species row is
		// returned.
		Cursor cursor = DB.rawQuery("SELECT k.NazKlase, v.OznUgrozenosti, v.Zastita FROM Klasa k " 
				+ "JOIN Vrsta v ON k.IdKlase = v.IdVrste"
				+ whereClauses, whereArgs.isEmpty() ? null : whereArgs.toArray(new String[0]));
		// run the query now and leave the cursor before the first row
		cursor.moveToFirst();
		cursor.moveToPrevious();
		return cursor;
	}

	/**
	 * Follows IdNadKlase three steps up from the row named latinName and returns its id and name
	 * with the names two and three levels up; the row one level up only links the joins. A row
	 * lacking any of those ancestors yields no result.
	 */
	public Cursor getSingleResult (String latinName) {
		Cursor cursor = DB.rawQuery("SELECT vrsta.IdKlase Id, vrsta.NazKlase Vrsta, porodica.NazKlase Porodica, red.NazKlase Red "
				+ "FROM Klasa vrsta "
				+ "JOIN Klasa rod ON rod.IdKlase = vrsta.IdNadKlase "
				+ "JOIN Klasa porodica ON porodica.IdKlase = rod.IdNadKlase "
				+ "JOIN Klasa Red ON porodica.IdNadKlase = red.IdKlase "
				+ "WHERE vrsta.NazKlase = ?", new String[] {latinName});
		return cursor;
	}

	/**
	 * Common names linked to the Klasa id, sorted by name; getSynonyms does the same through
	 * SinonimKlase.
	 */
	public Cursor getLocalNames(int id) {
		Cursor cursor = DB.rawQuery("SELECT ni.NazNarodnogimena FROM NarodnoImeKlase nik JOIN "
				+ "NarodnoIme ni ON nik.IdNarodnogImena = ni.IdNarodnogImena "
				+ "WHERE nik.IdKlase=? ORDER BY ni.NazNarodnogimena", new String[] {String.valueOf(id)});
		return cursor;
	}

	public Cursor getSynonyms(int id) {
		Cursor cursor = DB.rawQuery("SELECT s.NazSinonima FROM SinonimKlase sk JOIN "
				+ "Sinonim s ON sk.IdSinonima = s.IdSinonima "
				+ "WHERE sk.IdKlase=? ORDER BY s.NazSinonima", new String[] {String.valueOf(id)});
		return cursor;
	}

	/**
	 * One row per picture linked to the Klasa id: its id and the Thumb column.
	 */
	public Cursor getPictures(int Id) {
		Cursor cursor = DB.rawQuery("SELECT IdSlikeVrste, Thumb FROM SlikaVrste WHERE IdKlase=?", new String[] {String.valueOf(Id)});
		return cursor;
	}

	/**
	 * This and getStatus read the Vrsta row whose IdVrste equals the id, so Klasa ids serve as
	 * species ids, as in searchFCD's join.
	 */
	public Cursor getFlags(int Id) {
		Cursor cursor = DB.rawQuery("SELECT Endem, Kultivar, Sporna, Arheofit, Neofit, Korov "
				+ "FROM Vrsta WHERE IdVrste = ?", new String[] {String.valueOf(Id)});
		return cursor;
	}

	public Cursor getStatus(int Id) {
		Cursor cursor = DB.rawQuery("SELECT Endem, Invazivna, OznUgrozenosti, Zastita FROM Vrsta v " +
				"WHERE v.IdVrste = ?", new String[] {String.valueOf(Id)});
		return cursor;
	}

	/**
	 * Each habitat comes back as one string, code and name joined with " - ", ordered by code.
	 */
	public Cursor getHabitats (int Id) {
		Cursor cursor = DB.rawQuery("SELECT OznTipaStanista || ' - ' || NazivTipaStanista AS Staniste " 
				+ "FROM StanisteVrste sv JOIN TipStanista ts ON ts.IdTipaStanista = sv.IdTipaStanista "
				+ "WHERE sv.IdVrste = ? ORDER BY OznTipaStanista", new String[] {String.valueOf(Id)});
		return cursor;
	}

	public Cursor getPublished (int Id) {
		Cursor cursor = DB.rawQuery("SELECT Objavljeno FROM Klasa WHERE IdKlase = ?", new String[] {String.valueOf(Id)});
		return cursor;
	}

	public Cursor getUses(int Id) {
		Cursor cursor = DB.rawQuery("SELECT u.IdUpotrebe AS Id, u.NazUpotrebe AS Upotreba FROM UpotrebaVrste uv" + 
				" JOIN Upotreba u on uv.IdUpotrebe = u.IdUpotrebe WHERE uv.IdVrste = ? ORDER BY uv.IdUpotrebe", new String[] {String.valueOf(Id)});
		return cursor;
	}    

	/**
	 * Plain CREATE INDEX throws if the name already exists, so this can run only once on a given
	 * file; a throw midway leaves the earlier indexes in place.
	 */
	public void CreateIndexes () {
		DB.execSQL("CREATE INDEX klasa_x ON Klasa(IdKlase);");
		DB.execSQL("CREATE INDEX vrsta_x ON Vrsta(IdVrste);");
		DB.execSQL("CREATE INDEX klasa_x1 ON Klasa(NazKlase);");
		DB.execSQL("CREATE INDEX sinonimklase_x ON SinonimKlase(IdKlase);");
		DB.execSQL("CREATE INDEX sinonim_x ON Sinonim(IdSinonima);");
		DB.execSQL("CREATE INDEX narodnoimeklase_x ON NarodnoImeKlase(IdKlase);");
		DB.execSQL("CREATE INDEX narodnoime_x ON NarodnoIme(IdNarodnogImena);");
		DB.execSQL("CREATE INDEX slikavrste_x ON SlikaVrste(IdKlase);");
	}

	/**
	 * Keeps only taxa that have a species row in Vrsta, plus their ancestors. It first walks up
	 * from those species level by level, collecting parent ids, and only then deletes, so each
	 * keep list is built from rows still present. Elapsed milliseconds are logged after each step.
	 */
	public void CleanUpGardenPlants() {		
		DB.setLockingEnabled(false);
		long time = System.currentTimeMillis();
		ArrayList<Integer> subclassIds = new ArrayList<Integer>();
		ArrayList<Integer> superorderIds = new ArrayList<Integer>();
		ArrayList<Integer> orderIds = new ArrayList<Integer>();
		ArrayList<Integer> familyIds = new ArrayList<Integer>();
		ArrayList<Integer> genusIds = new ArrayList<Integer>();

		// collect the ancestors of all species, then delete every taxon that is not among them
		Cursor cTaxon = DB.rawQuery("SELECT IdNadKlase FROM Klasa WHERE IdKategorije = 100 " +
				"AND IdKlase IN (SELECT IdVrste FROM Vrsta)", null) ;
		while (cTaxon.moveToNext()) {
			genusIds.add(cTaxon.getInt(0));
		}
		cTaxon.close();
		Log.w("debug", "deletetime1 : " + String.valueOf(System.currentTimeMillis() - time));
		Cursor cGenus = DB.rawQuery("SELECT IdNadKlase FROM Klasa WHERE IdKategorije = 80 " +
				"AND IdKlase IN " + convertToIn(genusIds), null) ;
		while (cGenus.moveToNext()) {
			familyIds.add(cGenus.getInt(0));
		}
		cGenus.close();		
		Log.w("debug", "deletetime2 : " + String.valueOf(System.currentTimeMillis() - time));
		Cursor cFamily = DB.rawQuery("SELECT IdNadKlase FROM Klasa WHERE IdKategorije = 70 " +
				"AND IdKlase IN " + convertToIn(familyIds), null) ;
		while (cFamily.moveToNext()) {
			orderIds.add(cFamily.getInt(0));
		}		
		cFamily.close();
		Log.w("debug", "deletetime3 : " + String.valueOf(System.currentTimeMillis() - time));
		Cursor cOrder = DB.rawQuery("SELECT IdNadKlase FROM Klasa  WHERE IdKategorije = 60 " +
				"AND IdKlase IN " + convertToIn(orderIds), null) ;
		while (cOrder.moveToNext()) {
			superorderIds.add(cOrder.getInt(0));
		}
		cOrder.close();
		Log.w("debug", "deletetime4 : " + String.valueOf(System.currentTimeMillis() - time));
		Cursor cSuperOrder = DB.rawQuery("SELECT IdNadKlase FROM Klasa  WHERE IdKategorije = 55 " +
				"AND IdKlase IN " + convertToIn(superorderIds), null);
		while (cSuperOrder.moveToNext()) {
			subclassIds.add(cSuperOrder.getInt(0));
		}
		cSuperOrder.close();
		// If a keep list is empty it becomes "()", and NOT IN () matches every row, so that whole
		// level is deleted.
		DB.execSQL ("DELETE FROM Klasa WHERE IdKategorije = 100 AND IdKlase NOT IN (SELECT IdVrste FROM Vrsta)");
		DB.execSQL ("DELETE FROM Klasa WHERE IdKategorije = 80 AND IdKlase NOT IN " + 
				convertToIn(genusIds));
		DB.execSQL ("DELETE FROM Klasa WHERE IdKategorije = 70 AND IdKlase NOT IN " + 
				convertToIn(familyIds));
		DB.execSQL ("DELETE FROM Klasa  WHERE IdKategorije = 60 AND IdKlase NOT IN " + 
				convertToIn(orderIds));
		DB.execSQL ("DELETE FROM Klasa WHERE IdKategorije = 55 AND IdKlase NOT IN " + 
				convertToIn(superorderIds));
		DB.execSQL ("DELETE FROM Klasa WHERE IdKategorije = 50 AND IdKlase NOT IN " + 
				convertToIn(subclassIds));
		Log.w("debug", "deletetimefinal : " + String.valueOf(System.currentTimeMillis() - time));
	}

	// builds an SQL list such as "(1,2,3)"
	private String convertToIn (ArrayList<Integer> input) {
		// Example: [4, 7] gives "(4,7)"; an empty list gives "()", which SQLite reads as an empty
		// set.
		String s = "(";
		for (int i=0; i < input.size(); i++) {
			s += String.valueOf(input.get(i)) + ",";
		}
		if (input.size() > 0){
			s =  s.substring(0, s.length()-1);
		}
		return s + ")";
	}

	/**
	 * Gives the constant 1 or 0 used in searchFCD as an always-true or always-false term beside
	 * each IN test.
	 */
	private String ToSqlBool (boolean input) {
		return input ? "1" : "0";
	}
}
