/*
 * Downloads one map file from Url + mapName + "/" + fileName into the app's external
 * Androzic/maps/downloaded folder, while a horizontal progress dialog tracks the bytes read
 * against the expected size. remainingFiles carries the rest of the list as raw
 * <Key>name</Key><Value>size</Value> text. On success, onPostExecute parses the next pair and
 * starts a new task for it, so the files download one after another. After the last file, or when
 * storage is missing, the alert's OK button finishes the hosting DohvatMape activity with
 * currentCode, so the context must be that activity.
 */
package hr.ellelix.mbotanicar.maps;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class DownloadAndStoreMapsAsyncTask extends AsyncTask <String, Integer, Boolean>{
	
	private final int OK_CODE = Activity.RESULT_OK;
	private final int NOT_OK_CODE = Activity.RESULT_CANCELED;
	/**
	 * Set to RESULT_OK only after a file is fully written, and passed to DohvatMape when the
	 * alert's OK is pressed.
	 */
	private int currentCode;
	String  MapsUrl, mName, fName, allFiles;
	long fSize;
	private String MUrl;
	private ProgressDialog pg;
	private AlertDialog.Builder diag;
	private Context con;
	SQLiteDatabase db;
	private String error;
	
	
	/**
	 * size is the expected byte count, used as the progress denominator; remainingFiles is the
	 * unparsed key/value text for the files after this one.
	 */
	public DownloadAndStoreMapsAsyncTask(Context c,String Url, String mapName, String fileName, long size, String remainingFiles) {
		con = c;
		MapsUrl = Url;
		MUrl = Url + mapName + "/"+ fileName ;
		mName = mapName;
		fName = fileName;
		fSize = size;
		allFiles = remainingFiles;
	}
	
		
	@Override
	protected void onPreExecute(){
		currentCode = NOT_OK_CODE;
		pg = new ProgressDialog(con);
		pg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pg.setTitle("Dohvaćanje mapa");
		pg.setMessage("Ovisno o brzini internetske veze, ovaj proces može potrajati nekoliko minuta." + " \n\nDatoteka: " +fName );
		diag = new AlertDialog.Builder(con);
		diag.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   dialog.cancel();
		        	   ((DohvatMape)con).finish(currentCode);
		           }
		       });
		// Cancelling the dialog or pressing its button only requests cancellation; doInBackground
		// checks it between reads and then returns false.
		pg.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				cancel(false);
				
			}
		});
		pg.setButton(AlertDialog.BUTTON_POSITIVE, "Zaustavi dohvat",  new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				cancel(false);
			}
		});
		pg.show();
		// The bar starts at 2, and the loop only publishes values above 2, so the bar never drops
		// below this.
		pg.setProgress(2);

	}
	@Override
	protected Boolean doInBackground(String... params) {
		try {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
			{
				File fileDir = con.getExternalFilesDir(null);
				fileDir.mkdirs();
				File fileDownloadedMaps = new File(fileDir,"Androzic/maps/downloaded");
				fileDownloadedMaps.mkdirs();
				File fileMap = new File(fileDownloadedMaps , fName);
				// The canonical-path check rejects a fileName such as ../x that would resolve
				// outside the download folder; the IOException takes the error path.
				if (!isInsideDir(fileDownloadedMaps, fileMap)) {
					throw new IOException("Neispravan naziv datoteke: " + fName);
				}
				if(fileMap.exists()) fileMap.delete();			
				URL url = new URL(MUrl);
				URLConnection ucon =  url.openConnection();		
				long max = fSize;
				Log.i("velicina", String.valueOf(max));
				InputStream is = ucon.getInputStream();
				fileMap.createNewFile();
				 FileOutputStream fos = new FileOutputStream(fileMap);
				  byte[] buffer = new byte[1024];
				  int length;
				  int brojac = 0;
				  while ( (length = is.read(buffer))>0) {
					  if (isCancelled()){
						fos.close();
						is.close();
						return false;
					  }	  
					  fos.write(buffer, 0, length);
					  // Adds the bytes of each read; values above 100 are not published.
					  brojac+=length;
					  // Example: with max 2048 and 1024 bytes read, the ratio is 0.5 and progTemp
					  // is 50. The float cast avoids integer division; a max of 0 gives Infinity,
					  // which casts to Integer.MAX_VALUE and is dropped by the <=100 check.
					  int progTemp = (int)(((float)brojac/max)*100);
					  if(progTemp!=pg.getProgress() && progTemp<=100 && progTemp>2)
					  publishProgress(progTemp);					 
				  }
				  Log.i("Mapa", "Mapa: " + fName);
				  fos.flush();
				  fos.close();
				  is.close();	
				  currentCode = OK_CODE;
				  return true;  
			}
				
			  	// This is reached only when external storage isn't mounted; error stays null, so
			  	// onPostExecute shows this message in the alert.
			  	diag.setMessage("Sd kartica nedostupna");
				return false;
		}
			
		catch(Exception e) {Log.e("MapDownload", String.valueOf(e.getMessage()));
		error = "Karta nedostupna, pogrešna adresa servera ili se dogodila greška u pisanju baze na sd karticu" +"\n" + e.getMessage();
		// -1 tells onProgressUpdate to show the error text in the dialog on the UI thread.
		publishProgress(-1);
		return false;}		
	} 	
	
	/**
	 * The trailing separator stops a sibling folder such as downloaded2 from matching the prefix
	 * downloaded.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath() + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}
	
	@Override
    protected void onPostExecute(Boolean result) {		
		// When a download fails the progress dialog stays open showing the error.
		if(result){
			pg.dismiss();
		// Chain the download of the next file listed in the remaining key/value data
		if(allFiles.indexOf("<Key>")>-1){
				// Example: for <Key>b</Key><Value>500</Value><Key>c</Key>..., key is b and value
				// is 500. The text is then cut from the first <Value> onward and, if another <Key>
				// follows, from that key, leaving the rest for the next task.
				String key = allFiles.substring(allFiles.indexOf("<Key>")+5, allFiles.indexOf("</Key>"));
				String value = allFiles.substring(allFiles.indexOf("<Value>") + 7,allFiles.indexOf("</Value>"));
				allFiles = allFiles.substring(allFiles.indexOf("<Value>"));
				if(allFiles.indexOf("<Key>")>-1)allFiles = allFiles.substring(allFiles.indexOf("<Key>"));
				// Long.valueOf throws if the value text isn't a plain number.
				new DownloadAndStoreMapsAsyncTask(con, MapsUrl,mName, key,Long.valueOf(value),allFiles).execute();
		}
		else {
			// The last file is written: the OK button finishes DohvatMape with currentCode.
			diag.setMessage("Prijenos uspješan");
			diag.create().show();
		}
	}		
		else if(error == null){
			// Storage was missing: its message is shown, and OK finishes DohvatMape with currentCode.
			pg.dismiss();
			diag.create().show();
		}
	}
				
	@Override
    protected void onProgressUpdate(Integer... progress) {
		if(progress[0] != -1){
		pg.setProgress(progress[0]);
		 }
		 else{ pg.setMessage(error);
		 pg.setProgress(100);
		 }
	}

}
