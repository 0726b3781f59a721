/*
 * Edit form for one observation. onResume loads the row into the fields and attaches an
 * autocomplete adapter for habitat types. The confirm handler resolves the typed habitat to its id
 * by code, asks for confirmation, then updates the row and sets Uredjen=1. The database opens in
 * onResume and closes in onPause and onDestroy, and closeCursors closes the adapter's cursor.
 */
package hr.ellelix.mbotanicar.pregled;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hr.ellelix.mbotanicar.R;
import hr.ellelix.mbotanicar.autofillAdapters.KeywordsCursorAdapter;

public class urediOpazanjeActivity extends Activity{
	SQLiteDatabase db;
	KeywordsCursorAdapter tipStanistaAdapter;
	AutoCompleteTextView tipStanistaAuto;
	TextView idOpazanjaTextView;
	EditText datumEdit;
	EditText opisTerenaEdit;
	CheckBox javnoCheck;
	
	/**
	 * Habitat id bound in the update; it keeps its last value between confirms and starts as null.
	 */
	String IDStanista;
	String IDOp;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opazanje);
		Bundle extras = getIntent().getExtras();
		if(extras!=null){
			// The observation id comes from the string extra "id".
			IDOp = extras.getString("id");
			
			idOpazanjaTextView = (TextView)findViewById(R.id.textView1);
			TextView datumTextView = (TextView)findViewById(R.id.textView2);
			datumTextView.setText("Datum:");
			datumEdit =(EditText)findViewById(R.id.datumeditText);
			opisTerenaEdit = (EditText)findViewById(R.id.editText1);
			javnoCheck = (CheckBox)findViewById(R.id.checkBox1);
			tipStanistaAuto = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView1);
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(db == null || !db.isOpen()){
			db = SQLiteDatabase.openDatabase(getExternalFilesDir(null)+"/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
		}
		
		idOpazanjaTextView.setText("ID opazanja: " + IDOp);
		
		// The display expression joins code and name with a space, the same form written into
		// tipStanistaAuto below, so the first space-separated token is the code.
		tipStanistaAdapter = new KeywordsCursorAdapter("TipStanista", "OznTipaStanista || ' ' || NazivTipaStanista",
				"IdTipaStanista", this, null, db);
		
		tipStanistaAuto.setAdapter(tipStanistaAdapter);
		
		Cursor cursor = db.rawQuery("SELECT * FROM Opazanje LEFT JOIN TipStanista ON "
				+ "Opazanje.IdtipaStanista=TipStanista.IdTipaStanista WHERE IdOpazanja=?", new String[]{IDOp});
		cursor.moveToFirst();
		
		datumEdit.setText(cursor.getString(cursor.getColumnIndex("VrijemeOpazanja")));
		opisTerenaEdit.setText(cursor.getString(cursor.getColumnIndex("OpisTerena")));
		
		if(cursor.getString(cursor.getColumnIndex("OznTipaStanista")) != null)
			tipStanistaAuto.setText(cursor.getString(cursor.getColumnIndex("OznTipaStanista")) + " " + 
						cursor.getString(cursor.getColumnIndex("NazivTipaStanista")));
		
		// Javno is read as a string; only "1" checks the box.
		if("1".equals(cursor.getString(cursor.getColumnIndex("Javno")))){
			javnoCheck.setChecked(true);
		}else{
			javnoCheck.setChecked(false);
		}

		if(cursor != null && !cursor.isClosed()){
			cursor.close();
		}
	}

	/**
	 * applies the changes to this opazanje
	 * 
	 * @param view
	 */
	public void onPotvrdiOpazanjeClick(View view){
		switch(view.getId()){
		case R.id.potvrdi_opazanje: 
			Cursor cursorStaniste = null;
			
			// Empty text skips the lookup, so IDStanista keeps its previous value; on a first
			// confirm that value is null, which stores NULL.
			if(!tipStanistaAuto.getText().toString().equalsIgnoreCase("")){
				// For example, "E31 Name" gives "E31".
				String conStaniste = tipStanistaAuto.getText().toString().split(" ")[0];
				String queryStaniste = "SELECT idtipastanista, ozntipastanista FROM tipStanista";

		        // split never yields a null element, so the WHERE clause is always added.
		        if(conStaniste != null){
		        	conStaniste = conStaniste.trim();
		        	// Without wildcards, SQLite's LIKE compares case-insensitively for ASCII
		        	// letters, so "e31" finds "E31".
		        	queryStaniste += " WHERE ozntipastanista LIKE ?";
		        }

		        String[] paramsStaniste = {conStaniste};
		        
		        cursorStaniste = db.rawQuery(queryStaniste, paramsStaniste);
		        
				// An unknown code shows a toast and leaves the switch, so no dialog appears and
				// nothing is saved.
				if(!cursorStaniste.moveToFirst()){
					Toast.makeText(this, "Tip stani\u0161ta je nepostoje\u0107i.", Toast.LENGTH_LONG).show();
					cursorStaniste.close();
					break;
				}
			}
			
			if(!tipStanistaAuto.getText().toString().equalsIgnoreCase("")){
				// Takes the id of the first matching habitat row.
				IDStanista = cursorStaniste.getString(cursorStaniste.getColumnIndex("IdTipaStanista"));
			}
			
			// The update runs later in the positive handler, so the cursor can be closed right
			// after show; IDStanista has already been read.
			AlertDialog.Builder diag = new AlertDialog.Builder(this);
			diag.setPositiveButton("U redu", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					int Javno;
					if(javnoCheck.isChecked()){
						Javno = 1;
					}else{
						Javno = 0;
					}
					
					db.beginTransaction();
					try{
						// Uredjen=1 marks the observation as edited.
						String insertQuery = "UPDATE Opazanje SET OpisTerena=?, VrijemeOpazanja=?, Javno=?, IdTipaStanista=?"
								+ ", Uredjen=1 WHERE IdOpazanja="  +IDOp;
						db.execSQL(insertQuery, new Object[]{opisTerenaEdit.getText().toString(),
								datumEdit.getText().toString(), String.valueOf(Javno), IDStanista});
						db.setTransactionSuccessful();
					}
					finally{
						db.endTransaction();
					}
					
					dialog.cancel();
					finish();
				}
			});
			diag.setNegativeButton("Odustani", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int id){
					dialog.cancel();
				}
			});	
			diag.setMessage("\u017delite li promjeniti detalje opa\u017eanja? Ova akcija \u0107e prebrisati prethodne podatke.");
			diag.show();
			
			if(cursorStaniste != null && !cursorStaniste.isClosed()){
				cursorStaniste.close();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onPause(){
		super.onPause();
		// Closes the adapter's cursor before the database it reads from is closed.
		closeCursors();
		if(db!=null && db.isOpen()){
			db.close();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		closeCursors();
		if(db!=null && db.isOpen()){
			db.close();
		}	
	}
	
	/**
	 * closes all the cursors
	 */
	private void closeCursors(){
		((KeywordsCursorAdapter)tipStanistaAuto.getAdapter()).CloseCursor();
	}
}
