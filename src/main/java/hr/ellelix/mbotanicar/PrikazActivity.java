package hr.ellelix.mbotanicar;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import hr.ellelix.mbotanicar.pregled.detaljiOpazanjaActivity;
import hr.ellelix.mbotanicar.pregled.detaljiSvojteActivity;

/**
 * List shared by two callers: callerID 1 lists all observations, newest first; callerID 2 lists
 * the finds (NalazisteOp) of the observation given in "id". Any other value shows no list and
 * ignores clicks.
 */
public class PrikazActivity extends ListActivity {

	ListAdapter adapter;
	Cursor c;
	Cursor cursorTemp;
	SQLiteDatabase db;
	int callerID;
	String IDop="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prikaz);
		
		//provjera da li je pozivatelj opažanje ili svojta
		Bundle extra = getIntent().getExtras(); 
		// Extras must be present; a missing callerID reads as 0.
		callerID = extra.getInt("callerID");
		
		if(extra.containsKey("id"))
		{
			//ako se poziva aktivnost za svojte, dohvati id opažanja
			IDop = extra.getString("id");
		}
		
		
		
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		
        cursorTemp = ((SimpleCursorAdapter)l.getAdapter()).getCursor(); //dohvati cursor
        cursorTemp.moveToPosition(position);//postavi cursor na trenutni red u listi
        // Both queries alias their key to _id, the column SimpleCursorAdapter needs, so this is
        // the clicked row's key as text.
        String temp = cursorTemp.getString(cursorTemp.getColumnIndex("_id"));//dohvati _id kliknutog objekta i proslijedi ga aktivnosti za pregled detalja
		
		if(callerID == 1) //ako je pozivatelj "listaOpazanja" otvori se aktivnost za pregled detalja opazanja
		{ 
			
			Intent i = new Intent(this,detaljiOpazanjaActivity.class);
			i.putExtra("id", temp);
			// Request code 34 is matched in onActivityResult to pass the detail screen's result
			// up.
			startActivityForResult(i, 34);
		}
		if(callerID == 2) { //ako je pozivatelj "listaSvojti" otvori se aktivnost za pregled detalja svojte
			Intent i = new Intent(this, detaljiSvojteActivity.class);
			i.putExtra("id", temp);
        	startActivity(i);
		}
	}
	
	@Override
	public void onPause() {
		// Cursors are closed before the database they come from; onResume reopens both.
		closeCursors(); //zatvara cursore pri izlasku iz resume stanja
		if(db != null && db.isOpen()){
			db.close(); //obavezno zatvoriti bazu
		}
		super.onPause();
	}

	@Override
	public void onDestroy() {
		closeCursors(); //zatvara cursore pri gašenju aktivnosti
		if(db != null &&  db.isOpen()){
			db.close(); //obavezno zatvoriti bazu
		}
		super.onDestroy();
	}
	

	@Override
	public void onResume() {
		super.onResume();

		//provjera podatkovne baze
		if(db == null || !db.isOpen()){
			db = SQLiteDatabase.openDatabase(getExternalFilesDir(null) + "/mFCD.db", null, 0);
			if(callerID == 1){ //ako je pozivatelj bilo "listaOpazanja"
				c =  db.rawQuery("Select IdOpazanja AS _id, OpisTerena, VrijemeOpazanja From Opazanje order by IdOpazanja DESC", null);
				
				
				//adapter koji će popuniti istoimenu listu
		        adapter = new SimpleCursorAdapter(this, R.layout.pregled_opazanja_rowlayout,c,//R.layout - sučelja liste za redak
		                new String[] {"_id", "OpisTerena", "VrijemeOpazanja"},//arg3 String[] - stupci iz cursora, dakle tablice pomoću upita
		                new int[] {R.id.IdOpazanja, R.id.nazivOpazanja, R.id.datum});//arg4 int[] - koji stupci se prikazuju kroz koje elemente sučelja (R.layout)
		        setListAdapter(this.adapter);
				
			}
			if(callerID == 2){//ako je pozivatelj bila "listaSvojti"
				c =  db.rawQuery("Select IdNalazistaOP AS _id, IdUcestalosti, NazKlase From NalazisteOp Join Klasa ON NalazisteOp.IdKlase=Klasa.IdKlase where IdOpazanja =? order by IdNalazistaOp DESC", new String[] {IDop});
				
				//adapter koji će popuniti istoimenu listu
		        adapter = new SimpleCursorAdapter(this, R.layout.pregled_svojti_rowlayout, c,//R.layout - sučelja liste za redak
		                new String[] {"_id", "IdUcestalosti", "NazKlase"},//arg3 String[] - stupci iz cursora, pomoću upita u bazu
		                new int[] {R.id.IdNalazista, R.id.OpisStanista, R.id.nazivKlase});//arg4 int[] - koji stupci se prikazuju kroz koje elemente sučelja (R.layout)
		        setListAdapter(this.adapter);
			}
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Check result code of activity
		 if (requestCode == 34 && resultCode == RESULT_OK) {
			 
			 Intent resultIntent = new Intent();
			 // Forwards "idOpazanja" as a String extra and finishes, so this list's own caller
			 // gets the detail screen's result directly.
			 resultIntent.putExtra("idOpazanja",data.getStringExtra("idOpazanja"));
		     
			 setResult(RESULT_OK, resultIntent);
			 finish();
			 
		 }
	}
	
	private void closeCursors() {
		if(cursorTemp != null && !cursorTemp.isClosed()){
			cursorTemp.close();//zatvara cursor kliknutog retka
		}
		if(c != null && !c.isClosed()){
			c.close();//zatvara cursor sa podacima za listu
		}
	}
}
