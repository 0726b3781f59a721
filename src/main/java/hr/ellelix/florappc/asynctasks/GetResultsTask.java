/*
 * Turns the rows of a search cursor into display strings on a background thread and passes the
 * list to its listener on the UI thread; the cursor is never closed here, so the caller owns it.
 */
package hr.ellelix.florappc.asynctasks;

import android.database.Cursor;
import android.os.AsyncTask;

import java.util.ArrayList;

public class GetResultsTask extends AsyncTask<Cursor, Integer, ArrayList<String>>{
	private AsyncTaskCompleteListener<ArrayList<String>> callback;

	/**
	 * 
	 * @param cb listener notified when the task completes
	 */
	public GetResultsTask(AsyncTaskCompleteListener<ArrayList<String>> cb) {
		callback = cb;
	}
	@Override
	protected ArrayList<String> doInBackground(Cursor... cursor) {
		return LoadResults(cursor[0]);
	}
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		callback.onTaskComplete(result);
	}

	/**
	 * Reads the name, threat code and protection code from columns 0 to 2. Example: "Abies alba"
	 * with "EN" and "Z3" gives "Abies alba[EN, Z3]", with only "EN" gives "Abies alba[EN]", and
	 * with neither stays unchanged.
	 */
	private ArrayList<String> LoadResults(Cursor c) {
		ArrayList<String> listItems = new ArrayList<String>();
		// moveToNext starts from the cursor's current position, so a cursor left before its first
		// row, as searchFCD returns it, yields every row.
		while (c.moveToNext()) {
			String name = c.getString(0);
			String endangered = c.getString(1);
			String protection = c.getString(2);
			Boolean hasEndangered = endangered != null && endangered.length() > 0;
			Boolean hasProtection = protection != null && protection.length() > 0;
			if (hasEndangered || hasProtection) {
				name += "[";

				if (hasEndangered) {
					name += endangered;
					if (hasProtection) {
						name += ", " + protection + "]";
					}
					else {
						name += "]";
					}
				}
				else {
					name += protection + "]";
				}		
			}	
			listItems.add(name);
		}
		return listItems;
	}
}
