/*
 * Shows one taxon record, a NalazisteOp row joined to its Klasa name, chosen by the "id" extra.
 * The screen offers editing the record, opening the species details by name, or deleting the
 * record. Like the observation screen, it opens the database in onCreate, closes it in onPause and
 * onDestroy, and requeries in onResume. onResume stores NazKlase, which onPronadiClick then passes
 * on.
 */
package hr.ellelix.mbotanicar.pregled;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import hr.ellelix.florappc.mainActivity.ResultDetailsActivity;
import hr.ellelix.mbotanicar.R;

public class detaljiSvojteActivity extends Activity{
	Cursor c;
	SQLiteDatabase db;
	/**
	 * Species name from the last query; it stays null until onResume finds a row.
	 */
	String NazKlase;
	TextView detalji;
	Context context;
	String IdSv="";

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detalji_svojte);
		detalji = (TextView)findViewById(R.id.detaljiSvojteTextView);
		context = this;
		
		// Requires a string extra "id"; a missing extras bundle throws here.
		IdSv = getIntent().getExtras().getString("id");
		
		db = SQLiteDatabase.openDatabase(getExternalFilesDir(null)+"/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
		
		Button urediDetaljeSvojte=(Button)findViewById(R.id.urediDetaljeSvojte);
		urediDetaljeSvojte.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(context, urediSvojtuActivity.class);
				i.putExtra("id", IdSv);
				startActivity(i);
				Log.e("tag", "Uredi svojte");
			}	
		});
	}
	
	@Override
	public void onPause(){
		super.onPause();
		closeCursors();
		if(db != null && db.isOpen()){
			db.close();
		}
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		closeCursors();
		if(db != null && db.isOpen()){
			db.close();
		}	
	}
	
	@Override
	public void onResume(){
		super.onResume();

		// No null check is needed because onCreate always assigns db before the first onResume.
		if(!db.isOpen()){
			db = SQLiteDatabase.openDatabase(getExternalFilesDir(null)+"/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
		}
		
		// This is an inner JOIN, so a record whose IdKlase has no Klasa row returns nothing and
		// the screen finishes below.
		c = db.rawQuery("Select IdNalazistaOp AS _id, FCD_IdNalazistaOp, OpisStanista, OpisNalazista, X, Y, NazKlase, IdUcestalosti From NalazisteOp " +
				" JOIN Klasa ON NalazisteOp.IdKlase=Klasa.IdKlase where IdNalazistaOp = ?", new String[]{IdSv});	
		
		if(!c.moveToFirst()){
			finish();
			return;
		}
		
		// Y is labelled as northing and X as easting.
		detalji.setText("ID Nalazista: "+c.getInt(c.getColumnIndex("_id")) + "\n" +
				"FCD_Id: " + c.getInt(c.getColumnIndex("FCD_IdNalazistaOp")) + "\n" + 
				"Opis stani\ufffdta: " + c.getString(c.getColumnIndex("OpisStanista")) + "\n" + 
				"Opis nalazi\u0161ta: " + c.getString(c.getColumnIndex("OpisNalazista")) + "\n" + 
				"Northing: " + c.getInt(c.getColumnIndex("Y")) + "\n" +
				"Easting: " + c.getInt(c.getColumnIndex("X")) + "\n" +
				"Naziv vrste: " + c.getString(c.getColumnIndex("NazKlase")) + "\n" +
				"B&B: " + c.getInt(c.getColumnIndex("IdUcestalosti")));
		
		// Kept for onPronadiClick, which runs later from a click.
		NazKlase = c.getString(c.getColumnIndex("NazKlase"));
	}
	
	/**
	 * opens the details screen for this species name
	 * 
	 * @param v
	 */
	public void onPronadiClick(View v){
		// Passes the species name as "latName" along with a fixed id of "1".
		Intent i = new Intent(this, ResultDetailsActivity.class);
		i.putExtra("latName", NazKlase);
		i.putExtra("id", "1");
		startActivity(i);
	}
	
	/**
	 * deletes this species from the database
	 * @param v
	 */
	public void onDeleteSvClick(View v){
		AlertDialog.Builder diag = new AlertDialog.Builder(this);
		diag.setPositiveButton("U redu", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				
				// Removes only this NalazisteOp row, inside a transaction that rolls back if
				// execSQL throws.
				db.beginTransaction();
				try{
					String query = "DELETE FROM NalazisteOp WHERE IdNalazistaOp=" + IdSv;
					db.execSQL(query);
					db.setTransactionSuccessful();
				}
				finally{
					db.endTransaction();
				}
				
				dialog.cancel();
				// Leaves the screen, since its record is gone.
				finish();
			}
		});
		diag.setNegativeButton("Odustani", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
			}
		});	
		diag.setMessage("Jeste li sigurni da \u017eelite obrisati ovu svojtu?");
		diag.show();
	}
	
	/**
	 * closes the cursor if it isn't closed
	 */
	private void closeCursors(){
		if(c != null && !c.isClosed()){
			c.close();
		}
	}

}
