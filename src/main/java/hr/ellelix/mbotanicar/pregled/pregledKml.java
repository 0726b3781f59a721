/*
 * Lists the files in the kml folder of the app's external files directory. Tapping an entry offers
 * the file to other apps through a share chooser. A long press asks whether to delete the file,
 * and a yes rebuilds the list. ListDir refills the shared fileList that backs the adapter, and
 * position carries the long-pressed index into the dialog handler.
 */
package hr.ellelix.mbotanicar.pregled;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import hr.ellelix.mbotanicar.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class pregledKml extends ListActivity{
	/**
	 * Backing list for the adapter; ListDir clears and refills it in place.
	 */
	private List<String> fileList = new ArrayList<String>();
	ArrayAdapter<String> directoryList;
	/**
	 * Set on a long press and read later when the user confirms the delete.
	 */
	int position;
	Context c = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popis_kml);
		
		File kmlDir = new File(getExternalFilesDir(null)+"/kml/");
		ListDir(kmlDir);
		ListView lv = getListView();
		
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> av, View v, int pos, long id) {

            	// Returning true consumes the long press, so onListItemClick does not also fire
            	// and send the file.
            	onLongListItemClick(v,pos,id);

                return true;
            }

        });
	}
	
	/**
	 *refreshes the ListDir function
	 */
	private void refreshList(){
		File kmlDir = new File(getExternalFilesDir(null)+"/kml/");
		ListDir(kmlDir);
	}
	
	/**
	 * asks the user whether he'd like to remove this Kml file from the list
	 * if the answer is yes, it deletes the file
	 *  
	 */
	protected void onLongListItemClick(View v, final int pos, long id){
		position = pos;
		
		AlertDialog.Builder diag = new AlertDialog.Builder(this);
		diag.setPositiveButton("Da", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				// The file name is looked up when the user confirms, using the stored position.
				File F = new File(c.getExternalFilesDir(null) + "/kml/"+ directoryList.getItem(position));
				F.delete();
				refreshList();
				dialog.cancel();
			}
		});
		diag.setNegativeButton("Odustani", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int id){
				dialog.cancel();
			}
		});	
		diag.setMessage("\u017delite li obrisati odabranu datoteku?");
		diag.show();
	}
	
	/**
	 * creates the adapter for the view
	 * 
	 * @param f
	 */
	void ListDir(File f){
		// listFiles returns null if the folder does not exist yet, for example before any export.
		File[] files = f.listFiles();
		fileList.clear();
		// A non-empty folder gets a fresh adapter. An empty one notifies the existing adapter,
		// whose list was just cleared. If there is no adapter yet, nothing is set.
		if(files != null && files.length != 0){
			for(File file : files){
				fileList.add(file.getName());
			}
		
			directoryList = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, fileList);
			setListAdapter(directoryList);
		}else if(directoryList != null){
			// the old adapter still shows the now emptied list
			directoryList.notifyDataSetChanged();
		}
	}
	
	/**
	 * starts the sending of the selected file into external application 
	 * 
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id){
		super.onListItemClick(l, v, position, id);
		// Builds the path the same way as the delete handler, from the adapter's name at the
		// tapped position.
		File F = new File(getExternalFilesDir(null) + "/kml/"+ directoryList.getItem(position));
		Uri U = Uri.fromFile(F);
		Intent i = new Intent(Intent.ACTION_SEND);
		// Declares the KML MIME type so the chooser offers apps that accept that type.
		i.setType("application/vnd.google-earth.kml+xml");
		i.putExtra(Intent.EXTRA_STREAM, U);
		startActivity(Intent.createChooser(i, "Po\u0161alji kml kori\u0161tenjem:"));
	}
}
