/*
 * A map overlay that keeps its markers in its own list and answers taps on them. A marker whose
 * title starts with Zamrznuta shows its snippet in a toast. Any other marker carries an
 * IdOpazanja/X/Y snippet, which is looked up in mFCD.db to list the class names at that spot, and
 * picking a name opens ResultDetailsActivity. Each change to the list calls populate(), so the
 * ItemizedOverlay base reloads its items through size() and createItem().
 */
package hr.ellelix.mbotanicar.markeri;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import hr.ellelix.florappc.mainActivity.ResultDetailsActivity;

import java.util.ArrayList;
import java.util.List;

public class MyItemizedOverlay extends ItemizedOverlay<OverlayItem> {
	private ArrayList<OverlayItem> overlayItemList = new ArrayList<OverlayItem>();
	Context context;
	Activity activ;
	Cursor c;
	SQLiteDatabase db;
	
	public MyItemizedOverlay(Drawable marker, Context c) {
		super(boundCenterBottom(marker));
		// populate() on the empty list sets up the base before any draw or tap; the context passed
		// in must be an Activity for the cast below.
		populate();
		context = c;
		activ = (Activity) c;
	}
	
	public void drawTack(Location p, String nortIEast) {
		 // GeoPoint takes microdegrees, so a latitude of 45.815 becomes 45815000.
		 addItem(new GeoPoint(
				(int)(p.getLatitude()*1e6),
				(int)(p.getLongitude()*1e6)),
		            "Zamrznuta koordinata",
		            nortIEast);
	}

	/**
	 * The title Svojta routes taps to the database lookup, so the snippet must have the
	 * IdOpazanja/X/Y form.
	 */
	public void drawTackSvojta(Location p, String nortIEast) {
		addItem(new GeoPoint(
				(int)(p.getLatitude()*1e6),
				(int)(p.getLongitude()*1e6)),
		            "Svojta" ,
		            nortIEast);
		 }
	
	@Override
	protected boolean onTap(int index) {	
		
		// Any title not starting with Zamrznuta, including Svojta, goes to the lookup branch.
		if(overlayItemList.get(index).getTitle().startsWith("Zamrznuta"))
			Toast.makeText(context, overlayItemList.get(index).getSnippet(), Toast.LENGTH_LONG).show();
		else {
			// Snippet holds "IdOpazanja/X/Y"
			String svojta = overlayItemList.get(index).getSnippet();
			// The database is reopened here when needed, because it is closed again after each
			// query below.
			if (db  == null || !db.isOpen())
				{ db  = SQLiteDatabase.openDatabase(context.getExternalFilesDir(null) + "/mFCD.db" , null, SQLiteDatabase.OPEN_READWRITE);}

			  // The snippet parts bind in order to IdOpazanja, X and Y; a snippet with fewer than
			  // two slashes throws ArrayIndexOutOfBoundsException.
			  c = db.rawQuery("Select NazKlase " +
			    		" from NalazisteOp JOIN Klasa ON NalazisteOp.IdKlase=Klasa.IdKlase where IdOpazanja = ?" +
			    		"  AND X= ? AND Y = ?",
			    		new String[] {svojta.split("/")[0],svojta.split("/")[1],svojta.split("/")[2] });
			  List<String> svojteList = new ArrayList<String>();
			  while (c.moveToNext()){				
					svojteList.add(c.getString(c.getColumnIndex("NazKlase")));
			 }
			  c.close();
			  db.close();
			// An empty query result gives a dialog with only the Zatvori button.
			final CharSequence[] svojte = svojteList.toArray(new CharSequence[svojteList.size()]);
			final AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Svojte na lokaciji:");
			builder.setPositiveButton("Zatvori", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.cancel();
			        	   
			           }
			       });
			builder.setItems(svojte, new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int item) {			    	
			    	Intent i = new Intent(context, ResultDetailsActivity.class);
			    	i.putExtra("latName", svojte[item]);
			    	// The chosen class name is passed as latName, together with a fixed id extra
			    	// of "1".
			    	i.putExtra("id", "1");
			    	((Activity) context).startActivity(i);
			    }
			});			
			AlertDialog alert = builder.create();
			alert.show();		 
		}
		 // Returning true marks the tap as handled for both kinds of marker.
		 return(true);
	}

	public void addItem(GeoPoint p, String title, String snippet) {
		OverlayItem newItem = new OverlayItem(p, title, snippet);
		overlayItemList.add(newItem);	
		// Calling populate() after each add or clear keeps the base's item count in step with the
		// list.
		populate();
	}
	
	public void clearTack() {
		overlayItemList.clear();
		populate();
	}

	@Override
	protected OverlayItem createItem(int i) {
		return(overlayItemList.get(i));
	}
	
	@Override
	public int size() {
		return(overlayItemList.size());
	}
    
    @Override
	public void draw(Canvas canvas, MapView mapView,
	        boolean shadow) {
	    super.draw(canvas, mapView, shadow);   
	}

	
}
