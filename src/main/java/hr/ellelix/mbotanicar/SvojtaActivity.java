package hr.ellelix.mbotanicar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import hr.ellelix.florappc.mainActivity.ResultDetailsActivity;
import hr.ellelix.mbotanicar.autofillAdapters.autofillSvojta;
import hr.ellelix.mbotanicar.database.OffsetHolder;
import hr.ellelix.mbotanicar.transformacije.Converter;

import java.util.Calendar;

/**
 * Entry screen for finds of taxa within one observation. It converts coordinates, picks the class
 * by autocomplete and abundance from a spinner, and inserts NalazisteOp rows, either staying open
 * for the next taxon or finishing.
 */
public class SvojtaActivity extends Activity{

	Spinner BB;
	EditText northTextBox;
	EditText eastTextBox;
	private int BBselectedItem;
	AutoCompleteTextView autocompleteNazivKlase;
	AutoCompleteTextView OpisStanista;
	AutoCompleteTextView OpisNalazista;
	private int brojbb;
	private String NazKlase = "";
	Converter c1;
	
	/**
	 * Both are milliseconds from Location.getTime. 0 means no coordinate has been accepted yet.
	 */
	private long currentCoordinateTime; //vrijeme zadnje prihvaćene koordinate u m_seconds
	private long coordinateTime; //vrijeme posljednje sa gps-a dohvaćene koordinate
	
	private int idOpazanja;
	
