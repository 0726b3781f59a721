/*
 * Supplies a drop-down text field with class names (NazKlase) from the opened database that start
 * with the typed text. The framework calls runQueryOnBackgroundThread with the text, which
 * delegates to getMatchingRows. That method runs the query, stores the cursor in the shared field
 * and returns it, so that newView and bindView show one line per row. convertToString gives the
 * text placed in the field when a row is picked.
 */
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
 *  Pretrazuje nazive klasa (NazKlase) iz tablice klasa.
 */

public class autofillSvojta extends CursorAdapter {
	
	private SQLiteDatabase DB;
	/**
	 * Result of the latest query, replaced on each new filter; CloseCursor closes only this one.
	 */
	Cursor cursor;
	
	public autofillSvojta(final Context context, Cursor c , SQLiteDatabase DB) {
		super(context,c);
		this.DB = DB;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(android.R.layout.simple_dropdown_item_1line, null);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		int columnIndex = cursor.getColumnIndex("NazKlase");
		final String tekst = cursor.getString(columnIndex); 
		((TextView)view).setText(tekst);
	}
	
	@Override
	public CharSequence convertToString(final Cursor cursor) {		
		int columnIndex = cursor.getColumnIndexOrThrow("NazKlase");
		return cursor.getString(columnIndex);
	}

	@Override
	public Cursor runQueryOnBackgroundThread(final CharSequence filter) {
		if(filter == null)
			return null;
		
		String filterString = filter.toString();
		cursor = getMatchingRows(filterString);
		return cursor;
	}
	

	/**
	 * Vraca sve klase ciji naziv pocinje upisanim stringom.
	 * @param filterString vrijednost upisana od strane korisnika
	 */
	public synchronized Cursor getMatchingRows(final String filterString) throws SQLException{
		
		// CursorAdapter needs a column named _id, hence the alias; the join keeps only classes
		// whose IdKlase matches some IdVrste.
		String query = "SELECT idklase AS _id, NazKlase FROM klasa JOIN Vrsta ON IdVrste=IdKlase ";
		String valueFilter=null;
		
		if(filterString != null) {
			// Prefix match, for example typed ' Bry ' becomes 'Bry%'.
			valueFilter = filterString.trim()+"%";
			query = query+" WHERE NazKlase LIKE ? ORDER BY NazKlase";
		}

		final String[] selectionArgs = new String[] { valueFilter };

		try {
			// Arguments are passed only when the WHERE clause with its placeholder was added,
			// since the bare query has none.
			cursor = DB.rawQuery(query, filterString != null ? selectionArgs : null);
			if (cursor != null) {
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
