/*
 * Shows the details of one taxon, picked by the "latName" extra. onCreate reads the name and
 * hierarchy row and takes the row's id from column 0. It then calls seven set methods in turn, and
 * each one opens the shared database helper, queries one aspect by that id, fills a header and a
 * text view, and closes its cursor and the database. setPictures decodes image blobs into a
 * gallery; a gallery tap overlays the chosen bitmap on the main frame, where a double tap toggles
 * its size and a single tap removes it. Exit and New query finish with 101 and 102, and those
 * codes from child activities are passed on up.
 */
package hr.ellelix.florappc.mainActivity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import hr.ellelix.florappc.adapters.ImageAdapter;
import hr.ellelix.florappc.asynctasks.GetPicturesTask;
import hr.ellelix.florappc.database.DataBase;
import hr.ellelix.mbotanicar.R;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

public class ResultDetailsActivity extends Activity implements View.OnClickListener,
        GestureDetector.OnDoubleTapListener {

	/**
	 * Single overlay view reused for every picture; it is created only when the id has at least
	 * one picture row, and both tap handlers resize or remove it.
	 */
	private ImageView imgView;
	private Context mContext;
	/**
	 * Decoded bitmaps in cursor order, skipping null blobs; a gallery position indexes straight
	 * into this list.
	 */
	private ArrayList<Bitmap> pictureList;
	private ImageAdapter galAdapter;

	/**
	 * Forwards touches on the overlay to gestureDetector, which reports double and single taps
	 * back to this activity.
	 */
	View.OnTouchListener gestureListener;
	private GestureDetector gestureDetector;

	/**
	 * Set on the first gallery click and used afterwards by onSingleTapConfirmed to take the
	 * overlay down.
	 */
	private FrameLayout mainFrame;
	
	private GetPicturesTask mATask;

	private ProgressDialog mDialog;
	
	/**
	 * Created once in onCreate; every set method opens and closes it itself, so none can run
	 * before onCreate has assigned it.
	 */
	private DataBase dbHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.resultdetailsactivity_layout);

		mContext = this;
		
		dbHelper = new DataBase(this);
		dbHelper.openDatabase();
		// Cursor for the row matching the Latin name; its columns are read by name, plus the id in
		// column 0.
		Cursor details = dbHelper.getSingleResult(getIntent().getStringExtra("latName"));
		
		// Stays 0 when no row matches, and the set methods then run their queries with id 0.
		int vrstaId = 0;

		gestureDetector = new GestureDetector(new MyGestureDetector());

		gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		};

		// Routes double-tap callbacks to this activity, so onSingleTapConfirmed and onDoubleTap
		// below handle taps on the overlay.
		gestureDetector.setOnDoubleTapListener(this);
		
		findViewById(R.id.btn_Exit).setOnClickListener(this);
		findViewById(R.id.btn_Back).setOnClickListener(this);
		findViewById(R.id.btn_NewQuery).setOnClickListener(this);

		// The hierarchy line joins the "Red" and "Porodica" columns with " ,".
		if (details.moveToFirst()) {
			((TextView) findViewById(R.id.txtHierarchy)).setText(details.getString(details.getColumnIndex("Red"))
                    + " ," + details.getString(details.getColumnIndex("Porodica")));
            ((TextView) findViewById(R.id.txtTaxonName)).setText(details.getString(details.getColumnIndex("Vrsta")));
			vrstaId = details.getInt(0);
		}
		// Closed here because each set method below opens the database on its own.
		details.close();
		dbHelper.close();

		setPublished(vrstaId);
		setLocalNames(vrstaId);
		setSynonyms(vrstaId);
		setPictures(vrstaId);
		setStatus(vrstaId);
		setHabitats(vrstaId);
		setUses(vrstaId);
		
		// The optional "id" extra is a string parsed with Integer.valueOf, which throws
		// NumberFormatException if it is not numeric; a value of 1 leaves only the Back button
		// visible.
		int callerID = 0;
		if (getIntent().getExtras().containsKey("id")) {
			callerID = Integer.valueOf(getIntent().getStringExtra("id"));
		}

		if (callerID == 1) {
			findViewById(R.id.btn_Exit).setVisibility(View.INVISIBLE);
			findViewById(R.id.btn_NewQuery).setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	/**
	 * Passes result 101 or 102 from a child on to the caller and finishes, so one such tap unwinds
	 * every activity that does the same; other codes are ignored.
	 */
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
	
	/**
	 * Returns true only for an item titled with the Settings string, which is consumed with no
	 * action taken.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getTitle().equals(this.getResources().getString(R.string.Settings))) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Uses only the first row, column 0, trimmed; with no rows both views keep their layout text.
	 */
	public void setPublished(int Id) {
		dbHelper.openDatabase();
		Cursor published = dbHelper.getPublished(Id);
		
		if (published.moveToFirst()) {
			TextView tv = ((TextView) findViewById(R.id.txtPublished));
			TextView tvh = ((TextView) findViewById(R.id.txtPublishedHeader));
			tvh.setText(this.getResources().getString(R.string.Published_Short) + ": ");
			tv.setText(published.getString(0).trim());
		}
		
		published.close();
		dbHelper.close();
	}

	public void setPictures(int Id) {
		Log.e("slike", "pocetak");
		dbHelper.openDatabase();
		Cursor pictures = dbHelper.getPictures(Id);
		
		if (pictures.moveToFirst()) {
			// moveToFirst only proves the cursor is not empty; stepping back before the first row
			// lets the while loop's moveToNext start at row one.
			pictures.moveToPrevious();
			Log.e("slike", "ulazak u if");
			imgView = new ImageView(this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.WRAP_CONTENT,
					FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
			imgView.setLayoutParams(params);
			
			pictureList = new ArrayList<Bitmap>();
			Bitmap mBitmap;

			while (pictures.moveToNext()) {
				Log.e("slike", "while");
				// Rows with a null blob in column 1 are skipped, so list positions can differ from
				// cursor rows.
				if (pictures.getBlob(1) != null) {
					ByteArrayInputStream inputStream = new ByteArrayInputStream(pictures.getBlob(1));
					mBitmap = BitmapFactory.decodeStream(inputStream);
					pictureList.add(mBitmap);
				}
			}
			Log.e("slike", "gotov while");
			Gallery gallery = (Gallery) findViewById(R.id.gallery);
			galAdapter = new ImageAdapter(this, pictureList);
			gallery.setAdapter(galAdapter);
			
			gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					mainFrame = (FrameLayout) findViewById(R.id.MainFrame);          

		            // Removing first keeps the one shared view from being added to the frame
		            // twice; removing a view that is not in the frame does nothing.
		            mainFrame.removeView(imgView);
		            imgView.setImageBitmap(pictureList.get(position));
		            mainFrame.addView(imgView);
		            // The touch listener is what lets taps on the overlay reach gestureDetector.
		            imgView.setOnTouchListener(gestureListener);
				}
			});
		}
		
		pictures.close();
		dbHelper.close();
	}

	/**
	 * Each row in column 0 is trimmed and added as " name,", and then the last character is cut;
	 * e.g. rows "A" and "B" on an empty view give " A, B".
	 */
	public void setLocalNames(int Id) {
		dbHelper.openDatabase();
		Cursor localNames = dbHelper.getLocalNames(Id);

		TextView tv = ((TextView) findViewById(R.id.txtCommonNames));
		TextView tvh = ((TextView) findViewById(R.id.txtCommonNamesHeader));

		if (localNames.moveToFirst()) {
			localNames.moveToPrevious();
			tvh.setText(this.getResources().getString(R.string.CommonName_Short) + ":");
			
			while (localNames.moveToNext()) {
				tv.setText(tv.getText() + " " + localNames.getString(0).trim() + ",");
			}
			
			tv.setText(tv.getText().subSequence(0, tv.getText().length() - 1));
		}
		
		localNames.close();
		dbHelper.close();
	}

	/**
	 * Builds the synonym list from column 0 the same way as setLocalNames.
	 */
	public void setSynonyms(int Id) {
		dbHelper.openDatabase();
		Cursor synonyms = dbHelper.getSynonyms(Id);

		TextView tv = ((TextView) findViewById(R.id.txtSynonyms));
		TextView tvh = ((TextView) findViewById(R.id.txtSynonymsHeader));

		if (synonyms.moveToFirst()) {
			synonyms.moveToPrevious();
			tvh.setText(this.getResources().getString(R.string.Synonym_Short) + ":");
			
			while (synonyms.moveToNext()) {
				tv.setText(tv.getText() + " " + synonyms.getString(0).trim() + ",");
			}
			
			tv.setText(tv.getText().subSequence(0, tv.getText().length() - 1));
		}
		
		synonyms.close();
		dbHelper.close();
	}

	/**
	 * Only the first row is read: column 0 adds " E," when it is 1, column 1 adds " I," when it is
	 * 1, and non-empty strings in columns 2 and 3 are added as they are.
	 */
	public void setStatus(int Id) {
		dbHelper.openDatabase();
		Cursor status = dbHelper.getStatus(Id);

		if (status.moveToFirst()) {
			TextView tv = ((TextView) findViewById(R.id.txtStatus));
			TextView tvh = ((TextView) findViewById(R.id.txtStatusHeader));
			
			tvh.setText(this.getResources().getString(R.string.Status) + ":");
			
			int Endemic = status.getInt(0);
			int Invasive = status.getInt(1);
			String Endangered = status.getString(2);
			String Protection = status.getString(3);
			
			
			if (Endemic == 1) {
				tv.setText(tv.getText() + " E,"); 
			}
			if (Invasive == 1) {
				tv.setText(tv.getText() + " I,"); 
			}
			if (Endangered != null && Endangered.length() > 0) {
				tv.setText(tv.getText() + " " + Endangered + ",");
			}
			if (Protection != null && Protection.length() > 0) {
				tv.setText(tv.getText() + " " + Protection + ",");
			}
			// If anything was added, the trailing comma is cut, e.g. " E, X," becomes " E, X"; the
			// else branch clears the header.
			if (!tv.getText().equals("")) {
				tv.setText(tv.getText().subSequence(0, tv.getText().length() - 1));
			}
			else {
				tvh.setText("");
			}
		}

		status.close();
		dbHelper.close();
	}
	
	/**
	 * Same list building as setLocalNames, but the values are not trimmed.
	 */
	public void setHabitats(int Id) {
		dbHelper.openDatabase();
		Cursor habitats = dbHelper.getHabitats(Id);

		TextView tv = ((TextView) findViewById(R.id.txtHabitats));
		TextView tvh = ((TextView) findViewById(R.id.txtHabitatsHeader));

		if (habitats.moveToFirst()) {
			habitats.moveToPrevious();
			tvh.setText(this.getResources().getString(R.string.Habitats) + ":");
			
			while (habitats.moveToNext()) {
				tv.setText(tv.getText() + " " + habitats.getString(0) + ",");
			}
			
			tv.setText(tv.getText().subSequence(0, tv.getText().length() - 1));
		}
		
		habitats.close();
		dbHelper.close();
	}

	public void setUses(int Id) {
		dbHelper.openDatabase();
		Cursor uses = dbHelper.getUses(Id);

		TextView tv = ((TextView) findViewById(R.id.txtUses));
		TextView tvh = ((TextView) findViewById(R.id.txtUsesHeader));

		if (uses.moveToFirst()) {
			uses.moveToPrevious();
			tvh.setText(this.getResources().getString(R.string.Uses) + ":");
			
			// Uses are grouped by currentId / 100, and lastId is the id that opened the current
			// group. An id with % 100 == 0 is written whole. Any
			// other id that opens a group writes its text before "-" (less one char), then "(" and
			// the part after "-". Later ids in the same group add only the part after "-". E.g.
			// 1201 "Food - fruit" then 1202 "Food - leaf" gives "Food( fruit, leaf,", which ends
			// as "Food( fruit, leaf)".
			int lastId = 0;
			while (uses.moveToNext()) {
				// Column 0 holds the use id and column 1 its text.
				int currentId = uses.getInt(0);
				String currentString = uses.getString(1);
				// On the first row lastId is still 0, so an id from 1 to 99 counts as the same
				// group and adds only the text after "-".
				if (currentId / 100 == lastId / 100) {
					tv.setText(tv.getText()
							+ currentString.substring(currentString.indexOf("-") + 1) + ",");
						
				}
				else {
					// When a new group starts after earlier text, the last comma becomes ", ", or
					// "), " when the previous group opened "(".
					if (!tv.getText().equals("")) {
						tv.setText(tv.getText().subSequence(0, tv.getText().length() - 1) + (lastId % 100 != 0 ? ")" : "") + ", ");
					}
					lastId = currentId;
					if (currentId % 100 == 0) {
						tv.setText(tv.getText() + currentString + ",");
					}
					else {
						tv.setText(tv.getText()
								+ currentString.substring(0, currentString.indexOf("-") - 1) + "("
								+ currentString.substring(currentString.indexOf("-") + 1) + ",");
					}
				}
			}
			
			// Cuts the trailing comma left by the last row.
			tv.setText(tv.getText().subSequence(0, tv.getText().length() - 1));
			
			// A last group opened by a sub-use (e.g. 1201) is closed with ")".
			if (lastId % 100 != 0) {
				tv.setText(tv.getText() + ")");
			}
			tv.setText(tv.getText() + "\n");
		}
		
		uses.close();
		dbHelper.close();
	}

	/**
	 * Exit sets 101, New query sets 102, and Back finishes without setting a result.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_Exit:
			setResult(101);
			finish();
		case R.id.btn_Back:
			finish();
			break;
		case R.id.btn_NewQuery:
			setResult(102);
			finish();
			break;
		}
	}

	/**
	 * Resets the overlay to wrap content, so the next picture starts at its natural size, then
	 * takes it off the frame; this is reached only through the overlay's touch listener, which is
	 * attached after mainFrame is assigned.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent me) {

		ViewGroup.LayoutParams pm = imgView.getLayoutParams();
		pm.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		pm.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		imgView.setLayoutParams(pm);

		mainFrame.removeView(imgView);

		return true;
	}

	@Override
	public boolean onDoubleTap(MotionEvent me) {

		ViewGroup.LayoutParams pm = imgView.getLayoutParams();
		// The size is chosen from the height alone: match parent goes to wrap content, and any
		// other value goes to match parent in both dimensions.
		if (pm.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			pm.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			pm.width = ViewGroup.LayoutParams.WRAP_CONTENT;
		} else {
			pm.height = ViewGroup.LayoutParams.MATCH_PARENT;
			pm.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		imgView.setLayoutParams(pm);

		return true;
	}

	/**
	 * Returning true consumes every event inside a double tap.
	 */
	@Override
	public boolean onDoubleTapEvent(MotionEvent me) {
		return true;
	}
}