	private Cursor cursorBB;
	private Cursor c;
	SimpleCursorAdapter bbadapter = null;
	autofillSvojta autofill;
	private SQLiteDatabase db;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.svojta);
		
		OpisStanista = (AutoCompleteTextView) findViewById(R.id.stanisteauto);
		OpisNalazista = (AutoCompleteTextView) findViewById(R.id.nalazisteauto);

		Bundle extras = getIntent().getExtras();
		// All setup, including opening db and finding BB and autocompleteNazivKlase, happens only
		// with extras; onResume and onPause use these fields.
		if (extras != null) {
			double lat = extras.getDouble("Lat");
			double lng = extras.getDouble("Long");
			currentCoordinateTime = extras.getLong("Time"); //vrijeme posljednje prihvaćene koordinate
			idOpazanja = extras.getInt("IdOpazanja");
			
			db = SQLiteDatabase.openDatabase(getExternalFilesDir(null) + "/mFCD.db", null, 0);
			
			//dohvati cursor sa idNalazistaOp
					c = db.rawQuery("SELECT IdNalazistaOp FROM NalazisteOp ORDER BY IdNalazistaOp DESC", null);
					
					//dohvati tekst iz opisa terena koji je napravljen kod kreiranja opažanja
					Cursor refillOpisCursor = db.rawQuery("SELECT IdOpazanja, OpisTerena FROM Opazanje WHERE IdOpazanja= " +
							String.valueOf(idOpazanja) +
							" ORDER BY IdOpazanja DESC", null);
					// Prefills with the observation's terrain text. If the observation already has
					// finds, the block below overwrites it with the latest find's texts.
					if(refillOpisCursor.moveToFirst()){
						OpisNalazista.setText(refillOpisCursor.getString(refillOpisCursor.getColumnIndex("OpisTerena")));
					}
					refillOpisCursor.close();
										
										
					
					//dohvati opis staništa i nalazišta iz posljednjeg nalazišta ovog opažanja
					Cursor refillCursor = db.rawQuery("SELECT IdNalazistaOp, OpisNalazista, OpisStanista FROM NalazisteOp WHERE IdOpazanja= " +
							String.valueOf(idOpazanja) +
							" ORDER BY IdNalazistaOp DESC", null);
					// DESC order puts the newest find first, so moveToFirst gives the most recent
					// one.
					if(refillCursor.moveToFirst()){
						OpisStanista.setText(refillCursor.getString(refillCursor.getColumnIndex("OpisStanista")));
						OpisNalazista.setText(refillCursor.getString(refillCursor.getColumnIndex("OpisNalazista")));
					}
					refillCursor.close();

			// pretvorba koordinata
			Converter c = new Converter(lat, lng);
			northTextBox = (EditText) findViewById(R.id.north_textbox);
			// A value of 0 counts as no coordinate. The field stays empty, so saving stores NULL.
			if (lat != 0) {
				northTextBox.setText(String.valueOf(c.getNorthing()));
			} else {
				northTextBox.setText("");
			}

			eastTextBox = (EditText) findViewById(R.id.east_textbox);
			if (lng != 0) {
				eastTextBox.setText(String.valueOf(c.getEasting()));
			} else {
				eastTextBox.setText("");
			}

			autocompleteNazivKlase = (AutoCompleteTextView) findViewById(R.id.autoCompleteImeSvojte);
			// BB
			BB = (Spinner) findViewById(R.id.spinnerbb);
			BB.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view,
						int pos, long id) {
					// Spinner rows come from cursorBB, whose _id is IdUcestalosti; that value is
					// inserted as brojbb.
					Cursor cursorTemp = (Cursor) parent.getItemAtPosition(pos);// uzimanje
																				// cursora
					brojbb = cursorTemp.getInt(cursorTemp
							.getColumnIndexOrThrow("_id"));// cijeli
																			// broj
																			// BB
				}

				public void onNothingSelected(AdapterView<?> parent) {
					// Do nothing.
				}
			});

			// inicijalizacija adaptera za pretragu baze za autofill
			autofill = new autofillSvojta(this, null, db);

			autocompleteNazivKlase.setAdapter(autofill);

			// postavljanje duljine unosa kod koje se aktivira query filtriranja
			autocompleteNazivKlase.setThreshold(2);

		}
	}

	public void OsvjeziClick(View view) {

		switch (view.getId()) {
		case R.id.osvjezikoordinatu:

			LocationManager lm = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Only the last known fix is read; no new fix is requested. Repeated presses can
			// return the same fix, which the equal-time branch below reports.
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			
			//PROVJERI PALI LI GPS
			if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				
				//ALERT ako nije uključen GPS
				buildAlertMessageNoGps();
				
			//GPS JE UPALJEN PA DOHVATI LOKACIJU  
			} else {
				
			//AKO NIJE NULL DOHVATI NOVU KOORDINATU, 
			//AKO JE NULL ONDA SE KORISTI PRETHODNO PRONAĐENA
			if (loc != null) {
				
				coordinateTime = loc.getTime();//vrijeme nove lokacije
				
				//trenutno vrijeme za usporedbu
				Calendar cal = Calendar.getInstance();
				long time = cal.getTimeInMillis();
				
				//AKO JE currentCoordinateTime NULTI, JOŠ NIJE PRIHVAĆENA NIJEDNA KOORDINATA
				if (currentCoordinateTime == 0) 
				{
					//PRETVORI KOORDINATE U RGZ
					double x = loc.getLatitude();
					double y = loc.getLongitude();
					c1 = new Converter(x, y);
					
					//AKO JE APSOLUTNA RAZLIKA VIŠA OD 10 SEKUNDI IZMEĐU TRENUTNOG VREMENA I VREMENA ZADNJE KOORDINATE
					if (coordinateTime < (time - 10000)) {
						
						AlertDialog.Builder diag = new AlertDialog.Builder(this);
						// Reads the field c1 when pressed, which holds the converter built for
						// this press.
						diag.setPositiveButton("Upiši",new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												
												//ZAPIŠI XY, POSTAVI currentCoordinateTime U VRIJEME NOVOPRONAĐENE KOORDINATE
												northTextBox.setText(String.valueOf(c1
														.getNorthing()));
												eastTextBox.setText(String.valueOf(c1
														.getEasting()));
												currentCoordinateTime = coordinateTime;

												dialog.cancel();
											}
										});
						diag.setNegativeButton("Odustani",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
									}
								});
						// Age = (now - fix time + OffsetHolder.getOffset()) in whole minutes and
						// leftover seconds. 75000 ms with offset 0 shows "1 min i 15 sec".
						diag.setMessage("Novodohvaćena koordinata je stara "
								+ ((time - coordinateTime) + OffsetHolder.getOffset())
								/ 60000 + " min i "
								+ ((time - coordinateTime) + OffsetHolder.getOffset()) / 1000
								% 60 + " sec.");
						diag.show();
					} 
					//AKO JE APSOLUTNA RAZLIKA NAJVIŠE 10 SEKUNDI IZMEĐU TRENUTNOG VREMENA I VREMENA ZADNJE KOORDINATE
					else 
					{
						AlertDialog.Builder diag = new AlertDialog.Builder(this);
						diag.setPositiveButton("U redu",new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog,int id) {
												dialog.cancel();
											}
										});
						diag.setMessage("Novodohvaćena koordinata je stara "
								+ ((time - coordinateTime) + OffsetHolder.getOffset())
								/ 60000 + " min i "
								+ ((time - coordinateTime) + OffsetHolder.getOffset()) / 1000
								% 60 + " sec.");
						diag.show();
						northTextBox.setText(String.valueOf(c1.getNorthing()));
						eastTextBox.setText(String.valueOf(c1.getEasting()));
						currentCoordinateTime = coordinateTime;
					}

				} 
				
				//AKO currentCoordinateTime nije nulti pa već postoji
				//ALI AKO JE VRIJEME NOVE KOORDINATE JEDNAKO VREMENU POSLJEDNJE
				else if (coordinateTime == currentCoordinateTime) {
					AlertDialog.Builder diag = new AlertDialog.Builder(this);
					diag.setPositiveButton("U redu",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
					diag.setMessage("Novodohva\u0107ena koordinata nije svje\ufffdija od prethodne i stara je "
									+ ((time - coordinateTime) + OffsetHolder.getOffset())/ 60000
									+ " min i "+ ((time - coordinateTime) + OffsetHolder.getOffset()) / 1000 % 60 + " sec.");
					diag.show();
					double x = loc.getLatitude();
					double y = loc.getLongitude();
					Converter c1 = new Converter(x, y);
					northTextBox.setText(String.valueOf(c1.getNorthing()));
					eastTextBox.setText(String.valueOf(c1.getEasting()));
					
				//AKO currentCoordinateTime nije nulti pa već postoji
				//ALI AKO JE VRIJEME NOVE KOORDINATE VEĆE OD VREMENA POSLJEDNJE
				} else if (coordinateTime > currentCoordinateTime) {
					// PRETVORI KOORDINATE U RGZ
					double x = loc.getLatitude();
					double y = loc.getLongitude();
					c1 = new Converter(x, y);
					AlertDialog.Builder diag = new AlertDialog.Builder(this);
					diag.setPositiveButton("Upiši",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									northTextBox.setText(String.valueOf(c1.getNorthing()));
									eastTextBox.setText(String.valueOf(c1.getEasting()));
									currentCoordinateTime = coordinateTime;

									dialog.cancel();
								}
							});
					diag.setNegativeButton("Odustani",new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,int id) {
									dialog.cancel();
								}
							});
					diag.setMessage("Novodohvaćena koordinata je svježija od prethodne i stara je "
									+ ((time - coordinateTime) + OffsetHolder.getOffset())/ 60000 + " min i "
									+ ((time - coordinateTime) + OffsetHolder.getOffset()) / 1000 % 60 + " sec.");
					diag.show();
				}

			} else {
				Toast.makeText(this, "Koordinata još nije dohvaćena", Toast.LENGTH_LONG).show();
			}
			}
			break;
		default:
		}
	}	
	
	public void NastaviSpremiClick(View view) {

		//pohrani uneseno u lokalnu bazu
				spremanjeUBazu();
				//pripremi aktivnost za unos sljedeće svojte, bez zatvaranja aktivnosti
				pripremiZaNastavak();
	}
	
	/**
	 * The "zavrsiOpazanje" extra tells the caller to end the observation. A class that is not in
	 * the database keeps the screen open, so the entered find can be corrected.
	 */
	public void ZavrsiSpremiClick(View view) {
		
		//pohrani uneseno u lokalnu bazu
		if (!spremanjeUBazu())
			return;
		
		//vrati informacije da pozivatelj zna završiti opažanje
	    Intent resultIntent = new Intent();
	    resultIntent.putExtra("zavrsiOpazanje",0);
	    
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
		
	}
	
	/**
	 * Returns false when the class is not in the database and nothing was inserted.
	 */
	private boolean spremanjeUBazu() {

		if(db == null && !db.isOpen()){
			db = SQLiteDatabase.openDatabase(getExternalFilesDir(null) + "/mFCD.db", null, 0);
		}
		
		// preko automatskog dovršetka imena klase nađi njen id, ako ne postoji klasa u bazi javi poruku
		NazKlase = autocompleteNazivKlase.getText().toString();
				
			   // izrada upita
				String queryKlasa = "SELECT IdKlase FROM Klasa";
				// Without wildcards LIKE matches the whole name, ignoring ASCII case; the first
				// match's IdKlase is used.
				if (NazKlase != null) 
				{
					NazKlase = NazKlase.trim();
					queryKlasa += " WHERE NazKlase LIKE ?";
				}
			
				String[] paramsKlasa = { NazKlase };
				Cursor cursorKlasa = db.rawQuery(queryKlasa, paramsKlasa);
				boolean pohranjeno = cursorKlasa.moveToFirst();
				if(!pohranjeno)
				{
					//ime klase nije u bazi
					Toast.makeText(SvojtaActivity.this, "Klasa ne postoji u bazi.", Toast.LENGTH_LONG).show();					
				}
				else
				{	
					//ime klase je u bazi i moze se dohvatiti IdKlase
					String IDKlase = cursorKlasa.getString(cursorKlasa.getColumnIndex("IdKlase"));
				
				db.beginTransaction();
				try {
						
						String X = null;
						String Y = null;
						// Blank coordinates are stored as NULL. northTextBox holds northing and goes to
						// Y; eastTextBox holds easting and goes to X.
						if (northTextBox.getText().toString().trim().length() != 0)
						{
							Y = northTextBox.getText().toString();
						}			
						if (eastTextBox.getText().toString().trim().length() != 0)
						{
							X = eastTextBox.getText().toString();
						}				
				
						// izrada INSERT upita u bazu podataka
						 String insertQuery = "INSERT INTO NalazisteOp (IdNalazistaOp, IdOpazanja, OpisStanista, IdKlase, OpisNalazista, X, Y, IdUcestalosti, Uredjen)" +
						 " VALUES ( null" + ", " + idOpazanja + ", ?, " + IDKlase + ", ?, ?, ?, " + brojbb + ", 0)";						 						 
						 db.execSQL(insertQuery, new Object[] { OpisStanista.getText().toString(),
								 OpisNalazista.getText().toString(), X, Y });
						 db.setTransactionSuccessful();
						 Toast.makeText(SvojtaActivity.this, "Svojta pohranjena u lokalnu bazu.", Toast.LENGTH_LONG).show();
					} finally {
					 db.endTransaction();
					}
			}
			//zatvori cursor
			if(cursorKlasa != null && !cursorKlasa.isClosed())
			{
				cursorKlasa.close(); //obavezno zatvoriti cursor za filtriranje klase
			}
			return pohranjeno;
	}

	/**
	 * Descriptions and coordinates are kept for the next taxon; only class and abundance are
	 * reset.
	 */
	private void pripremiZaNastavak() {

		//pripremi aktivnost za unos sljedeće svojte, bez zatvaranja aktivnosti
		autocompleteNazivKlase.setText("");
		BB.setSelection(0);
		autocompleteNazivKlase.requestFocus();
		
	}
	

	// otvaranje FCD
	public void PronadiUFCDClick(View v) {

		// The details screen is looked up by the class name as typed.
		Intent i = new Intent(SvojtaActivity.this, ResultDetailsActivity.class);
		NazKlase = autocompleteNazivKlase.getText().toString();
		i.putExtra("latName", NazKlase);
		i.putExtra("id", "1");
		startActivity(i);

	}

	
	@Override
	public void onPause() {
		super.onPause();

		// The position is saved because onResume builds a new adapter over a new cursor and
		// restores it.
		BBselectedItem = BB.getSelectedItemPosition();
				
		closeCursors();

		if (db != null && db.isOpen()) {
			db.close();
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// zatvori cursore
		closeCursors();
		if (db != null && db.isOpen()) {
			db.close(); // obavezno zatvoriti podatkovnu bazu
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// ponovo otvori bazu podataka pri ponovnom pozivanju aplikacije
		// provjeri konekciju sa podatkovnom bazom
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(getExternalFilesDir(null) + "/mFCD.db", null, 0);
		}

		BB = (Spinner) findViewById(R.id.spinnerbb);
		// Requeried on every resume because onPause closed cursorBB.
		cursorBB = db.rawQuery("SELECT IdUcestalosti AS _id , NazUcestalosti FROM Ucestalost", null);// dohvati sve BB
		String[] from = new String[] { "_id", "NazUcestalosti" };
		int[] to = new int[] { R.id.custom_spinner_textView1,
				R.id.custom_spinner_textView2 };
		bbadapter = new SimpleCursorAdapter(this, R.layout.spinner_item,
				cursorBB, from, to);
		bbadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
		BB.setAdapter(bbadapter);
		BB.setSelection(BBselectedItem);

		// inicijalizacija adaptera za pretragu baze za autofill
		autofill = new autofillSvojta(this, null, db);

		autocompleteNazivKlase.setAdapter(autofill);
	
	}

	private void closeCursors() {
		if (c != null && !c.isClosed()) {
			c.close();// zatvara cursor sa idNalazistaOp
		}
		if (cursorBB != null && !cursorBB.isClosed()) {
			cursorBB.close();// zatvara cursor sa BB
		}
		((autofillSvojta) autocompleteNazivKlase.getAdapter()).CloseCursor();// zatvara
																				// cursor
																				// za
																				// autocomplete
	}

	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"GPS je isklju\ufffden. \ufffdelite li otvoriti postavke GPS-a?")
				.setCancelable(false)
				.setPositiveButton("Postavke",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
								SvojtaActivity.this
										.startActivity(new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS));

							}
						})
				.setNegativeButton("Odustani",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}
}
