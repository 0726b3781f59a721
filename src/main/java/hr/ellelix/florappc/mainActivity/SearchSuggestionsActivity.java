/*
 * Lists suggestions for the "field" and "text" extras, read from DataBase.getSuggestions and
 * sorted. Tapping one finishes with RESULT_OK and puts the row's text in the "fullText" extra.
 * Exit and New query finish with 101 and 102, and those codes from child activities are passed on.
 */
package hr.ellelix.florappc.mainActivity;

import android.app.ListActivity;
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

import hr.ellelix.florappc.database.DataBase;
import hr.ellelix.mbotanicar.R;

import java.util.ArrayList;
import java.util.Collections;

public class SearchSuggestionsActivity extends ListActivity implements AdapterView.OnItemClickListener,
        View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.searchsuggestionsactivity_layout);

		ArrayList<String> listItems = new ArrayList<String>();
		// The adapter wraps the same list that is filled below, and the filling finishes inside
		// onCreate before the list is first drawn.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, listItems);

		ListView itemList = (ListView) findViewById(android.R.id.list);
		itemList.setOnItemClickListener(this);
		this.setListAdapter(adapter);

		DataBase dbHelper = new DataBase(this);
		dbHelper.openDatabase();

		// Both extras must be present, since get(...) on a missing key returns null and toString
		// would throw.
		Cursor items = dbHelper.getSuggestions(getIntent().getExtras().get("field").toString(),
		                                       getIntent().getExtras().get("text").toString());

		// A new cursor sits before the first row, so moveToNext reads every row; the names come
		// from column 0.
		while (items.moveToNext()) {
			String name = items.getString(0);
			listItems.add(name);
		}

		// Sorted after filling, so the adapter shows the names in natural String order.
		Collections.sort(listItems);
		items.close();
		dbHelper.close();

		findViewById(R.id.btn_Exit).setOnClickListener(this);
		findViewById(R.id.btn_Back).setOnClickListener(this);
		findViewById(R.id.btn_NewQuery).setOnClickListener(this);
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

	@Override
	public void onItemClick(AdapterView<?> adapterView, View v, int position, long id) {
		Intent data = new Intent();

		// The tapped row's text is handed back to the caller unchanged.
		data.putExtra("fullText", ((TextView) v).getText().toString());

		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onClick(View v) {
		// Exit sets 101, New query sets 102, and Back finishes without setting a result.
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
}
