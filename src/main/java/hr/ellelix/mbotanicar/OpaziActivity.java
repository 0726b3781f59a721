package hr.ellelix.mbotanicar;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import hr.ellelix.mbotanicar.autofillAdapters.KeywordsCursorAdapter;

/**
 * Screen that starts a new observation. It shows the id the next Opazanje row is expected to get
 * and the date passed in, inserts the row on confirm, and returns that id to the caller.
 */
public class OpaziActivity extends Activity{

	private TextView idOpazanjaTextView;
	EditText datumEdit;
	private String datum;
	private String godina;
	private AutoCompleteTextView tipStanistaAuto;
	private KeywordsCursorAdapter tipStanistaAdapter;	
	private int noviID;//id novog opažanja
	
	SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.opazanje);
		
		//povezivanje s bazom
		db = SQLiteDatabase.openDatabase(getExternalFilesDir(null) + "/mFCD.db", null, 0);
		
		//određivanje ID-a dodanog opažanja
		Cursor c = db.rawQuery("SELECT seq FROM sqlite_sequence WHERE name='Opazanje'", null);
		// sqlite_sequence holds the highest AUTOINCREMENT value used so far for Opazanje, so the
		// new row should get seq + 1 (seq 7 gives id 8). No row there means nothing was inserted
		// yet, so the id is 1. This local hides the field, which is filled later from the label
		// text.
		int noviID;
		if(!c.moveToFirst()){
						
			//u bazi ne postoji nijedno opazanje, tako da je novo opazanje pod rednim brojem 1
			noviID = 1;
			
		}else{
			
			//dohvaćanje id-a za sljedeće opažanje
			noviID = c.getInt(c.getColumnIndex("seq"))+1; 
		}
		c.close();
		
		//preuzimanje datuma opažanja
		Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			datum = extras.getString("Datum");
			// "Datum" is expected as day.month.year, and the third dot-separated part is the year
			// ("12.5.2014" gives "2014"). A date with fewer than three parts throws here.
			godina = datum.split("\\.")[2];
		
		
			//ID novog opažanja
			idOpazanjaTextView = (TextView) findViewById(R.id.textView1);
			// Keep this format: onPotvrdiOpazanjeClick reads the id back as the third
			// space-separated word of this label.
			idOpazanjaTextView.setText("ID opazanja: " + noviID);
		
			//datum novog opažanja
			TextView datumTextView = (TextView) findViewById(R.id.textView2);
			datumTextView.setText("Datum:");
		
			datumEdit = (EditText) findViewById(R.id.datumeditText);
			datumEdit.setText(datum);
		}
	}

	public void onPotvrdiOpazanjeClick(View view){

		
		switch (view.getId()) {
		case R.id.potvrdi_opazanje:
			
			//cursor s pronađenim tipom staništa za uneseni trigram
			Cursor cursorStaniste = null;
			
			//validiraj tip staništa
			if(!tipStanistaAuto.getText().toString().equalsIgnoreCase(""))
			{
				//od cijelog Stringa koji se sastoji od koda i opisa tipa staništa,
				//potrebno je iskopati samo trigram
				String conStaniste = tipStanistaAuto.getText().toString().split(" ")[0];
				// izrada upita
				String queryStaniste = "SELECT idtipastanista, ozntipastanista FROM tipStanista";
				if (conStaniste != null) 
				{
					conStaniste = conStaniste.trim();
					// Without wildcards LIKE matches the whole code, ignoring ASCII case; a typed
					// % or _ still acts as a wildcard.
					queryStaniste += " WHERE ozntipastanista LIKE ?";
				}
				
				String[] paramsStaniste = { conStaniste };
				cursorStaniste = db.rawQuery(queryStaniste, paramsStaniste);
				
				if(!cursorStaniste.moveToFirst())
				{
					//tipa staništa nema u bazi
					Toast.makeText(OpaziActivity.this, "Tip staništa je nepostojeći.", Toast.LENGTH_LONG).show();
					cursorStaniste.close();
					// Leaves the switch without inserting or finishing, so the user can correct
					// the habitat.
					break;
				}
			}
			
			//u slučaju da je staništu pridružen tip, IdTipaStanista dohvati iz baze, inače je IdTipaStanista null
			
			//dohvati ID novog opazanja
			noviID = Integer.parseInt(idOpazanjaTextView.getText().toString().split(" ")[2]);
			
			//dohvati ukupan opis terena
			EditText t  = (EditText) findViewById(R.id.editText1);
			
			//dohvati je li opazanje javno
			CheckBox chbox = (CheckBox) findViewById(R.id.checkBox1);
			int Javno;
			if(chbox.isChecked()){Javno=1;}else{Javno=0;}

			//dohvati tip staništa
			String IDStanista;
			// cursorStaniste is non-null only when the field is non-empty, so an empty field must
			// take this branch and store NULL.
			if(tipStanistaAuto.getText().toString().equalsIgnoreCase(""))
			{
				IDStanista = null;
			}else{
				IDStanista = cursorStaniste.getString(cursorStaniste.getColumnIndex("IdTipaStanista"));
			}
			
			// The year comes from the date as confirmed ("30.12.2025." gives 2025); a date without a
			// numeric third part keeps the year of the date passed in.
			String[] dijeloviDatuma = datumEdit.getText().toString().split("\\.");
			if (dijeloviDatuma.length > 2 && dijeloviDatuma[2].trim().matches("[0-9]+"))
				godina = dijeloviDatuma[2].trim();
			
			db.beginTransaction();
			try {
							// izrada INSERT upita u bazu podataka
							 String insertQuery = "INSERT INTO Opazanje (IdOpazanja, OpisTerena, VrijemeOpazanja, GodinaOpazanja, Javno, IdTipaStanista, Uredjen)" +
							 " VALUES (null, ?, ?, " + godina +
							 ", " + Javno + 
							 ", " + IDStanista + 
							 ", " + 0 + ")";
							 
							 db.execSQL(insertQuery, new Object[] { t.getText().toString(), datumEdit.getText().toString() });
							 db.setTransactionSuccessful();
						} finally {
						 db.endTransaction();
						}
			
			
			
			// završi aktivnost
		    Intent resultIntent = new Intent();
		    // The id returned is the one predicted in onCreate, as an int extra.
		    resultIntent.putExtra("idOpazanja",noviID);			    
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
			
			//zatvori cursore 
			if(cursorStaniste != null && !cursorStaniste.isClosed())
			{
				cursorStaniste.close(); //obavezno zatvoriti cursor za filtriranje staništa
			}
			
			break;

		default:
			break;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		closeCursors();
		// Both onPause and onDestroy run this cleanup; the isOpen check keeps the second call from
		// closing again.
		if(db.isOpen()){
			db.close();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();		
		closeCursors();
		if(db.isOpen()){
			db.close();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if(!db.isOpen()){
			db = SQLiteDatabase.openDatabase(getExternalFilesDir(null) + "/mFCD.db", null, 0);
		}
		
	    // autocomplete filter setup
		tipStanistaAuto = (AutoCompleteTextView) findViewById(R.id.autoCompleteTextView1);
		// table the query will be run on, expression by which autocompletion will occur,
		// column used as an id, context, cursor and database
		tipStanistaAdapter = new KeywordsCursorAdapter("TipStanista",
				"OznTipaStanista || ' ' || NazivTipaStanista",
				"IdTipaStanista", this, null, db);
		tipStanistaAuto.setAdapter(tipStanistaAdapter);
	}
	
	private void closeCursors() {
		((KeywordsCursorAdapter) tipStanistaAuto.getAdapter()).CloseCursor();//zatvara cursor za autocomplete
	}
}
