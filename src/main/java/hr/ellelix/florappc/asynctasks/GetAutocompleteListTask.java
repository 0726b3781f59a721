/*
 * Loads every autocomplete name for one field on a background thread, then passes the finished
 * task to its listener, which reads category and taskresult from it. The constructor opens the
 * database on the calling thread and the query closes it, so each instance serves one execute
 * call.
 */
package hr.ellelix.florappc.asynctasks;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import hr.ellelix.florappc.database.DataBase;

import java.util.ArrayList;

public class GetAutocompleteListTask extends AsyncTask<String, Integer, ArrayList<String>>{
	public String category;
	public ArrayList<String> taskresult;

	private DataBase dbHelper;
	private AsyncTaskCompleteListener<GetAutocompleteListTask> callback;

	/**
	 * 
	 * @param c context
	 * @param cb listener notified when the task completes
	 */
	public GetAutocompleteListTask(Context c, AsyncTaskCompleteListener<GetAutocompleteListTask> cb) {
		dbHelper = new DataBase(c);
		dbHelper.openDatabase();
		callback = cb;
	}
	@Override
	protected ArrayList<String> doInBackground(String... category) {
		// Only the first argument is read; the field name is kept for the listener.
		this.category = category[0];
		taskresult = getAutocompleteItems(this.category);
		return taskresult;
	}
	@Override
	protected void onPostExecute(ArrayList<String> result) {
		callback.onTaskComplete(this);
	}

	private ArrayList<String> getAutocompleteItems(String field) {
		Cursor items = dbHelper.getSuggestions(field, "");
		ArrayList<String> listItems = new ArrayList<String>();
		while (items.moveToNext()) {
			String name = items.getString(0);
			listItems.add(name);
		}
		items.close();
		dbHelper.close();
		return listItems;
	}
}
