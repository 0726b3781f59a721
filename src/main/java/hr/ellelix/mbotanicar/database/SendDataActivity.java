/*
 * Uploads field observations and their sites from the local SQLite database to a server as JSON,
 * and lets the user manage the server addresses and delete rows that were sent. onCreate opens the
 * database, shows how many rows are pending and loads the two URIs. The send button runs
 * posaljiOpazanja and then posaljiSvojte on a worker thread; each posts one row at a time through
 * SendDataAsyncTask and writes the returned server id back into that row. The URIs live in
 * SharedPreferences named "postavke", seeded from an XML resource, and the static fields
 * OPAZANJE_URI and VRSTE_URI hold the copies used for sending.
 */
package hr.ellelix.mbotanicar.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import hr.ellelix.mbotanicar.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class SendDataActivity extends Activity {
	
	/**
	 * TAG is the log tag for observations and is also passed to SendDataAsyncTask for its log
	 * lines; TAG_SVOJTE plays the same role for sites.
	 */
	private final static String TAG = "SendOpazanje";		
	private final static String TAG_SVOJTE = "SendVrsta";
	/**
	 * Rebuilt by each button handler and by posaljiOpazanja; prikaziPoruku shows messages with
	 * whichever builder was set last, so that builder decides what OK does.
	 */
	private AlertDialog.Builder diag;
	/**
	 * Keys of the object wrapping the server's reply for an observation and for a site; it carries
	 * the assigned server id, or -1 with a Messages text.
	 */
	private static final String JSON_RESULT = "SpremiOpazanjeResult";
	private static final String JSON_RESULT_SVOJTE = "SpremiNalazisteResult";
	private String idAutor;
	private String token;
	/**
	 * Holds the request built for the current row and is then overwritten by the parsed reply.
	 */
	JSONObject j = null;
	SQLiteDatabase db;
	TextView brojPodataka;
	/**
	 * c serves the count queries in onCreate, and the other two walk the pending rows while
	 * sending; closeCursors closes whichever are still open.
	 */
	Cursor c, cOpazanje, cSvojta;
	/**
	 * Static, so every instance of the activity shares the URIs; set in onCreate and by the three
	 * URI buttons.
	 */
	static String OPAZANJE_URI;
	static String VRSTE_URI;	
	
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dbsender);	 
		
		// The file sits in the app's external files directory and is opened for writing, since
		// sending updates server ids and ObrisiPoslane deletes rows.
		db = SQLiteDatabase.openDatabase(this.getExternalFilesDir(null) + "/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
		brojPodataka = (TextView) findViewById(R.id.textViewBrojPodataka);
		getAutorToken();
		String brojOpazanja = "0";
		// A row is pending if it has no server id yet or was edited after sending (Uredjen=1);
		// posaljiOpazanja and posaljiSvojte use the same conditions, so the counts match what a
		// send would try. COUNT(*) yields one row, so moveToFirst finds data.
		c = db.rawQuery("SELECT COUNT(*) AS Nepreneseno FROM Opazanje WHERE FCD_IdOpazanja IS NULL OR Uredjen=1", null);
		c.moveToFirst();
		brojOpazanja = c.getString(c.getColumnIndex("Nepreneseno"));
		c.close();		
		c = db.rawQuery("SELECT COUNT(*) AS Nepreneseno FROM NalazisteOp WHERE FCD_IdNalazistaOp IS NULL OR Uredjen=1", null);
		c.moveToFirst();
		brojPodataka.setText("Broj neprenesenih opažanja: " + brojOpazanja + "\nBroj neprenesenih svojti: " + c.getString(c.getColumnIndex("Nepreneseno")) + "\nPrijavljen autor: " + idAutor );
		c.close();		
		// dohvatiTrenutniUri joins the two URIs with one space, observations first and sites
		// second. The split therefore requires that neither URI contains a space; -1 keeps an
		// empty sites URI as the second part.
		OPAZANJE_URI = dohvatiTrenutniUri().split(" ")[0];
		VRSTE_URI = dohvatiTrenutniUri().split(" ", -1)[1];
		
	}
	
	/*poziva se klikom na gumb*/
	public void PosaljiClick(View view) {
		// This builder only asks for confirmation; posaljiOpazanja replaces diag with a builder
		// whose OK finishes the activity.
		diag = new AlertDialog.Builder(SendDataActivity.this);
		final AlertDialog.Builder diagSlanjeUToku = new AlertDialog.Builder(SendDataActivity.this);
		diag.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {				
				diagSlanjeUToku.setMessage("Slanje podataka u toku");
				// The screen cannot be left while the rows go out.
				diagSlanjeUToku.setCancelable(false);
				final AlertDialog slanjeUTokuDiag = diagSlanjeUToku.create();
				slanjeUTokuDiag.show();
				// Each row waits for the server's reply, so the rows go out on their own thread,
				// and the UI thread stays free to draw the dialogs.
				new Thread(new Runnable() {
					public void run() {
						// Sites are sent only if every observation succeeded, because the site
						// query reads FCD_IdOpazanja from the joined observation, which is set
						// once that observation has been sent.
						Boolean bezPogreske = posaljiOpazanja();
						if (bezPogreske) {
							bezPogreske = posaljiSvojte();					
						}
						// Dialogs must be handled on the UI thread, so the progress dialog is
						// dismissed through runOnUiThread.
						runOnUiThread(new Runnable() {
							public void run() {
								slanjeUTokuDiag.cancel();
							}
						});
						// Failures were already shown row by row, so a message here appears only
						// when both stages report no error.
						if (bezPogreske) {
							prikaziPoruku("Podaci uspješno preneseni u FCD.");
						}
					}
				}).start();
				// Closes the confirmation at once; the worker thread keeps running after this.
				dialog.cancel();				
			}		
		});
		diag.setNegativeButton("Odustani", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				// Cancelling also leaves the screen without sending anything.
				finish();				
			}			
		});
		diag.setMessage("Podaci o opažanjima i svojtama bit će preneseni u FCD. Prijenos generira internetski promet.");
		AlertDialog alert = diag.create();
		alert.show();		
	}
	
	public Boolean posaljiOpazanja() {
		Boolean pogreska = false;
		// _id is the local key, used later to update the same row with its server id.
		cOpazanje = db.rawQuery("Select IdOpazanja AS _id, OpisTerena, VrijemeOpazanja, " +
				"GodinaOpazanja, IdTipaStanista, Javno FROM Opazanje " +
				"WHERE FCD_IdOpazanja IS NULL OR Uredjen=1", new String[]{});
		// prikaziPoruku uses this builder for every message during the send, the success message
		// included, so OK on any of them closes the activity.
		diag = new AlertDialog.Builder(SendDataActivity.this);
		diag.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {
				finish();				
			}		
		});		
		// Rereads id and token from the autor file so each row carries the current values.
		getAutorToken();
		
		// Rows are sent one at a time in cursor order; each request waits for its reply before the
		// next row is read.
		while (cOpazanje.moveToNext()){
			
				JSONObject data = new JSONObject();
				try {
					data.put("Token", token);
					data.put("IdDjelatnika", idAutor);
					// ANDROID_ID identifies the device to the server.
					data.put("OznUredjaja", Settings.Secure.getString(
							getContentResolver(), Settings.Secure.ANDROID_ID));
					data.put("IdOpazanja", Integer.valueOf(cOpazanje.getString(cOpazanje.getColumnIndex("_id"))));
					data.put("IdTipaStanista", cOpazanje.getString(cOpazanje.getColumnIndex("IdTipaStanista")));
					// SQLite keeps Javno as an integer: 0 becomes false, any other value true.
					if (cOpazanje.getInt(cOpazanje.getColumnIndex("Javno")) == 0) {
						data.put("Javno", false);
					} else {
						data.put("Javno", true);
					}
					data.put("OpisTerena", cOpazanje.getString(cOpazanje.getColumnIndex("OpisTerena")));
					data.put("VrijemeOpazanja", cOpazanje.getString(cOpazanje.getColumnIndex("VrijemeOpazanja")));
					data.put("GodinaOpazanja", Integer.valueOf(cOpazanje.getString(cOpazanje.getColumnIndex("GodinaOpazanja"))));
					// The row is sent wrapped as {"podaci": {...}}.
					j = new JSONObject().put("podaci", data);
				} catch (JSONException e) {
					e.printStackTrace();
					return false; //!! dodati poruku o gresci
				}
				
				try {
					// execute starts the task and get blocks this worker thread until the POST
					// returns, so the ServerResponse is at hand straight away.
					ServerResponse sr = new SendDataAsyncTask().execute(j.toString(), OPAZANJE_URI, TAG).get();
					if (sr.Successful) {
						String txtResponse = sr.Message;
						// On HTTP 200 the body is parsed, and its SpremiOpazanjeResult object
						// carries FCD_IdOpazanja.
						j = new JSONObject(txtResponse);
						JSONObject response = j.getJSONObject(JSON_RESULT);			
						int FCD_Id = response.getInt("FCD_IdOpazanja");	
						Log.i(TAG, String.valueOf(FCD_Id));
						// A real id is stored and Uredjen reset, which takes the row out of the
						// pending set: local row 4 answered with 57 becomes FCD_IdOpazanja=57,
						// Uredjen=0. An id of -1 means the server refused the row, and the loop
						// stops there.
						if (FCD_Id != -1) {					
							db.execSQL("UPDATE Opazanje SET FCD_IdOpazanja=" + FCD_Id + ", " +
									"Uredjen=0 WHERE IdOpazanja = " + cOpazanje.getString(cOpazanje.getColumnIndex("_id")));
						} else {
								pogreska = true;
								Log.e(TAG, "Error message: " + response.getString("Messages"));
								prikaziPoruku("Pogre\ufffdka prilikom slanja podataka.\n" + response.getString("Messages"));
								break;
							}
					} else {
						// A non-200 answer or a network error marks the run as failed and shows
						// the message, but the loop goes on with the next row.
						pogreska = true;
						prikaziPoruku("Error sending data: " + sr.Message);
					}
				} catch (Exception e) {
					Log.e(TAG, "Exception when sending data", e);
					// A reply that cannot be parsed lands here; it is shown as well, and the loop
					// continues.
					pogreska = true;
					prikaziPoruku("Pogreška prilikom slanja podataka.\n" + e.getMessage());
					
				} finally {
					Log.i(TAG, "sending data completing");
				}
		}
		cOpazanje.close();
		// true only when no row failed.
		return !pogreska;
	}
	
	private Boolean posaljiSvojte() {
		Boolean pogreska = false;
		// The LEFT JOIN brings in the server id of each site's observation, so the site is posted
		// under FCD_IdOpazanja and not under the local id. Uredjen is qualified because both
		// tables have that column.
		cSvojta = db.rawQuery("Select IdNalazistaOp AS _id, NalazisteOp.IdOpazanja, " +
				"OpisStanista, IdKlase, OpisNalazista, IdUcestalosti, X, Y, FCD_IdOpazanja " +
				"FROM NalazisteOp " +
				"LEFT JOIN Opazanje ON NalazisteOp.IdOpazanja=Opazanje.IdOpazanja " +
				"WHERE FCD_IdNalazistaOp IS NULL OR NalazisteOp.Uredjen=1", new String[] {});
		while (cSvojta.moveToNext()) {
			JSONObject data = new JSONObject();
			try {
				data.put("Token", token);
				data.put("IdDjelatnika", idAutor);
				data.put("OznUredjaja", Settings.Secure.getString(
						getContentResolver(), Settings.Secure.ANDROID_ID));
				data.put("IdNalazistaOp", cSvojta.getString(cSvojta.getColumnIndex("_id")));
				data.put("FCD_IdOpazanja", cSvojta.getInt(cSvojta.getColumnIndex("FCD_IdOpazanja")));
				data.put("IdKlase", cSvojta.getInt(cSvojta.getColumnIndex("IdKlase")));
				data.put("OpisNalazista", cSvojta.getString(cSvojta.getColumnIndex("OpisNalazista")));
				data.put("OpisStanista", cSvojta.getString(cSvojta.getColumnIndex("OpisStanista")));
				/*ako je 0, ne dodajem to polje u json da ne povuce u bazi nulu umjesto null*/
				if (cSvojta.getDouble(cSvojta.getColumnIndex("X")) != 0) {
					data.put("X", cSvojta.getDouble(cSvojta.getColumnIndex("X")));	
				}
				if (cSvojta.getDouble(cSvojta.getColumnIndex("Y")) != 0){
					data.put("Y", cSvojta.getDouble(cSvojta.getColumnIndex("Y")));
				}
				if (cSvojta.getInt(cSvojta.getColumnIndex("IdUcestalosti")) != 0) {
					data.put("IdUcestalosti", cSvojta.getInt(cSvojta.getColumnIndex("IdUcestalosti")));
				}
				j = new JSONObject().put("podaci", data);
			} catch (JSONException e) {
				e.printStackTrace();
				return false;
			}
			try {
				// Same blocking call as for observations, sent to the sites URI.
				ServerResponse sr = new SendDataAsyncTask().execute(j.toString(), VRSTE_URI, TAG_SVOJTE).get();
				if (sr.Successful) {
					String txtResponse = sr.Message;
					Log.i(TAG, "Response from FCD server (svojte): " + txtResponse);
					j = new JSONObject(txtResponse);
					JSONObject response = j.getJSONObject(JSON_RESULT_SVOJTE);				
					// The id sits in SpremiNalazisteResult; -1 again means refusal and ends the
					// loop.
					int FCD_Id = response.getInt("FCD_IdNalazistaOp");
					Log.i(TAG, String.valueOf(FCD_Id));
					if (FCD_Id != -1) {					
						// Storing the id and resetting Uredjen takes the site out of the pending
						// set and makes it deletable by ObrisiPoslane.
						db.execSQL("UPDATE NalazisteOp SET FCD_IdNalazistaOp=" + FCD_Id + ", " +
								"Uredjen=0 WHERE IdNalazistaOp = " + cSvojta.getString(cSvojta.getColumnIndex("_id")));
					} else {
							pogreska = true;
							Log.i(TAG_SVOJTE, "Error message: " + response.getString("Messages"));
							prikaziPoruku("Pogreška prilikom slanja podataka.\n" + response.getString("Messages"));
							break;
					}
				} else {
					// As with observations, a non-200 answer is reported and the next site is
					// still tried.
					pogreska = true;
					prikaziPoruku("Error sending data: " + sr.Message);
					Log.i(TAG, "Error sending data: " + sr.Message);
				}
			} catch (Exception e) {
				Log.i(TAG_SVOJTE, "Exception when sending data", e);
				pogreska = true;
				prikaziPoruku("Pogreška prilikom slanja podataka.\n" + e.getMessage());
				
			} finally {
				Log.i(TAG_SVOJTE, "sending data completing");
			}
		}
		cSvojta.close();
		return !pogreska;
	}
	
	/**
	 * posaljiOpazanja and posaljiSvojte run off the UI thread, so their messages are shown from
	 * there, each in a dialog built from diag.
	 */
	private void prikaziPoruku(final String poruka) {
		runOnUiThread(new Runnable() {
			public void run() {
				diag.setMessage(poruka);
				AlertDialog alert = diag.create();
				alert.show();
			}
		});
	}
	
	public void ObrisiPoslane(View view) {
		diag = new AlertDialog.Builder(SendDataActivity.this);
		diag.setPositiveButton("OK", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {
				// Sites go first, so that an observation whose sites were all sent can be deleted
				// next. With observation 3 having site A sent and site B pending, A is deleted
				// while B and observation 3 stay, because B still points at 3.
				db.execSQL("DELETE FROM NalazisteOp WHERE FCD_IdNalazistaOp IS NOT NULL AND Uredjen=0");
				db.execSQL("DELETE FROM Opazanje WHERE  FCD_IDOpazanja IS NOT NULL AND Uredjen=0 AND IdOpazanja NOT IN" +
						" (SELECT DISTINCT (IdOpazanja) FROM NalazisteOp)");
				dialog.cancel();
			}		
		});
		diag.setNegativeButton("Odustani", new DialogInterface.OnClickListener() {			
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				finish();				
			}			
		});
		diag.setMessage("Podaci o opažanjima i svojtama koji su preneseni u FCD bit će obrisani iz lokalne baze podataka na uređaju.");
		AlertDialog alert = diag.create();
		alert.show();
	}
	
	private void getAutorToken(){
		/*dohvacanje idAutora i autorovog tokena*/
		try {
			// openFileInput reads the app's private file autor; if it is missing, the exception is
			// logged and idAutor and token keep their earlier values, null on the first call.
			InputStream input = openFileInput("autor");		
			InputStreamReader inputreader = new InputStreamReader(input);		
			BufferedReader buffreader = new BufferedReader(inputreader);
			/*cita samo prvi red i rastavlja na id i token*/
			try {
				String temp = buffreader.readLine();	
				// The first line holds the author id and the token separated by a space: "12 abc"
				// gives idAutor "12" and token "abc".
				token = temp.split(" ")[1];
				idAutor = temp.split(" ")[0];
				buffreader.close();
			} catch (IOException e) {				
				e.printStackTrace();
			}
					
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			}
	}
	
	public void PrikaziPostavke(View view) {
		FrameLayout postavke = (FrameLayout) findViewById(R.id.frameLayoutPostavkeSlanja);
		Button tipkaPostavke = (Button) findViewById(R.id.buttonPostavke);
		EditText tekstOpazanjeUri = (EditText) findViewById(R.id.editTextUriOpazanja);
		EditText tekstVrsteUri = (EditText) findViewById(R.id.editTextUriSvojte);
		// The panel toggles; when shown, its fields are filled with the current URIs. INVISIBLE
		// hides the panel but keeps its layout space.
		if (postavke.getVisibility() != View.VISIBLE) {
			postavke.setVisibility(View.VISIBLE);
			tipkaPostavke.setText("Sakrij postavke");
			tekstOpazanjeUri.setText(dohvatiTrenutniUri().split(" ")[0]);
			tekstVrsteUri.setText(dohvatiTrenutniUri().split(" ", -1)[1]);
		}
		else {
			postavke.setVisibility(View.INVISIBLE);
			tipkaPostavke.setText("Prikaži postavke");
		}
	}
	
	public void PohraniKorisnickiUri(View view) {
		SharedPreferences prefs = getSharedPreferences("postavke", MODE_PRIVATE);
		EditText tekstOpazanjeUri = (EditText) findViewById(R.id.editTextUriOpazanja);
		EditText tekstVrsteUri = (EditText) findViewById(R.id.editTextUriSvojte);
		SharedPreferences.Editor prefEditor = prefs.edit();
		// Each URI is stored twice, as the current value and as a _USER copy, so
		// UcitajKorisnickiUri can bring the user's addresses back after UcitajDefaultUri has
		// replaced the current ones.
		prefEditor.putString("OPAZANJE_URI", tekstOpazanjeUri.getText().toString());
		prefEditor.putString("OPAZANJE_URI_USER", tekstOpazanjeUri.getText().toString());
		prefEditor.putString("VRSTE_URI", tekstVrsteUri.getText().toString());
		prefEditor.putString("VRSTE_URI_USER", tekstVrsteUri.getText().toString());		
		prefEditor.commit();
		// The static fields are updated too, so the next send uses the new addresses at once.
		OPAZANJE_URI = tekstOpazanjeUri.getText().toString();
		VRSTE_URI = tekstVrsteUri.getText().toString();
	}
	
	public void UcitajKorisnickiUri(View view) {
		SharedPreferences prefs = getSharedPreferences("postavke", MODE_PRIVATE);
		EditText tekstOpazanjeUri = (EditText) findViewById(R.id.editTextUriOpazanja);
		EditText tekstVrsteUri = (EditText) findViewById(R.id.editTextUriSvojte);
		// If nothing was ever saved, the fields show a hint instead of an address.
		tekstOpazanjeUri.setText(prefs.getString("OPAZANJE_URI_USER", 
				"Korisnik još nije mijenjao adresu servera. Pritisnuti 'Učitaj default' za dohvat unaprijed zadane adrese."));
		tekstVrsteUri.setText(prefs.getString("VRSTE_URI_USER", 
				"Korisnik još nije mijenjao adresu servera. Pritisnuti 'Učitaj default' za dohvat unaprijed zadane adrese."));
		SharedPreferences.Editor prefEditor = prefs.edit();
		// Without a saved _USER value the current URI falls back to the one in use, so in that
		// case only the text fields change.
		prefEditor.putString("OPAZANJE_URI", prefs.getString("OPAZANJE_URI_USER", OPAZANJE_URI));
		prefEditor.putString("VRSTE_URI", prefs.getString("VRSTE_URI_USER", VRSTE_URI));		
		prefEditor.commit();
		OPAZANJE_URI = prefs.getString("OPAZANJE_URI_USER", OPAZANJE_URI);
		VRSTE_URI = prefs.getString("VRSTE_URI_USER", VRSTE_URI);		
	}
	
	public void UcitajDefaultUri(View view) {
		EditText tekstOpazanjeUri = (EditText) findViewById(R.id.editTextUriOpazanja);
		EditText tekstVrsteUri = (EditText) findViewById(R.id.editTextUriSvojte);
		SharedPreferences prefs = getSharedPreferences("postavke", MODE_PRIVATE);
		// The defaults are read from the XML resource on each call; only the current keys are
		// written, so the _USER copies stay for UcitajKorisnickiUri.
		tekstOpazanjeUri.setText(dohvatiUriIzXml().split(" ")[0]);
		tekstVrsteUri.setText(dohvatiUriIzXml().split(" ")[1]);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("OPAZANJE_URI", dohvatiUriIzXml().split(" ")[0]);
		prefEditor.putString("VRSTE_URI", dohvatiUriIzXml().split(" ")[1]);		
		prefEditor.commit();
		OPAZANJE_URI = dohvatiUriIzXml().split(" ")[0];
		VRSTE_URI = dohvatiUriIzXml().split(" ")[1];
	}
	
	private String dohvatiTrenutniUri() {	/*dohvaca trenutni uri spremljen preko SharedPreferences; ako nema niceg, spremaju se defaultni*/
		SharedPreferences prefs = getSharedPreferences("postavke", MODE_PRIVATE);
		// Only OPAZANJE_URI is checked; if it is absent, both keys are seeded from the XML
		// defaults before reading.
		if (!prefs.contains("OPAZANJE_URI")) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString("OPAZANJE_URI", dohvatiUriIzXml().split(" ")[0]);
			prefEditor.putString("VRSTE_URI", dohvatiUriIzXml().split(" ")[1]);		
			prefEditor.commit();
		}
		// Both URIs are returned joined by one space; the static fields serve only as fallbacks if
		// a key is absent.
		return prefs.getString("OPAZANJE_URI", OPAZANJE_URI) + " " + prefs.getString("VRSTE_URI", VRSTE_URI);
	}
	
	private String dohvatiUriIzXml() { 	/*dohvaca default uri upisane u resources, folder xml u res*/
		XmlPullParser parser = getResources().getXml(R.xml.settings);
		int eventType;
		String Opazanje = "", Vrste = "";
		try {
			eventType = parser.getEventType();
			// Walks all parse events; at a start tag named OPAZANJE_URI or VRSTE_URI, the text of
			// the next event becomes that URI, and a tag without text leaves it empty.
			while (eventType != XmlPullParser.END_DOCUMENT) {
				
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("OPAZANJE_URI")) {
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						Log.e("xml", "upisujem opazanje");
						Opazanje = parser.getText();
					}
				}
				if (eventType == XmlPullParser.START_TAG && parser.getName().equals("VRSTE_URI")) {
					eventType = parser.next();
					if (eventType == XmlPullParser.TEXT) {
						Log.e("xml", "upisujem vrstu");
						Vrste = parser.getText();
					}
				}
				// After the first tag's text is read, eventType is TEXT, so the second check
				// cannot match that same event before this advance.
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If parsing fails, whatever was read so far is returned, possibly empty on either side of
		// the space.
		return Opazanje + " " + Vrste;
	}
	
	public void onDestroy(){
		// Cursors are closed before the database they came from.
		closeCursors();
		if (db != null && db.isOpen()) {
			db.close();
		}
		super.onDestroy();
	}
	public void onPause(){
		super.onPause();
	}
	public void onResume(){
		super.onResume();
		// Reopens the database if it is closed, so the handlers can use db again.
		if (!db.isOpen()) {
			db = SQLiteDatabase.openDatabase(this.getExternalFilesDir(null) + "/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
		}
	}
	private void closeCursors() {
		// Each cursor is checked for null and for being closed, since any of them may never have
		// been opened.
		if (c != null && !c.isClosed()){
			c.close();
		}
		if (cSvojta != null && !cSvojta.isClosed()){
			cSvojta.close();
		}
		if (cOpazanje != null && !cOpazanje.isClosed()){
			cOpazanje.close();
		}
	}	
}
