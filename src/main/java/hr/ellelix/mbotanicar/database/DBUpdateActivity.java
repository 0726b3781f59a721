/*
 * Signs a user in and starts the download of the local database, but only when that database holds
 * no unsent rows, and lets the user view and change the three server addresses (token, database,
 * pictures). onCreate resolves the current addresses and starts a download of the picture-type
 * list; when a task reports completion through onTaskComplete, the list is parsed into a spinner
 * whose choice sets pictureType. DohvatiClick counts unsent rows, gets a token, starts
 * DownloadAndStoreAsyncTask with the chosen picture type and stores the user name and token in the
 * private file autor. Addresses live in the shared preferences file postavke under active keys and
 * user-saved _USER keys, mirrored in the static URI fields.
 */
package hr.ellelix.mbotanicar.database;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.Toast;

import hr.ellelix.florappc.xmlobjects.ArrayOfKeyValueOfintstring;
import hr.ellelix.florappc.xmlobjects.KeyValueOfintstring;
import hr.ellelix.mbotanicar.R;
import hr.ellelix.mbotanicar.login.Login;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DBUpdateActivity extends Activity implements
		hr.ellelix.florappc.asynctasks.AsyncTaskCompleteListener<String>,
		AsyncTaskCompleteListener<String> {

	private static final int UNSENT_DATA = 406; // ako je status korisnik iskomunicirao sa fcd-om ali jos ima necega za poslati
	/**
	 * Static, so the values are shared by every instance of this activity; onCreate and the
	 * settings buttons overwrite them, and dohvatiTrenutniUri uses them as fallbacks.
	 */
	static String TOKEN_URI = null;
	static String DB_URI = null;
	static String PICTURE_URI = null;
	/**
	 * Cursor and database for the unsent-row count in DohvatiClick, kept as fields so onPause and
	 * onDestroy can close them.
	 */
	Cursor c;
	SQLiteDatabase db;
	/**
	 * User name read back from the autor file by getAutorToken; left unchanged if that file cannot
	 * be opened.
	 */
	String idAutor = "";
	/**
	 * Picture type chosen in the spinner and sent as the Photo query parameter; 0 until the
	 * spinner reports a selection, 2 when it reports none.
	 */
	int pictureType;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dbloader);
		// RESULT_OK stays the result only if the user leaves without pressing the sign-in button,
		// because DohvatiClick replaces it.
		setResult(RESULT_OK);
		// dohvatiTrenutniUri returns the token, database and picture URIs joined by single spaces,
		// in that order. No URI may contain a space. With -1, split keeps an empty picture URI as
		// the third part.
		TOKEN_URI = dohvatiTrenutniUri().split(" ")[0];
		DB_URI = dohvatiTrenutniUri().split(" ")[1];
		PICTURE_URI = dohvatiTrenutniUri().split(" ", -1)[2];
		// The target path given here is the same one ReadSpinnerPictureTypes reads after a task
		// completes.
		launchPictureTypeTask(PICTURE_URI, this.getExternalFilesDir(null)
				+ "/picturetypes.xml");
	}

	public void DohvatiClick(View view) {
		// From here on the result is RESULT_CANCELED unless finish(UNSENT_DATA) below sets another
		// one.
		setResult(RESULT_CANCELED);
		EditText Username = (EditText) findViewById(R.id.editTextUsername);
		EditText Pass = (EditText) findViewById(R.id.editTextPass);

		File fileDir = getExternalFilesDir(null);
		// Makes sure the folder exists; the database file itself is opened only if it is already
		// present.
		fileDir.mkdirs();

		File fileDatabase = new File(fileDir, "mFCD.db");

		int nrUnsentData = 0;
		// ako postoji datoteka baze, provjeri ima li trenutacno u njoj ne
		// poslanih podataka
		if (fileDatabase.exists()) {
			try {
				db = SQLiteDatabase.openDatabase(
						getExternalFilesDir(null) + "/mFCD.db", null,
						SQLiteDatabase.OPEN_READWRITE);
				// A row counts as unsent when it has no server id yet or is flagged as edited
				// (Uredjen=1); observations and their sites are summed.
				c = db.rawQuery(
						"SELECT COUNT(*) FROM Opazanje WHERE FCD_IdOpazanja IS NULL OR Uredjen=1",
						new String[0]);
				c.moveToFirst();
				nrUnsentData = c.getInt(0);
				c.close();

				// This second cursor stays in c and is closed later by closeCursors in onPause or
				// onDestroy.
				c = db.rawQuery(
						"SELECT COUNT(*) FROM NalazisteOp WHERE FCD_IdNalazistaOp IS NULL OR Uredjen=1",
						new String[0]);
				c.moveToFirst();
				nrUnsentData += c.getInt(0);
			} catch (SQLiteException e) {
				// Any SQLite failure, such as a missing table, counts as no unsent data, so
				// sign-in and a fresh download go ahead.
				nrUnsentData = 0;
			}
		}

		// Ako korisnik nema vise nijedan ne poslan podatak
		// UCITAJ SIFRANIKE
		if (nrUnsentData == 0) {
			// getting DEVICE ID

			String deviceid = Settings.Secure.getString(
					getContentResolver(),
					Settings.Secure.ANDROID_ID);

			// getting AUTHID
			String token = Login.getAuthToken(Username.getText().toString(),Pass.getText().toString(),deviceid,TOKEN_URI);

			// The string komunikacijskaPogreska from Login.getAuthToken is handled as a separate
			// failure from null, with its own message.
			if (token != null
					&& token.compareTo("komunikacijskaPogreska") != 0) {
				try {
					// Example: with DB_URI "X", device id abc and pictureType 2, the request
					// address becomes Xabc?Photo=2.
					String dbUri=DB_URI + Settings.Secure.getString(this.getContentResolver(),Settings.Secure.ANDROID_ID);
					dbUri= dbUri + "?Photo="+String.valueOf(pictureType);
					// The download runs asynchronously, so the autor file below is written before
					// it ends; mode 0 is private and replaces earlier contents with one line
					// "username token".
					new DownloadAndStoreAsyncTask(this, dbUri).execute();
					try {
						OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
								openFileOutput("autor", 0));

						try {
							outputStreamWriter.write(Username.getText()
									.toString() + " " + token);
							outputStreamWriter.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				} catch (Exception ex) {

				}

			} else if (token != null
					&& token.compareTo("komunikacijskaPogreska") == 0) {
				Toast.makeText(
						this,
						"Pogreška! Prije nastavka korištenja aplikacije svakako se uspješno prijaviti!",
						Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(
						this,
						"Prijava nije uspjela! Provjerite korisničko ime, lozinku te dostupnost internetske veze.",
						Toast.LENGTH_LONG).show();

		} else {
			// ako postoje nespremljeni podaci od toga korisnika
			// onda ne postavljat token nego obavijestit korisnika
			// da postoje nespremljeni podaci
			getAutorToken();
			// A matching user only gets the stored token refreshed, and only by a token that the
			// sign-in gave. The notice and the UNSENT_DATA result follow for every user.
			if (idAutor.compareTo(Username.getText().toString()) == 0) {

				// getting DEVICE ID

				String deviceid = Settings.Secure.getString(
						getContentResolver(),
						Settings.Secure.ANDROID_ID);

				// getting AUTHID
				String token = Login.getAuthToken(Username.getText()
						.toString(), Pass.getText().toString(), deviceid,
						TOKEN_URI);

				// Same check as in the first branch: only a token that is neither null nor
				// komunikacijskaPogreska replaces the stored line.
				if (token != null
						&& token.compareTo("komunikacijskaPogreska") != 0) try {
					OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
							openFileOutput("autor", 0));

					try {
						outputStreamWriter.write(Username.getText().toString()
								+ " " + token);
						outputStreamWriter.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}

			}
			Toast.makeText(
					this,
					"Postoje zapisi autora " + idAutor
							+ " u lokalnoj bazi. Potrebno je prvo izvršiti sinkronizaciju s FCD.",
					Toast.LENGTH_LONG).show();
			// Ends the activity with result code UNSENT_DATA (406) instead of RESULT_CANCELED.
			finish(UNSENT_DATA);
		}

	}

	/**
	 * Reads the first line of the autor file, written as "username token" by DohvatiClick, and
	 * keeps the part before the first space in idAutor.
	 */
	private void getAutorToken() {
		try {
			InputStream input = openFileInput("autor");
			InputStreamReader inputreader = new InputStreamReader(input);
			BufferedReader buffreader = new BufferedReader(inputreader);
			try {
				idAutor = buffreader.readLine().split(" ")[0];
				buffreader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sets the given result code before finishing; used to report UNSENT_DATA.
	 */
	public void finish(int res) {
		setResult(res);
		super.finish();
	}

	private void closeCursors() {
		if (c != null && !c.isClosed())
			c.close();
	}

	/**
	 * Closes the count cursor and the database on every pause, so a later DohvatiClick opens the
	 * database again.
	 */
	@Override
	public void onPause() {
		super.onPause();
		closeCursors();
		if (db != null && db.isOpen())
			db.close();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		closeCursors();
		if (db != null && db.isOpen())
			db.close();
	}

	/**
	 * Toggles the settings panel; when opening it, it toasts the joined current addresses and
	 * fills the three fields with the parts of that string.
	 */
	public void PrikaziPostavke(View view) {
		FrameLayout postavke = (FrameLayout) findViewById(R.id.frameLayoutPostavke);
		Button tipkaPostavke = (Button) findViewById(R.id.buttonPostavke);
		EditText tekstTokenUri = (EditText) findViewById(R.id.editTextTokenUri);
		EditText tekstDbUri = (EditText) findViewById(R.id.editTextDbUri);
		EditText tekstPictureUri = (EditText) findViewById(R.id.editTextPictureUri);

		if (postavke.getVisibility() != FrameLayout.VISIBLE) {
			Toast.makeText(this, dohvatiTrenutniUri(), Toast.LENGTH_SHORT).show();
			postavke.setVisibility(FrameLayout.VISIBLE);
			tipkaPostavke.setText("Sakrij postavke");
			tekstTokenUri.setText(dohvatiTrenutniUri().split(" ")[0]);
			tekstDbUri.setText(dohvatiTrenutniUri().split(" ")[1]);
			tekstPictureUri.setText(dohvatiTrenutniUri().split(" ", -1)[2]);
		} else {
			postavke.setVisibility(FrameLayout.INVISIBLE);
			tipkaPostavke.setText("Prikaži postavke");
		}
	}

	/**
	 * Saves the typed addresses under both the active keys and the _USER keys, so
	 * UcitajKorisnickiUri can restore them after defaults are loaded, and makes them current
	 * through the static fields.
	 */
	public void PohraniKorisnickiUri(View view) {
		SharedPreferences prefs = getSharedPreferences("postavke",
				Context.MODE_PRIVATE);
		EditText tekstTokenUri = (EditText) findViewById(R.id.editTextTokenUri);
		EditText tekstDbUri = (EditText) findViewById(R.id.editTextDbUri);
		EditText tekstPictureUri = (EditText) findViewById(R.id.editTextPictureUri);

		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("TOKEN_URI", tekstTokenUri.getText().toString());
		prefEditor.putString("TOKEN_URI_USER", tekstTokenUri.getText()
				.toString());
		prefEditor.putString("PICTURE_URI", tekstPictureUri.getText()
				.toString());
		prefEditor.putString("PICTURE_URI_USER", tekstPictureUri.getText()
				.toString());
		prefEditor.putString("DB_URI", tekstDbUri.getText().toString());
		prefEditor.putString("DB_URI_USER", tekstDbUri.getText().toString());

		prefEditor.commit();
		TOKEN_URI = tekstTokenUri.getText().toString();
		DB_URI = tekstDbUri.getText().toString();
		PICTURE_URI = tekstPictureUri.getText().toString();
	}

	public void UcitajKorisnickiUri(View view) {
		SharedPreferences prefs = getSharedPreferences("postavke",
				Context.MODE_PRIVATE);
		EditText tekstTokenUri = (EditText) findViewById(R.id.editTextTokenUri);
		EditText tekstDbUri = (EditText) findViewById(R.id.editTextDbUri);
		EditText tekstPictureUri = (EditText) findViewById(R.id.editTextPictureUri);

		// Without saved _USER keys the fields show a notice instead of an address.
		tekstTokenUri
				.setText(prefs
						.getString(
								"TOKEN_URI_USER",
								"Korisnik još nije mijenjao adresu servera. Pritisnuti 'Učitaj default' za dohvat unaprijed zadane adrese."));
		tekstDbUri
				.setText(prefs
						.getString(
								"DB_URI_USER",
								"Korisnik još nije mijenjao adresu servera. Pritisnuti 'Učitaj default' za dohvat unaprijed zadane adrese."));
		tekstPictureUri
				.setText(prefs
						.getString(
								"PICTURE_URI_USER",
								"Korisnik još nije mijenjao adresu servera. Pritisnuti 'Učitaj default' za dohvat unaprijed zadane adrese."));

		// Only saved _USER values become active; for a missing key the current static value is
		// written back, so that address stays as it was.
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("TOKEN_URI", prefs.getString("TOKEN_URI_USER",
				TOKEN_URI));
		prefEditor.putString("DB_URI", prefs.getString("DB_URI_USER", DB_URI));
		prefEditor.putString("PICTURE_URI",
				prefs.getString("PICTURE_URI_USER", PICTURE_URI));
		prefEditor.commit();
		TOKEN_URI = prefs.getString("TOKEN_URI_USER", TOKEN_URI);
		DB_URI = prefs.getString("DB_URI_USER", DB_URI);
		PICTURE_URI = prefs.getString("PICTURE_URI_USER", PICTURE_URI);

	}

	/**
	 * Resets the fields, the active keys and the static fields to the defaults from
	 * R.xml.settings; the _USER keys are kept.
	 */
	public void UcitajDefaultUri(View view) {
		EditText tekstTokenUri = (EditText) findViewById(R.id.editTextTokenUri);
		EditText tekstDbUri = (EditText) findViewById(R.id.editTextDbUri);
		EditText tekstPictureUri = (EditText) findViewById(R.id.editTextPictureUri);

		SharedPreferences prefs = getSharedPreferences("postavke",
				Context.MODE_PRIVATE);
		tekstTokenUri.setText(dohvatiUriIzXml().split(" ")[0]);
		tekstDbUri.setText(dohvatiUriIzXml().split(" ")[1]);
		tekstPictureUri.setText(dohvatiUriIzXml().split(" ")[2]);
		SharedPreferences.Editor prefEditor = prefs.edit();
		prefEditor.putString("TOKEN_URI", dohvatiUriIzXml().split(" ")[0]);
		prefEditor.putString("DB_URI", dohvatiUriIzXml().split(" ")[1]);
		prefEditor.putString("PICTURE_URI", dohvatiUriIzXml().split(" ")[2]);
		prefEditor.commit();

		TOKEN_URI = dohvatiUriIzXml().split(" ")[0];
		DB_URI = dohvatiUriIzXml().split(" ")[1];
		PICTURE_URI = dohvatiUriIzXml().split(" ")[2];
	}

	/**
	 * Returns the active addresses joined by single spaces; on first use, when TOKEN_URI is not
	 * stored yet, all three are seeded from the XML defaults, and missing keys fall back to the
	 * static fields.
	 */
	private String dohvatiTrenutniUri() {

		SharedPreferences prefs = getSharedPreferences("postavke",
				Context.MODE_PRIVATE);
		if (!prefs.contains("TOKEN_URI")) {
			//ucitajDefaultneUri
			SharedPreferences.Editor prefEditor = prefs.edit();
			prefEditor.putString("TOKEN_URI", dohvatiUriIzXml().split(" ")[0]);
			prefEditor.putString("DB_URI", dohvatiUriIzXml().split(" ")[1]);
			prefEditor.putString("PICTURE_URI", dohvatiUriIzXml().split(" ")[2]);
			prefEditor.commit();

		}
		return prefs.getString("TOKEN_URI", TOKEN_URI) + " "
				+prefs.getString("DB_URI", DB_URI) + " "+prefs.getString("PICTURE_URI", PICTURE_URI);
	}

	private String dohvatiUriIzXml() {
		// Walks the settings XML event by event; for each of the three tags it advances once and
		// takes the text only if the tag's first event is text.
		XmlPullParser parser = getResources().getXml(R.xml.settings);
		String Token = "";
		String Db = "";
		String Picture = "";

		try {
			int eventType = parser.getEventType(); // Current event type
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG
						&& ((parser.getName().equals("TOKEN_URI")))
						&& ((eventType = parser.next()) == XmlPullParser.TEXT)) {
					Log.e("xml", "upisujem Token");
					Token = parser.getText();
				}
				if (eventType == XmlPullParser.START_TAG
						&& ((parser.getName().equals("DB_URI")))
						&& ((eventType = parser.next()) == XmlPullParser.TEXT)) {
					Log.e("xml", "upisujem db");
					Db = parser.getText();
				}
				if (eventType == XmlPullParser.START_TAG
						&& ((parser.getName().equals("PICTURE_URI")))
						&& (parser.next() == XmlPullParser.TEXT)) {
					Log.e("xml", "upisujem picture");
					Picture = parser.getText();
				}

				eventType = parser.next();
			}

		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Tags not found leave empty parts, for example only a token a gives "a  " with two
		// trailing spaces; on a parse error the parts read so far are returned.
		return Token + " " + Db + " " + Picture;
	}

	/**
	 * Parses the downloaded list with Simple XML into key/value entries and offers them in the
	 * spinner; any failure, such as a missing file, is only logged and leaves the spinner as it
	 * was.
	 */
	public void ReadSpinnerPictureTypes() {
		// Read picture types from the downloaded xml file into the spinner
		File source = new File(this.getExternalFilesDir(null)
				+ "/picturetypes.xml");
		Serializer serializer = new Persister();
		try {
			ArrayOfKeyValueOfintstring arr = serializer.read(
					ArrayOfKeyValueOfintstring.class, source);
			Spinner s = (Spinner) findViewById(R.id.spinner_Res);
			final List<MyData> items = new ArrayList<MyData>();

			// Each entry becomes one spinner item, in file order.
			for (KeyValueOfintstring k : arr.getKeyValueOfintstring()) {
				items.add(new MyData(k.getValue(), k.getKey()));
			}
			ArrayAdapter<MyData> adapter = new ArrayAdapter<MyData>(this,
					android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			s.setAdapter(adapter);
			s.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View view,
						int position, long id) {
					MyData d = items.get(position);
					// This is the value DohvatiClick appends as the Photo parameter.
					pictureType = d.value;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					pictureType = 2; // default picture type
				}
			});

		} catch (Exception e) {
			Log.w("debug",
					"Exception: "
							+ e.getMessage());
		}
	}

	/**
	 * Starts DownloadPictureTypesTask with the URL and target path as its two execute arguments.
	 */
	public void launchPictureTypeTask(String url, String path) {
		new DownloadPictureTypesTask(this).execute(url, path);
	}

	/**
	 * Both listener interfaces declare onTaskComplete(String), so this single method answers
	 * callbacks of either type, and each call reads the picture-type file again.
	 */
	@Override
	public void onTaskComplete(String result) {
		// called when download is finished;
		// loads picture types and puts them into the spinner
		ReadSpinnerPictureTypes();
	}

}
