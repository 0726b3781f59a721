/*
 * Lets the user edit one stored NalazisteOp record, chosen by the "id" intent extra, through the
 * shared svojta layout. onResume opens the database, fills the frequency spinner and the name
 * autocomplete, and loads the record into the fields. ZavrsiSpremiClick resolves the typed name to
 * a Klasa id and, after a confirmation dialog, writes every field back in one transaction. onPause
 * and onDestroy close the cursors and the database, so each resume reopens it and reloads the
 * fields from the stored row.
 */
package hr.ellelix.mbotanicar.pregled;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import hr.ellelix.mbotanicar.R;
import hr.ellelix.mbotanicar.autofillAdapters.autofillSvojta;

public class urediSvojtuActivity extends Activity {

    Spinner frequencySpinner;
    autofillSvojta svojtaAdapter;
    private SQLiteDatabase db;
    /**
     * IdUcestalosti to save. It is set from the loaded record in onResume and replaced by the
     * spinner listener whenever an item is selected.
     */
    private int brojbb;
    Cursor cursorBB;
    AutoCompleteTextView autocompleteNazivKlase;
    AutoCompleteTextView ImeSvojte;
    AutoCompleteTextView OpisNalazista;
    AutoCompleteTextView OpisStanista;
    EditText eastTextBox;
    EditText northTextBox;
    /**
     * Primary key of the NalazisteOp row being edited. It is bound into both the load query and
     * the UPDATE.
     */
    private String IDSv;
    /**
     * Klasa id resolved from the typed name in ZavrsiSpremiClick, then read by the dialog's
     * confirm handler.
     */
    String IDKlase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.svojta);

        Bundle extras = getIntent().getExtras();
        // The record id and every view are bound only when the intent carries extras, yet onResume
        // uses all of them.
        if (extras != null) {
            IDSv = extras.getString("id");

            ImeSvojte = (AutoCompleteTextView) findViewById(R.id.autoCompleteImeSvojte);
            OpisStanista = (AutoCompleteTextView) findViewById(R.id.stanisteauto);
            OpisNalazista = (AutoCompleteTextView) findViewById(R.id.nalazisteauto);
            northTextBox = (EditText) findViewById(R.id.north_textbox);
            eastTextBox = (EditText) findViewById(R.id.east_textbox);
            // Looks up the same view id as ImeSvojte, so both fields refer to one view;
            // closeCursors reaches the autofill adapter through this reference.
            autocompleteNazivKlase = (AutoCompleteTextView) findViewById(R.id.autoCompleteImeSvojte);
            frequencySpinner = (Spinner) findViewById(R.id.spinnerbb);

            // Hides the coordinate-refresh, save-and-continue and the svojtaufcd controls, leaving
            // a single confirm button for editing.
            findViewById(R.id.osvjezikoordinatu).setVisibility(View.GONE);

            findViewById(R.id.nastavispremi).setVisibility(View.GONE);

            findViewById(R.id.svojtaufcd).setVisibility(View.GONE);

            ((Button) findViewById(R.id.zavrsispremi)).setText("Potvrdi");
        }

    }

    @Override
    public void onResume() {
        super.onResume();

        // onPause closes the database, so it must be reopened here before any query.
        if (db == null || !db.isOpen())
        {
            db = SQLiteDatabase.openDatabase(getExternalFilesDir(null) + "/mFCD.db", null, SQLiteDatabase.OPEN_READWRITE);
        }

        // Aliases the key as _id because SimpleCursorAdapter needs a column with that name.
        cursorBB = db.rawQuery("SELECT IdUcestalosti AS _id , NazUcestalosti FROM Ucestalost", null);
        String[] from = new String[]{"_id", "NazUcestalosti"};
        SimpleCursorAdapter bbadapter = new SimpleCursorAdapter(this,
                R.layout.spinner_item,
                cursorBB,
                from,
                new int[]{R.id.custom_spinner_textView1, R.id.custom_spinner_textView2});
        bbadapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        frequencySpinner.setAdapter(bbadapter);

        frequencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                       @Override
                                                       public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                                           Cursor c = (Cursor) parent.getItemAtPosition(pos);
                                                           // Reads the key of the chosen row rather than its
                                                           // position.
                                                           brojbb = c.getInt(c.getColumnIndexOrThrow("_id"));
                                                       }

                                                       @Override
                                                       public void onNothingSelected(AdapterView<?> parent) {
                                                       }
                                                   }
        );


        svojtaAdapter = new autofillSvojta(this, null, db);
        ImeSvojte.setAdapter(svojtaAdapter);
        // Suggestions start after two typed characters.
        ImeSvojte.setThreshold(2);

        // Joins to Klasa so the stored class id can be shown as its name. The record must exist,
        // because moveToFirst's result is not checked before reading columns.
        Cursor c = db.rawQuery("SELECT * FROM NalazisteOp JOIN Klasa ON NalazisteOP.IDKlase=Klasa.IdKlase WHERE IdNalazistaOp=?", new String[]{IDSv});
        c.moveToFirst();
        ImeSvojte.setText(c.getString(c.getColumnIndex("NazKlase")));
        northTextBox.setText(String.valueOf(c.getInt(c.getColumnIndex("Y"))));
        eastTextBox.setText(String.valueOf(c.getInt(c.getColumnIndex("X"))));
        OpisNalazista.setText(c.getString(c.getColumnIndex("OpisNalazista")));
        OpisStanista.setText(c.getString(c.getColumnIndex("OpisStanista")));
        // Spinner positions follow the Ucestalost query order, which holds the row 0 that the
        // download adds, so position p holds IdUcestalosti p, as in SvojtaActivity.
        frequencySpinner.setSelection(c.getInt(c.getColumnIndex("IdUcestalosti")));
        // Set directly as well, so brojbb holds the stored value even before the spinner listener
        // fires.
        brojbb = c.getInt(c.getColumnIndex("IdUcestalosti"));

        if (c != null && !c.isClosed()) {
            c.close();
        }
    }

    /**
     * Click handler for the confirm button. It saves only if the typed name matches a row in
     * Klasa.
     */
    public void ZavrsiSpremiClick(View view) {

        String NazKlase = ImeSvojte.getText().toString();
        String queryKlasa = "SELECT IdKlase FROM Klasa";
        if (NazKlase != null) {
            // Trimming lets a name with stray spaces still match. LIKE without wildcards compares
            // the whole name and, in SQLite, ignores ASCII case, so "rosa" matches "Rosa".
            NazKlase = NazKlase.trim();
            queryKlasa = queryKlasa + " WHERE NazKlase LIKE ?";
        }

        String[] paramsKlasa = new String[]{NazKlase};
        Cursor cursorKlasa = db.rawQuery(queryKlasa, paramsKlasa);
        if (!cursorKlasa.moveToFirst()) {
            Toast.makeText(this, "Klasa ne postoji u bazi.", Toast.LENGTH_LONG).show();
        } else {
            // When several names match, the first row returned is used.
            IDKlase = cursorKlasa.getString(cursorKlasa.getColumnIndex("IdKlase"));

            AlertDialog.Builder diag = new AlertDialog.Builder(this);
            diag.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                    // The UPDATE runs between begin and end. Without setTransactionSuccessful
                    // being reached, endTransaction rolls the change back.
                    db.beginTransaction();
                    try {
                        // values are bound as parameters so user text cannot break the statement
                        String insertQuery = "UPDATE NalazisteOp SET OpisStanista=?, IdKlase=?, OpisNalazista=?, X=?, Y=?, IdUcestalosti=?, Uredjen=1 WHERE IdNalazistaOp=?";
                        db.execSQL(insertQuery, new Object[]{OpisStanista.getText().toString(), IDKlase,
                                OpisNalazista.getText().toString(), eastTextBox.getText().toString(),
                                northTextBox.getText().toString(), brojbb, IDSv});

                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    dialog.cancel();
                    // Closes the screen only after a confirmed save; cancelling keeps the user on
                    // the form.
                    finish();
                }
            });
            diag.setNegativeButton("Odustani", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            diag.setMessage("Želite li promjeniti detalje svojte? Ova akcija će prebrisati prethodne podatke.");
            diag.show();
        }

        // The cursor is closed here even while the dialog is open, since IDKlase has already been
        // copied out of it.
        if (cursorKlasa != null && !cursorKlasa.isClosed()) {
            cursorKlasa.close();
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        closeCursors();

        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        closeCursors();

        if (db != null && db.isOpen()) {
            db.close();
        }
    }

    /**
     * Closes the spinner cursor and asks the name autocomplete's adapter to close its own cursor.
     * Both are recreated in the next onResume.
     */
    private void closeCursors() {
        if (cursorBB != null && !cursorBB.isClosed()) {
            cursorBB.close();
        }
        ((autofillSvojta) autocompleteNazivKlase.getAdapter()).CloseCursor();
    }
}
