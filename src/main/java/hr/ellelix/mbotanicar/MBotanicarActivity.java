/*
 * Map screen that follows GPS fixes, shows each fix as easting/northing and latitude/longitude,
 * lets the user pin a coordinate, and manages one active observation held in idOpazanja, where -1
 * means none. While an observation is active, a fix that moves more than 3 units in both easting
 * and northing inserts a row into the Put table of mFCD.db in external storage. onActivityResult
 * updates idOpazanja from child screens and then calls appStateChanged, which sets buttons, path
 * recording and orientation from it. onResume checks the database file, offers to fetch it with
 * request code 404, and redraws the observation's stored points through prikaziOpazanje.
 */
package hr.ellelix.mbotanicar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;

import hr.ellelix.mbotanicar.database.DBUpdateActivity;
import hr.ellelix.mbotanicar.database.OffsetHolder;
import hr.ellelix.mbotanicar.database.SendDataActivity;
import hr.ellelix.mbotanicar.markeri.MyItemizedOverlay;
import hr.ellelix.mbotanicar.transformacije.Converter;

import java.io.File;
import java.util.Calendar;

public class MBotanicarActivity extends MapActivity {
	/**
	 * Cursor over the active observation's points. prikaziOpazanje opens it, and onPause closes it
	 * through closeCursors.
	 */
	Cursor c;
	LocationManager locationManager;
	LocationListener myLocationListener;
	GeoPoint geoPoint;
	MapView mapView;
	MapController mapController;
	TextView myLatitude;
	TextView myLongitude;
	TextView opazanje;
	SQLiteDatabase db;
	Button opazanjeTipka;
	Button svojtaTipka;
	Button pregledTipka;
	ToggleButton tb;
	Spinner autorSpinner;
	Context context;

	/**
	 * Latest GPS fix, replaced by MyLocationListener on each update. It stays null until the first
	 * fix arrives, and toggleButtonClick checks for that.
	 */
	Location storedLocation = null;
	/**
	 * Pinned location. While it is non-null, SvojtaClick sends it instead of the latest fix.
	 */
	Location zamrznutaLocation = null;

	MyLocationOverlay myLocationOverlay = null;
	MyItemizedOverlay myItemizedOverlay = null;

	/**
	 * Becomes true once the first fix has been shown. From then on, onPrepareOptionsMenu enables
	 * the first three menu items.
	 */
	boolean OptionButtonsEnabled = false;

	/**
	 * -1 means no observation is active. Other values come from the IdOpazanja extra or from child
	 * screens through onActivityResult.
	 */
	int idOpazanja = -1;
	MyItemizedOverlay prikazOpazanja = null;

	/**
	 * appStateChanged keeps this true only while an observation is active. editLocationTextBoxes
	 * writes to the Put table only while it is true.
	 */
	boolean snimajPut = true;
	/**
	 * Coordinates of the last point written to Put. Because they start at 0, the first fix of a
	 * real position differs by far more than 3 and is always recorded.
	 */
	int storedEasting = 0;
	int storedNorthing = 0;

	/**
	 * Converts the fix to easting/northing through Converter, shows both coordinate pairs, and
	 * then may record a path point. For example, with the stored point (100, 200), a new point
	 * (102, 210) is not written because 2 is not more than 3, while (104, 210) is written and
	 * becomes the new stored point.
	 */
	private void editLocationTextBoxes(Location centerLocation) {
		Converter conv = new Converter(centerLocation.getLatitude(),
				centerLocation.getLongitude());
		int easting = conv.getEasting();
		int northing = conv.getNorthing();
		myLongitude.setText("E: " + String.valueOf(easting)
				+ "\n Lon: " + centerLocation.getLongitude());
		myLatitude.setText("N:  " + String.valueOf(northing)
				+ "\n Lat: " + centerLocation.getLatitude());
		OptionButtonsEnabled = true;

		// record the path only after moving more than 3 m in both directions
		if (snimajPut) {
			if ((idOpazanja != -1)) {
				if (Math.abs(storedEasting - easting) > 3
						&& Math.abs(storedNorthing - northing) > 3) {
					// onPause closes db, so it is reopened here before the insert.
					if (!db.isOpen())
						db = SQLiteDatabase.openDatabase(
								getExternalFilesDir(null) + "/mFCD.db", null,
								SQLiteDatabase.OPEN_READWRITE);
					// Put row values: null for the row id, the observation id, latitude,
					// longitude, and SQLite's datetime() for the insert time.
					db.execSQL("INSERT INTO Put VALUES "
							+ "(null, "
							+ idOpazanja
							+ ", "
							+ String.valueOf(centerLocation.getLatitude())
							+ ", "
							+ String.valueOf(centerLocation.getLongitude())
							+ ", datetime())");
					// The stored point advances only when a row is written, so distance is
					// measured from the last recorded point and not from the last fix.
					storedEasting = easting;
					storedNorthing = northing;
				}

			}
		}
	}

