/*
 * Runs a search built from intent extras: taxonomy levels, name fields and boolean filters. The
 * cursor from DataBase.searchFCD is handed to GetResultsTask while a cancelable progress dialog
 * shows. When the task finishes, onTaskComplete closes the database, sorts the strings, lists
 * them, fills the count and query labels, and wires the buttons. Tapping a row opens
 * ResultDetailsActivity with the Latin name, and 101/102 results from it are passed on up.
 */
package hr.ellelix.florappc.mainActivity;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import hr.ellelix.florappc.asynctasks.AsyncTaskCompleteListener;
import hr.ellelix.florappc.asynctasks.GetResultsTask;
import hr.ellelix.florappc.database.DataBase;
import hr.ellelix.mbotanicar.R;

import java.util.ArrayList;
import java.util.Collections;

public class ResultListActivity extends ListActivity implements AdapterView.OnItemClickListener, View.OnClickListener,
        AsyncTaskCompleteListener<ArrayList<String>> {

	private Context mContext;

	/**
	 * Non-null only while the search task runs; it is cleared on completion or cancel, and the
	 * cancel listener relies on that to see whether a task is still pending.
	 */
	private GetResultsTask mATask;

	private ProgressDialog mDialog;

	/**
	 * Stays open from GetSearchResults until onTaskComplete while the task works on the cursor.
	 */
	private DataBase dbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.resultlistactivity_layout);
		mContext = this;

		GetSearchResults();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (resultCode == 101) {
			this.setResult(101);
			finish();
		} else if (resultCode == 102) {
			this.setResult(102);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals(this.getResources().getString(R.string.Settings))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The Latin name is the row text before the first "["; e.g. "Abc def [Xy]" gives "Abc def "
	 * with its trailing space, and text without "[" is passed whole.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		Intent intent = new Intent(this, ResultDetailsActivity.class);

		String text = ((TextView) v).getText().toString();

		if (text.indexOf("[") > -1) {
			intent.putExtra("latName", text.substring(0, text.indexOf("[")));
		} else {
			intent.putExtra("latName", text);
		}
		// Request code 99; a 101 or 102 result from the details screen comes back through
		// onActivityResult.
		startActivityForResult(intent, 99);
	}

	public void GetSearchResults() {
		dbHelper = new DataBase(this);
		dbHelper.openDatabase();

		// Bundle.getString returns null for a missing key and getBoolean returns false, so absent
		// filters reach searchFCD as null or false.
		String podrazred = getIntent().getExtras().getString("subclass");
		String nadred = getIntent().getExtras().getString("superorder");
		String red = getIntent().getExtras().getString("order");
		String porodica = getIntent().getExtras().getString("family");
		String rod = getIntent().getExtras().getString("genus");

		String latinskoime = getIntent().getExtras().getString("taxonname");
		String narodnoime = getIntent().getExtras().getString("commonname");
		String sinonim = getIntent().getExtras().getString("synonym");

		Boolean imaSliku = getIntent().getExtras().getBoolean("hasPicture");
		Boolean isEndemic = getIntent().getExtras().getBoolean("isEndemic");
		Boolean isCritical = getIntent().getExtras().getBoolean("isCritical");
		Boolean isEndangered = getIntent().getExtras().getBoolean("isEndangered");
		Boolean isVunerable = getIntent().getExtras().getBoolean("isVunerable");
		
		Boolean isProtected = getIntent().getExtras().getBoolean("isProtected");
		Boolean isInvasive = getIntent().getExtras().getBoolean("isInvasive");

		Cursor items = dbHelper.searchFCD(podrazred, nadred, red, porodica, rod, latinskoime, narodnoime, sinonim,
				imaSliku, isEndemic, isCritical, isEndangered, isVunerable, isProtected, isInvasive);

		mDialog = new ProgressDialog(this);

		this.mDialog.setMessage("Please wait...");
		this.mDialog.setCancelable(true);
		// Cancelling while a task is pending cancels it with interruption, drops the reference and
		// finishes this activity; after completion, cancelling just closes the dialog.
		this.mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (ResultListActivity.this.mATask != null) {
					ResultListActivity.this.mATask.cancel(true);
					ResultListActivity.this.mATask = null;
					((Activity) ResultListActivity.this.mContext).finish();
				}
			}
		});

		// Shown before execute so the dialog covers the whole run.
		this.mDialog.show();

		// The activity is passed as the completion listener whose onTaskComplete receives the
		// result list.
		this.mATask = new GetResultsTask(this);
		this.mATask.execute(items);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Exit:
			setResult(101);
			finish();
			break;
		case R.id.btn_NewQuery:
			setResult(102);
			finish();
			break;
		case R.id.btn_Back:
			finish();
			break;
		}
	}

	/**
	 * The buttons get their listeners only here, so they do nothing while the search runs.
	 */
	@Override
	public void onTaskComplete(ArrayList<String> results) {
		this.mATask = null;
		this.mDialog.dismiss();
		// The results are read, so the database opened in GetSearchResults is closed.
		dbHelper.close();
		// Natural String order, which is case-sensitive.
		Collections.sort(results);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, results);

		ListView itemList = (ListView) findViewById(android.R.id.list);
		itemList.setOnItemClickListener(this);
		this.setListAdapter(adapter);

		findViewById(R.id.btn_Exit).setOnClickListener(this);
		findViewById(R.id.btn_Back).setOnClickListener(this);
		findViewById(R.id.btn_NewQuery).setOnClickListener(this);

		TextView resultCounter = ((TextView) findViewById(R.id.lbl_results));
		// The count is added to the label's existing text, so the layout's caption stays in front.
		resultCounter.setText(resultCounter.getText() + " " + String.valueOf(results.size()));

		TextView queryType = ((TextView) findViewById(R.id.lbl_query));
		String queryField = getIntent().getExtras().getString("queryArguments");

		// An empty query string blanks the label; any other value is added after its caption.
		if (queryField.equals("")) {
			queryType.setText("");
		}
		else {
			queryType.setText(queryType.getText() + " " + queryField);
		}
		
	}
}
