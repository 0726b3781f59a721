package hr.ellelix.florappc.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import hr.ellelix.florappc.database.DataBase;

/**
 * The cursors passed to execute are ignored. The resulting cursor is handed to the listener still
 * open, on the database opened in doInBackground, which is closed once the listener returns.
 */
public class GetPicturesTask extends AsyncTask<Cursor, Integer, Cursor>{
	private DataBase dbHelper;
	private AsyncTaskCompleteListener<Cursor> callback;
	private Context c;

	/**
	 * 
	 * @param cb listener notified when the task completes
	 * @param context context
	 */
	public GetPicturesTask(AsyncTaskCompleteListener<Cursor> cb, Context context) {
		callback = cb;
		c = context;
	}
	@Override
	protected Cursor doInBackground(Cursor... cursors) {
		dbHelper = new DataBase(c);
		dbHelper.openDatabase();
		// The species id is fixed at 24.
		Cursor cursor =  dbHelper.getPictures(24);
		return cursor;
	}
	@Override
	protected void onPostExecute(Cursor result) {
		callback.onTaskComplete(result);
		dbHelper.close();
	}
}