	private void animateCustom(Location animateLocation) {
		GeoPoint tempGeoPoint;
		float tempLatt;
		float tempLong;
		tempLatt = (float) animateLocation.getLatitude();
		tempLong = (float) animateLocation.getLongitude();
		tempGeoPoint = new GeoPoint((int) (tempLatt * 1E06),
				(int) (tempLong * 1E06));
		mapController.animateTo(tempGeoPoint); // We'll animate to our new
												// GeoPoint
	}

	/**
	 * Extras Lat, Long and Zoom set the first map centre and zoom, and IdOpazanja can resume an
	 * observation. Without them the defaults below are used.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		context=this;
		double latitude = 45.80, longitude = 16.00;
		int zoom = 8;
		Boolean zamrzni = false;
		Bundle extras = getIntent().getExtras();

		if (extras != null) {

			if (extras.containsKey("Lat"))
				latitude = extras.getDouble("Lat");
			if (extras.containsKey("Long"))
				longitude = extras.getDouble("Long");
			if (extras.containsKey("Zoom"))
				zoom = extras.getInt("Zoom");
			if (extras.containsKey("IdOpazanja"))
				idOpazanja = extras.getInt("IdOpazanja");

			// Created whenever any extras exist, and kept only for a pinned coordinate "E". If
			// idOpazanja is still -1, appStateChanged() at the end of onCreate sets it back to null.
			zamrznutaLocation = new Location("mapa");
			// zamrzni becomes true only when "E" is present, so "N" alone leaves zamrznutaLocation
			// discarded. The value under "E" goes to latitude and the value under "N" to
			// longitude.
			if (extras.containsKey("E")) {
				zamrznutaLocation.setLatitude(extras.getDouble("E"));
				zamrzni = true;
			}
			if (extras.containsKey("N"))
				zamrznutaLocation.setLongitude(extras.getDouble("N"));
			if (!zamrzni)
				zamrznutaLocation = null;
		}
		tb = (ToggleButton) findViewById(R.id.zamrzni);
		// appStateChanged at the end of onCreate unchecks this again when no observation is
		// active.
		if (zamrzni)
			tb.setChecked(true);

		opazanjeTipka = (Button) findViewById(R.id.opazanje);
		svojtaTipka = (Button) findViewById(R.id.svojta);
		pregledTipka = (Button) findViewById(R.id.pregled);
		mapView = (MapView) findViewById(R.id.map_view);
		myLongitude = (TextView) findViewById(R.id.longitude);
		myLatitude = (TextView) findViewById(R.id.latitude);
		opazanje = (TextView) findViewById(R.id.opazanjeTekst);

		mapView.setSatellite(true);
		mapView.displayZoomControls(true);
		mapView.setBuiltInZoomControls(true);

		Drawable marker = getResources().getDrawable(
				android.R.drawable.ic_notification_overlay);
		int markerWidth = marker.getIntrinsicWidth();
		int markerHeight = marker.getIntrinsicHeight();
		marker.setBounds(0, markerHeight, markerWidth, 0);

		// Added before myItemizedOverlay, so the pin overlay is drawn above the own-location
		// overlay.
		myLocationOverlay = new MyLocationOverlay(this, mapView);
		mapView.getOverlays().add(myLocationOverlay);
		mapView.postInvalidate();

		myItemizedOverlay = new MyItemizedOverlay(marker, this);
		mapView.getOverlays().add(myItemizedOverlay);
		// GeoPoint takes microdegrees, so the defaults 45.80 and 16.00 become 45800000 and
		// 16000000.
		geoPoint = new GeoPoint((int) (latitude * 1000000),
				(int) (longitude * 1000000));
		mapController = mapView.getController();
		mapController.animateTo(geoPoint);
		mapController.setZoom(zoom);
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		myLocationListener = new MyLocationListener();
		// Minimum time and distance are both 0, so every GPS fix is delivered. Thinning happens
		// only through the 3-unit check in editLocationTextBoxes.
		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0,
				0, myLocationListener);

		opazanje.setText("");
		// Must run last, because it uses the views found above and myItemizedOverlay.
		appStateChanged();
	}

	@Override
	protected boolean isLocationDisplayed() {
		return false;
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Refreshes button state, restarts the location overlay, and then checks that the external
	 * database exists and opens before the observation's points are drawn.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		appStateChanged();
		context=this;
		myLocationOverlay.enableMyLocation();
		myLocationOverlay.enableCompass();
		// Shared by both fetch dialogs. Request code 404 is handled in onActivityResult, where
		// result 406 opens SendDataActivity.
		final Intent i = new Intent(this, DBUpdateActivity.class);

		String state = Environment.getExternalStorageState();

		// The database lives under getExternalFilesDir, so without mounted external storage the
		// only choice offered is to exit.
		if (Environment.MEDIA_MOUNTED.equals(state)) {

			File fileDir = getExternalFilesDir(null);
			File fileDatabase = new File(fileDir, "mFCD.db");
			if (!fileDatabase.exists()) {
				final AlertDialog.Builder diag = new AlertDialog.Builder(this);
				diag.setPositiveButton("Dohvati bazu",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								MBotanicarActivity.this.startActivityForResult(
										i, 404);

							}
						});
				diag.setNegativeButton("Exit",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								finish();
							}
						});
				diag.setMessage("Dohvat baze neuspje\ufffdan / baza nepostoje\ufffda.");
				// Not cancelable, so the user must choose fetch or exit.
				diag.setCancelable(false);

				diag.show();

			} else {
				// only checks that the database file can be opened
				SQLiteDatabase db = null;
				// If openDatabase throws, wasOpened stays false and the finally block does not
				// touch db, which is still null.
				boolean wasOpened = false;
				try {

					db = SQLiteDatabase.openDatabase(getExternalFilesDir(null)
							+ "/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
					wasOpened = true;
				} catch (Exception e) {
					final AlertDialog.Builder diag = new AlertDialog.Builder(
							this);
					diag.setPositiveButton("Dohvati ponovno",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									MBotanicarActivity.this
											.startActivityForResult(i, 404);

								}
							});
					diag.setNegativeButton("Exit",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									finish();
								}
							});
					diag.setMessage("O\ufffdte\ufffdena datoteka s bazom.");
					diag.setCancelable(false);

					diag.show();

				} finally {
					if (wasOpened)
						if (db.isOpen())
							db.close();

				}

			}

		} else {
			final AlertDialog.Builder diag = new AlertDialog.Builder(this);
			diag.setNegativeButton("Exit",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							finish();
						}
					});
			diag.setMessage("Vanjska memorija / SD kartica nedostupna. \nAplikacija \ufffde prekinuti s radom.");
			diag.setCancelable(false);

			diag.show();

		}

		// With no active observation this only clears old markers. Otherwise it opens the database
		// and redraws the observation's points.
		prikaziOpazanje();

	}

	/**
	 * The GPS listener stays registered here. Only the overlay, the cursor and the database
	 * connection are released.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		myLocationOverlay.disableMyLocation();
		myLocationOverlay.disableCompass();
		closeCursors();
		if (db != null)
			if (db.isOpen())
				db.close();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// GPS fixes are taken from onCreate on, also while other screens of the observation are
		// on top; they stop when this screen is gone, with the connection the path used.
		locationManager.removeUpdates(myLocationListener);
		if (db != null && db.isOpen())
			db.close();
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/**
	 * Once the first fix has been shown, the first three items are enabled each time the menu is
	 * prepared. Nothing here disables them again.
	 */
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (OptionButtonsEnabled) {
			menu.getItem(0).setEnabled(true);
			menu.getItem(1).setEnabled(true);
			menu.getItem(2).setEnabled(true);
		}
		return true;
	}

	/**
	 * Queries X and Y of every NalazisteOp row for idOpazanja, converts each pair through
	 * Converter to latitude/longitude, and adds one marker per row. For example, observation 7
	 * with X 500100 and Y 5000200 gets the label "7/500100/5000200".
	 */
	private void prikaziOpazanje() {
		if ((idOpazanja == -1)) {
			if (prikazOpazanja != null)
				prikazOpazanja.clearTack();

		} else {
			// Opens db only when it has never been opened or onPause has closed it. An open
			// connection is reused.
			if (db == null) {
				db = SQLiteDatabase.openDatabase(getExternalFilesDir(null)
						+ "/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
			} else {
				if (!db.isOpen()) {
					db = SQLiteDatabase.openDatabase(getExternalFilesDir(null)
							+ "/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
				}
			}
			c = db.rawQuery(
					"Select X, Y, NazKlase  from NalazisteOp JOIN Klasa ON NalazisteOp.IdKlase=Klasa.IdKlase where IdOpazanja = ? ",
					new String[] { String.valueOf(idOpazanja) });
			Drawable marker = getResources().getDrawable(
					android.R.drawable.presence_online);
			int markerWidth = marker.getIntrinsicWidth();
			int markerHeight = marker.getIntrinsicHeight();
			marker.setBounds(0, markerHeight, markerWidth, 0);
			// The previous markers overlay is replaced, and the pin overlay from onCreate is added
			// only once.
			if (prikazOpazanja != null) {
				prikazOpazanja.clearTack();
				mapView.getOverlays().remove(prikazOpazanja);
			}
			prikazOpazanja = new MyItemizedOverlay(marker, this);
			if (!mapView.getOverlays().contains(myItemizedOverlay))
				mapView.getOverlays().add(myItemizedOverlay);

			prikazOpazanja.clearTack();
			// The cursor is not closed here; it stays in c until onPause calls closeCursors.
			while (c.moveToNext()) {
				Converter conv = new Converter(c.getInt(c.getColumnIndex("X")),
						c.getInt(c.getColumnIndex("Y")));
				Location lokacijaSvojte = new Location((String) null);
				lokacijaSvojte.setLatitude(conv.getLatitude());
				lokacijaSvojte.setLongitude(conv.getLongitude());
				prikazOpazanja.drawTackSvojta(lokacijaSvojte, String.valueOf(idOpazanja)+ "/"
						 + String.valueOf(c.getInt(c
								.getColumnIndex("X")))+ "/" + String.valueOf(c.getInt(c
										.getColumnIndex("Y"))));
			}
			mapView.getOverlays().add(prikazOpazanja);
		}
	}

	/**
	 * Starts a new observation with the current time and date as extras. Values are not
	 * zero-padded, so 9:05:03 becomes "9:5:3".
	 */
	public void OpazanjeClick(View view) {
		switch (view.getId()) {
		case R.id.opazanje:
			Calendar myCal = Calendar.getInstance();
			int hrs = myCal.get(Calendar.HOUR_OF_DAY);
			int min = myCal.get(Calendar.MINUTE);
			int sec = myCal.get(Calendar.SECOND);
			String curTime = hrs + ":" + min + ":" + sec;

			int date = myCal.get(Calendar.DAY_OF_MONTH);
			int month = myCal.get(Calendar.MONTH) + 1;
			int year = myCal.get(Calendar.YEAR);

			// Calendar.MONTH counts from 0, hence the +1 above. The date string is day.month.year
			// with a trailing dot.
			String curYear = date + "." + month + "." + year + ".";

			final Intent j = new Intent(this, OpaziActivity.class);
			j.putExtra("Vrijeme", curTime);
			j.putExtra("Datum", curYear);
			// Request code 1. onActivityResult takes the new idOpazanja from the result.
			startActivityForResult(j, 1);

			break;
		}
	}

	/**
	 * Sends a coordinate to SvojtaActivity, with the pinned location first, then the latest fix,
	 * then zeros with time 0. It also sends the observation id and IdAutora -1, under request code
	 * 2.
	 */
	public void SvojtaClick(View view) {
		switch (view.getId()) {
		case R.id.svojta:
			final Intent j = new Intent(this, SvojtaActivity.class);
			if (zamrznutaLocation != null) {
				j.putExtra("Long", zamrznutaLocation.getLongitude());
				j.putExtra("Lat", zamrznutaLocation.getLatitude());
				j.putExtra("Time", zamrznutaLocation.getTime());
			} else if (storedLocation != null) {
				j.putExtra("Long", storedLocation.getLongitude());
				j.putExtra("Lat", storedLocation.getLatitude());
				j.putExtra("Time", storedLocation.getTime());
			} else {
				j.putExtra("Long", 0.0);
				j.putExtra("Lat", 0.0);
				j.putExtra("Time", 0L);

			}
			j.putExtra("IdOpazanja", idOpazanja);
			j.putExtra("IdAutora", -1);
			startActivityForResult(j, 2);
			break;
		}
	}

	/**
	 * With no active observation this opens PrikazActivity with callerID 1 under request code 22.
	 * Otherwise the same button ends the observation after confirmation.
	 */
	public void PregledClick(View view) {
		switch (view.getId()) {
		case R.id.pregled:
			if (idOpazanja == -1) {
				final Intent j = new Intent(this, PrikazActivity.class);
				j.putExtra("callerID", 1);
				startActivityForResult(j, 22);
			} else {
				buildExitOpazanje();
			}
			break;

		}
	}

	/**
	 * Pins or releases the latest fix. Before any fix arrives, the toggle is forced back off, and
	 * the user gets either a waiting message or, when GPS is off, the settings dialog.
	 */
	public void toggleButtonClick(View view) {
		ToggleButton tg = ((ToggleButton) view);
		if (storedLocation == null) {
			if (locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
				Toast toast = Toast.makeText(this,
						"Koordinata jos nije dohva\u0107ena", Toast.LENGTH_LONG);
				toast.show();
				tg.setChecked(false);
			} else {
				tg.setChecked(false);
				buildAlertMessageNoGps();
			}
		} else {
			if (tg.isChecked()) {
				// This holds the same Location object as storedLocation. The listener later
				// assigns new objects to storedLocation, so the pin keeps this fix.
				zamrznutaLocation = storedLocation;

				Converter conv = new Converter(zamrznutaLocation.getLatitude(),
						zamrznutaLocation.getLongitude());
				int easting = conv.getEasting();
				int northing = conv.getNorthing();

				CharSequence text = "Easting: " + String.valueOf(easting)
						+ "\nNorthing: " + String.valueOf(northing);
				int duration = Toast.LENGTH_LONG;

				Toast toast = Toast.makeText(this, text, duration);
				toast.show();

				myItemizedOverlay.clearTack();
				myItemizedOverlay.drawTack(zamrznutaLocation, "Easting: "
						+ String.valueOf(easting) + "\nNorthing: "
						+ String.valueOf(northing));
			} else {
				// Releasing the pin also disables opazanjeTipka.
				opazanjeTipka.setEnabled(false);
				zamrznutaLocation = null;
				CharSequence text = "Oslobo\u0111ena koordinata";
				int duration = Toast.LENGTH_SHORT;

				Toast toast = Toast.makeText(this, text, duration);
				toast.show();
				myItemizedOverlay.clearTack();
			}
		}

	}

	/**
	 * Updates idOpazanja from the finished child screen and always ends with appStateChanged, so
	 * the buttons follow the new value.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1: {

			if (resultCode == RESULT_OK) {
				// A missing extra gives -1, which leaves no observation active.
				idOpazanja = data.getIntExtra("idOpazanja", -1);
				opazanje.setText("Opa\u017eanje: " + String.valueOf(idOpazanja));
			}
		}
			break;
		case 2: {
			if (resultCode == RESULT_OK) {
				// SvojtaActivity ends the observation by returning zavrsiOpazanje equal to 1.
				if (data.getIntExtra("zavrsiOpazanje", 0) == 1)
					idOpazanja = -1;
			}
		}
			break;
		case 22: {
			if (resultCode == RESULT_OK) {
				if (data.hasExtra("idOpazanja")) {
					// Here the id arrives as a string. A non-numeric value makes Integer.valueOf
					// throw NumberFormatException.
					idOpazanja = Integer.valueOf(data
							.getStringExtra("idOpazanja"));
					opazanje.setText("Opa\u017eanje: "
							+ String.valueOf(idOpazanja));

				}
			}
		}
			break;
		case 404:
			if (resultCode == 406) {

				Intent i = new Intent(this, SendDataActivity.class);
				startActivity(i);
			}
			break;

		}
		appStateChanged();

	}

	/**
	 * Two states keyed on idOpazanja. With -1, only starting and browsing are possible, the pin is
	 * cleared, path recording stops and rotation follows the sensor. Otherwise pinning and Svojta
	 * are enabled, path recording starts and the screen is locked to portrait.
	 */
	private void appStateChanged() {
		if (idOpazanja == -1) {
			tb.setEnabled(false);
			opazanjeTipka.setEnabled(true);
			svojtaTipka.setEnabled(false);
			pregledTipka.setEnabled(true);
			pregledTipka.setText("Pregled");
			opazanje.setText("");
			tb.setChecked(false);
			zamrznutaLocation = null;
			myItemizedOverlay.clearTack();
			snimajPut = false;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} else {
			tb.setEnabled(true);
			opazanjeTipka.setEnabled(false);
			svojtaTipka.setEnabled(true);
			pregledTipka.setEnabled(true);
			pregledTipka.setText("Završi");
			opazanje.setText("Opa\u017eanje: " + String.valueOf(idOpazanja));
			snimajPut = true;
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	/**
	 * Each fix becomes storedLocation, the fix time minus the device clock goes to OffsetHolder,
	 * and the fix is shown and possibly recorded. For example, a fix stamped 5000 ms read at 4200
	 * ms gives 800.
	 */
	private class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location argLocation) {
			storedLocation = argLocation;
			Calendar cal = Calendar.getInstance();
			long l = cal.getTimeInMillis();
			OffsetHolder.SetOffset(argLocation.getTime() - l);
			editLocationTextBoxes(storedLocation);
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {

		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

	}

	/**
	 * With no observation, asks before finishing through context, which onCreate and onResume set
	 * to this activity. Otherwise it offers to end the observation.
	 */
	@Override
	public void onBackPressed() {
		if (idOpazanja == -1) {
			final AlertDialog.Builder diag = new AlertDialog.Builder(this);
			diag.setPositiveButton("Da", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					((Activity)context).finish();

				}
			});
			diag.setNegativeButton("Odustani",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

						}
					});
			diag.setMessage("Jeste li sigurni da se \ufffdelite vratiti na prikaz topografskih mapa?");
			diag.show();
		} else {
			buildExitOpazanje();
		}
	}

	/**
	 * Confirming resets idOpazanja first, so prikaziOpazanje takes its clearing branch and
	 * appStateChanged switches to the no-observation state.
	 */
	private void buildExitOpazanje() {
		final AlertDialog.Builder diag = new AlertDialog.Builder(this);
		diag.setPositiveButton("Da", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				idOpazanja = -1;
				prikaziOpazanje();
				appStateChanged();
				dialog.cancel();
			}
		});
		diag.setNegativeButton("Odustani",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();

					}
				});
		diag.setMessage("\u017Delite li iza\u0107i iz opa\u017eanja: ID="
				+ String.valueOf(idOpazanja));
		diag.show();
	}

	/**
	 * Offers to open the system location settings. Cancelling only closes the dialog.
	 */
	private void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				"GPS je isklju\u010den. \u017Delite li otvoriti postavke GPS-a?")
				.setCancelable(false)
				.setPositiveButton("Postavke",
						new DialogInterface.OnClickListener() {
							public void onClick(
									final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
								startActivity(new Intent(
										Settings.ACTION_LOCATION_SOURCE_SETTINGS));
							}
						})
				.setNegativeButton("Odustani",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Closes the points cursor only if it exists and is still open, so repeated pauses are
	 * harmless.
	 */
	private void closeCursors() {
		if (c != null && !c.isClosed())
			c.close();
	}
}
