/*
 * Reads the maps base address from the app's settings XML, then loads the map list on a background
 * task and shows it in a ListView. A tap looks up the tapped row's key in the shared mape field by
 * list position. A second task reads that map's listing as raw text and starts the first file
 * download. MAPS_URI is set in onCreate before either task runs, and both the click listener and
 * the listing task read it.
 */
package hr.ellelix.mbotanicar.maps;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import hr.ellelix.mbotanicar.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;

import org.simpleframework.xml.core.Persister;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Lists the server's maps from MAPS_URI; a tap fetches MAPS_URI + key + "/" (the map's files as
 * <Key>file</Key><Value>size</Value> pairs) and downloads them one after another through
 * DownloadAndStoreMapsAsyncTask.
 */
public class DohvatMape extends Activity {

	/**
	 * Static, so every task and listener reads the same value. It is null until onCreate runs and
	 * empty when the settings have no MAPS_URI text.
	 */
	static String MAPS_URI = null;
	/**
	 * Set only after a successful list load, so the click listener, which is attached at that same
	 * time, always finds it filled.
	 */
	ArrayOfKeyValueOfstringstring mape;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dohvatmape);
		MAPS_URI = dohvatiUriIzXml();
		new PopisMapaTask().execute(MAPS_URI);
	}

	/**
	 * Sets the result code before finishing, so the starting screen's onActivityResult receives
	 * res.
	 */
	public void finish(int res) {
		setResult(res);
		super.finish();
	}

	/**
	 * Walks the settings XML and keeps the text of the last MAPS_URI element whose first child is
	 * text. It returns an empty string if there is none, or if parsing throws part way.
	 */
	private String dohvatiUriIzXml() {
		XmlPullParser parser = getResources().getXml(R.xml.settings);
		String Maps = "";

		try {
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// The condition itself advances the parser: because && short-circuits, next() runs
				// only on a MAPS_URI start tag. The event it lands on is then skipped by the
				// next() at the bottom of the loop.
				if (eventType == XmlPullParser.START_TAG
						&& ((parser.getName().equals("MAPS_URI")))
						&& ((eventType = parser.next()) == XmlPullParser.TEXT)) {
					Maps = parser.getText();
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return Maps;
	}

	/**
	 * Reads the whole reply as UTF-8 and joins the lines without their line breaks, so the result
	 * is one line. Any network or read error goes to the caller's catch.
	 */
	private static String procitaj(String uri) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				new URL(uri).openConnection().getInputStream(), "UTF-8"));
		StringBuilder sb = new StringBuilder();
		String line;
		while ((line = reader.readLine()) != null)
			sb.append(line);
		reader.close();
		return sb.toString();
	}

	private class PopisMapaTask extends AsyncTask<String, Void, ArrayOfKeyValueOfstringstring> {
		@Override
		protected ArrayOfKeyValueOfstringstring doInBackground(String... params) {
			try {
				// Simple XML's Persister maps the downloaded XML onto
				// ArrayOfKeyValueOfstringstring. Any download or parse failure becomes null, which
				// onPostExecute reports with a toast.
				return new Persister().read(ArrayOfKeyValueOfstringstring.class, procitaj(params[0]));
			} catch (Exception e) {
				Log.e("MapList", "Exception: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(ArrayOfKeyValueOfstringstring result) {
			if (result == null) {
				Toast.makeText(DohvatMape.this, "Popis mapa nedostupan", Toast.LENGTH_LONG).show();
				return;
			}
			mape = result;
			ListView lv = (ListView) findViewById(R.id.popisMapa);
			lv.setAdapter(new ArrayAdapter<String>(DohvatMape.this,
					android.R.layout.simple_list_item_1, mape.getValuesList()));
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The row position indexes the pairs list directly, and the pair's key, not
					// the text shown in the row, is added to the base address to give the map's
					// listing address.
					String key = mape.getKeyValueOfstringstring().get(position).getKey();
					new PopisDatotekaTask(key).execute(MAPS_URI + key + "/");
				}
			});
		}
	}

	private class PopisDatotekaTask extends AsyncTask<String, Void, String> {
		private String mapa;

		PopisDatotekaTask(String mapName) {
			mapa = mapName;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				return procitaj(params[0]);
			} catch (Exception e) {
				Log.e("MapFiles", "Exception: " + e.getMessage());
				return null;
			}
		}

		@Override
		protected void onPostExecute(String files) {
			// A failed read returns null, and a reply with no <Key> element has no file to start
			// with, so both stop here with a toast.
			if (files == null || files.indexOf("<Key>") == -1) {
				Toast.makeText(DohvatMape.this, "Popis datoteka nedostupan", Toast.LENGTH_LONG).show();
				return;
			}
			// The first pair starts the download; the rest, from after its </Value>, is chained by
			// DownloadAndStoreMapsAsyncTask.onPostExecute.
			String key = files.substring(files.indexOf("<Key>") + 5, files.indexOf("</Key>"));
			// Worked example: for "<Key>a.png</Key><Value>120</Value><Key>b.png</Key>…", key is
			// "a.png", value is "120", and rest starts at "<Key>b.png". The +5, +7 and +8 skip the
			// tag lengths, and value must be a decimal number for Long.valueOf.
			String value = files.substring(files.indexOf("<Value>") + 7, files.indexOf("</Value>"));
			String rest = files.substring(files.indexOf("</Value>") + 8);
			new DownloadAndStoreMapsAsyncTask(DohvatMape.this, MAPS_URI, mapa, key,
					Long.valueOf(value), rest).execute();
		}
	}
}
