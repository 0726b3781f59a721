/*
 * Shows the details of one observation chosen by the "id" extra and offers actions on it: return
 * its id to the caller, open the edit screen, open its taxa list, export its recorded path as a
 * KML file, or delete it. The database is opened in onCreate, closed in onPause and onDestroy, and
 * reopened in onResume. onResume also requeries the row into the shared cursor c and fills the
 * text view. writeKml takes the file name from c, so it depends on onResume having positioned c on
 * the row; the delete handler uses the shared db.
 */
package hr.ellelix.mbotanicar.pregled;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import hr.ellelix.mbotanicar.PrikazActivity;
import hr.ellelix.mbotanicar.R;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class detaljiOpazanjaActivity extends Activity{
	/**
	 * Holds the observation row loaded in onResume; writeKml reads its _id and VrijemeOpazanja to
	 * name the file.
	 */
	Cursor c;
	/**
	 * Holds the path points read in writeKml, which closes it there.
	 */
	Cursor cPut;
	SQLiteDatabase db;
	TextView detalji;
	Context context;
	/**
	 * Observation id as a string: bound as a query parameter, concatenated into the delete
	 * statements, and parsed to an int for writeKml.
	 */
	String IdOp="";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detalji_opazanja);
		detalji = (TextView)findViewById(R.id.detaljiOpazanjaTextView);
		context = this;
		
		// The caller must pass the id as a string extra named "id"; a missing extras bundle throws
		// here.
		IdOp = getIntent().getExtras().getString("id");
		
		// The database file lives in the app's external files directory; it is opened read-write
		// because the delete dialog writes through this handle.
		db = SQLiteDatabase.openDatabase(getExternalFilesDir(null)+"/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);

		Button aktivirajOpazanje=(Button)findViewById(R.id.aktivirajOpazanje);
		aktivirajOpazanje.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				Intent resultIntent = new Intent();
				// The caller receives the id under "idOpazanja" with RESULT_OK, but only if it
				// started this screen for a result.
				resultIntent.putExtra("idOpazanja", IdOp);
				Log.e("Prva razina", IdOp);
				setResult(Activity.RESULT_OK, resultIntent);
				
	            finish();
			}	
		});
		
		Button urediDetaljeOpazanja=(Button)findViewById(R.id.urediDetaljeOpazanja);
		urediDetaljeOpazanja.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(context, urediOpazanjeActivity.class);
				i.putExtra("id", IdOp);
				startActivity(i);
				Log.e("tag", "Izmjeni opazanje");
			}	
		});
		
		Button pregledajSvojteOpazanja=(Button)findViewById(R.id.pregledajSvojteOpazanja);
		pregledajSvojteOpazanja.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(context, PrikazActivity.class);
				i.putExtra("id", IdOp);
				i.putExtra("callerID", 2);
				startActivity(i);
				Log.e("tag", "Pregledaj opazanje");
			}	
		});
		
		Button generirajKml=(Button)findViewById(R.id.generirajKml);
		generirajKml.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Integer.valueOf throws on a non-numeric id, and writeKml rethrows any failure,
				// so the toast only appears after the file was written.
				writeKml(Integer.valueOf(IdOp));
				Toast.makeText(context, "Kml uspje\u0161no generiran", Toast.LENGTH_LONG).show();	
			}	
		});
	}
	
	@Override
	public void onPause(){
		super.onPause();
		// Closing here means everything used while resumed must be reopened in onResume.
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
	
	@Override
	public void onResume(){
		super.onResume();

		// Needed because onPause closed the handle; the first resume after onCreate finds it
		// already open.
		if(db == null || !db.isOpen()){
			db = SQLiteDatabase.openDatabase(getExternalFilesDir(null)+"/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
		}
		
		// The LEFT JOIN keeps an observation that has no habitat type; its habitat columns then
		// come back null.
		c = db.rawQuery("Select IdOpazanja AS _id, OpisTerena, VrijemeOpazanja, GodinaOpazanja, OznTipaStanista, Javno, NazivTipaStanista From Opazanje " +
				" LEFT JOIN TipStanista ON Opazanje.IdTipaStanista=TipStanista.IdTipaStanista where IdOpazanja = ?", new String[]{IdOp});	
		
		// If no row matches, for example because the id no longer exists, the screen closes
		// instead of showing empty data.
		if(!c.moveToFirst()){
			finish();
			return;
		}
		
		String staniste = "<nije uneseno>";
		
		// A null code means the LEFT JOIN found no habitat, so the "not entered" placeholder
		// stays.
		if(c.getString(c.getColumnIndex("OznTipaStanista")) != null){
			staniste = c.getString(c.getColumnIndex("OznTipaStanista")) + " " + c.getString(c.getColumnIndex("NazivTipaStanista"));
		}
		
		String javno = "DA";
		// Only 0 shows "NE"; any other stored value, including 1, shows "DA".
		if(c.getInt(c.getColumnIndex("Javno")) == 0){
			javno = "NE";
		}

		detalji.setText("IDOpazanja: "+c.getInt(c.getColumnIndex("_id")) + "\n" + 
				"Vrijeme: " + c.getString(c.getColumnIndex("VrijemeOpazanja")) + "\n" +
				"Godina: " + c.getString(c.getColumnIndex("GodinaOpazanja")) + "\n" + 
				"Opis Terena: " + c.getString(c.getColumnIndex("OpisTerena")) + "\n" + 
				"Stani\u0161te: " + staniste + "\n" + 
				"Javno: " + javno);
	}
	
	/**
	 * deletes the opazanje from the database
	 * 
	 * @param v
	 */
	public void onDeleteClick(View v){
		AlertDialog.Builder diag = new AlertDialog.Builder(this);
		diag.setPositiveButton("U redu", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				
				// All three deletes share one transaction: the observation, its taxa in
				// NalazisteOp and its path points in Put. If any execSQL throws, endTransaction
				// runs without the success mark and all three are rolled back.
				db.beginTransaction();
				try{
					String queryOne = "DELETE FROM Opazanje WHERE IDOpazanja=" + IdOp;
					String queryTwo = "DELETE FROM NalazisteOp WHERE IDOpazanja=" + IdOp;
					String queryThree = "DELETE FROM Put WHERE OpazanjeId=" + IdOp;
					db.execSQL(queryOne);
					db.execSQL(queryTwo);
					db.execSQL(queryThree);
					db.setTransactionSuccessful();
				}
				finally{
					db.endTransaction();
				}
				
				dialog.cancel();
				// Closes the details screen, whose row no longer exists.
				finish();
			}
		});
		diag.setNegativeButton("Odustani", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
			}
		});	
		diag.setMessage("Jeste li sigurni da \u017eelite obrisati ovo opa\u017eanje? Ova akcija \u0107e obrisati i sve svojte povezane s tim opa\u017eanjem!");
		diag.show();
	}
	
	/**
	 * writes the recorded path of this opazanje into a kml file
	 * 
	 * @param idOpazanja
	 */
	private void writeKml(int idOpazanja){	
		// The KML is built in memory in the StringWriter first and written to a file only after
		// the document is complete.
		final XmlSerializer serializer = Xml.newSerializer();
		final StringWriter writer = new StringWriter();
		String koordinate = "";
	    try {
	        serializer.setOutput(writer);
	        
	        serializer.startDocument("UTF-8", true);
	        serializer.startTag("", "Document");
	        serializer.startTag("", "Placemark");
	        serializer.startTag("", "LineString");
	        serializer.startTag("", "coordinates");
	        // KOORDINATE IZ BAZE MORAJU IĆI NA OVO MJESTO, U FORMATU Y,X
	        
	        if(db == null || !db.isOpen()){
	        	// Reopens the handle in case the activity was paused and the database closed.
	        	db = SQLiteDatabase.openDatabase(getExternalFilesDir(null)+"/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
	        }
			// Binds the IdOp field rather than the idOpazanja argument; the button passes the same
			// value for both.
			cPut = db.rawQuery("Select X, Y from Put where opazanjeId = ?", new String[]{IdOp});
			
			// Each point is written as "Y,X " with a trailing space. For example, X=15.97 and
			// Y=45.81 gives "45.81,15.97 ". With no points, the coordinates element stays empty.
			while(cPut.moveToNext()){
				koordinate += cPut.getDouble(cPut.getColumnIndex("Y"));
				koordinate += ",";
				koordinate += cPut.getDouble(cPut.getColumnIndex("X"));
				koordinate += " ";
			}
			cPut.close();
	        
	        // The serializer escapes the text, although the coordinate string holds only digits,
	        // signs, dots, commas and spaces.
	        serializer.text(koordinate);
	        serializer.endTag("", "coordinates");
	        serializer.endTag("", "LineString");
	        serializer.endTag("", "Placemark");
	        serializer.endTag("", "Document");
	        serializer.endDocument();

	        File fileDir = getExternalFilesDir(null);
	        if(!fileDir.exists())
	        	fileDir.mkdirs();
	        File fileDirKml = new File(fileDir, "/kml");
	        if(!fileDirKml.exists())
	        	fileDirKml.mkdirs();
	        // The name comes from the row in c, giving for example id 12 →
	        // "12_<VrijemeOpazanja>.kml", so c must still be open and positioned.
	        File fileKml = new File(fileDirKml, String.valueOf(c.getInt(c.getColumnIndex("_id"))+"_"+
	        								c.getString(c.getColumnIndex("VrijemeOpazanja")) + ".kml"));
	        // An earlier export of the same observation and time is replaced.
	        if(fileKml.exists())
	        	fileKml.delete();
	        FileWriter writerKml = new FileWriter(fileKml);
	        writerKml.append(writer.toString());
	        writerKml.flush();
	        writerKml.close();
	    } catch (Exception e) {
	        // Any I/O or serializer error is wrapped unchecked, so the caller's toast is skipped.
	        throw new RuntimeException(e);
	    }
	}
	
	/**
	 * closes the cursor if it isn't closed
	 */
	private void closeCursors(){
		// Only c is closed here; cPut is closed inside writeKml.
		if(c != null && !c.isClosed()){
			c.close();
		}
	}
}
