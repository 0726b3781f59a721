package hr.ellelix.mbotanicar.autofillAdapters;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

/** CursorAdapter koji povezuje polje s padajucim izbornikom povezano s .db bazom
 * Pretrazuje tipove stanista (stupci OznTipaStanista, NazivTipaStanista i SifStandarda).
 */
public class KeywordsCursorAdapter extends CursorAdapter {
	
	private Cursor cursor;
	private String TABLE_NAME;
	private String COLUMN_NAME;
	private String ID;
	private SQLiteDatabase DB;
	
	/**
	 * Konstruktor
	 * @param TABLE_NAME Ime tablice kod .db koja je osnova za povezivanje
	 * @param COLUMN_NAME Ime stupca kod .db koji je za svaku vrstu unikatan
	 * @param ID Ime ID-a (automatski dati); obično u formatu IdKlase, IdRasprostranjenosti etc
	 * @param context
	 * @param c cursor (može se dati i default null vrijednost i oslanjati 
	 * na runQueryOnBackgroundThread koja radi posao
	 * @param DB otvorena SQLiteDatabase (.db datoteka) koja sadržava tablicu s gornjim nazivom
	 */
	public KeywordsCursorAdapter(String TABLE_NAME, String COLUMN_NAME,
								String ID, Context context, Cursor c , SQLiteDatabase DB) {
		super(context,c);
		this.TABLE_NAME	= TABLE_NAME;
		this.COLUMN_NAME = COLUMN_NAME;
		this.ID = ID;
		this.DB = DB;
	}
	
	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
		return view;
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Index 1 is COLUMN_NAME from the SELECT in getMatchingRows.
		final String tekst = cursor.getString(1); 
		((TextView)view).setText(tekst);
	}
	
	/**
	 * Override metoda koja definira tekst koji se upisuje u polje
	 * kada korisnik odabere redak u padajucem izborniku.
	 */
	@Override
	public CharSequence convertToString(final Cursor cursor) {
		return cursor.getString(1);
	}

	/* (non-Javadoc)
	 * @see android.widget.CursorAdapter#runQueryOnBackgroundThread(java.lang.CharSequence)
	 */
	@Override
	public Cursor runQueryOnBackgroundThread(final CharSequence filter) {	
		// A null filter yields a null cursor, which leaves the dropdown empty.
		if(filter == null)
			return null;
		
		String filterString = filter.toString();
		// Only the most recent cursor is kept in the field, so CloseCursor closes just that one.
		cursor = getMatchingRows(filterString);		

		return cursor;
	}
	

	/**
	 * Metoda koja provjerava koji string stavlja korisnik OSOBNO U POLJE i SAMO za to polje, vraca 
	 * listu svih redaka tablice TABLE_NAME koji odgovaraju tom stringu
	 * 
	 * @param filterString vrijednost upisana od strane korisnika
	 */
	public synchronized Cursor getMatchingRows(final String filterString) throws SQLException{
		
		// The key column is aliased to _id because CursorAdapter requires a column by that name.
		// COLUMN_NAME therefore always sits at index 1, which bindView and convertToString read.
		String query = "SELECT " + ID + " AS _id, " + COLUMN_NAME + " FROM " + TABLE_NAME;
		String valueFilter=null;
		
		if(filterString != null) {									//naziv se trazi i od pocetka bilo koje rijeci, ne samo od pocetka naziva
			valueFilter = filterString.trim()+"%";
			// These column names are fixed, so a filtered query only works on a table that has
			// OznTipaStanista, NazivTipaStanista and SifStandarda, whatever TABLE_NAME is.
			query = query+" WHERE (OznTipaStanista LIKE ? OR NazivTipaStanista LIKE ? OR NazivTipaStanista LIKE ?) AND SifStandarda=?";
		}

		// The four values fill the four placeholders in order: prefix on the code, prefix on the
		// name, a word start inside the name, and the standard. Typing " ab " gives "ab%" and "%
		// ab%".
		final String[] selectionArgs = new String[] { valueFilter,valueFilter, "% "+valueFilter, "NKS" };

		try {
			// Arguments are bound only for a filtered query, because the unfiltered query has no
			// placeholders.
			cursor = DB.rawQuery(query, filterString != null ? selectionArgs : null);
			if (cursor != null) {
				// On an empty result moveToFirst returns false, but the empty cursor is still
				// returned.
				cursor.moveToFirst();					
			}			
			return cursor;
		} catch (final SQLException exception) {
			Log.e("AutoCompleteDbAdapter", exception.toString());
			throw exception;
		}
	}
	
	public void CloseCursor(){
		if (cursor != null)
			if(!cursor.isClosed())
				cursor.close();
	}
	
	

}
