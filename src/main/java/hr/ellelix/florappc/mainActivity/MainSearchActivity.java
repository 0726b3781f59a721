/*
 * Search form for the plant database with eight autocomplete text fields, seven status checkboxes
 * and clickable field labels. onCreate first checks that the database opens. If it does, it starts
 * one background task per field, and each task's onTaskComplete call fills that field's suggestion
 * list. A label click opens SearchSuggestionsActivity, and the chosen text comes back through
 * onActivityResult, matched by request code. The search button sends every field and checkbox to
 * ResultListActivity, along with a readable summary of the filled criteria. textMap links field
 * keys to view ids and is shared by onCreate, onTaskComplete and startSearch.
 */
package hr.ellelix.florappc.mainActivity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;

import hr.ellelix.florappc.adapters.AutoCompleteAdapter;
import hr.ellelix.florappc.asynctasks.AsyncTaskCompleteListener;
import hr.ellelix.florappc.asynctasks.GetAutocompleteListTask;
import hr.ellelix.florappc.database.DataBase;
import hr.ellelix.mbotanicar.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class MainSearchActivity extends Activity implements View.OnClickListener, AsyncTaskCompleteListener<GetAutocompleteListTask> {

    /**
     * Holds this activity itself, set in onCreate and passed as the context of each autocomplete
     * task.
     */
    public Context c;

    /**
     * Maps each field key to its AutoCompleteTextView id. The key is sent as the task category and
     * also used as the field name in the query summary. It is only created when the database
     * opens.
     */
    private HashMap<String, Integer> textMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mainsearchactivity_layout);
        this.c = this;

        // --------------------------------------
        // get autocomplete fields
        // --------------------------------------

        DataBase dbHelper = new DataBase(this);
        // The database is opened only to check that it is present and is closed at once. If the
        // check fails, only the alert is shown and no click listeners are attached, so nothing can
        // reach startSearch or onTaskComplete while textMap is still null.
        if (dbHelper.openDatabase()) {
            dbHelper.close();

            textMap = new HashMap<String, Integer>();

            textMap.put("Podrazred", R.id.txtSubclass);
            textMap.put("Nadred", R.id.txtSuperOrder);
            textMap.put("Red", R.id.txtOrder);
            textMap.put("Porodica", R.id.txtFamily);
            textMap.put("Rod", R.id.txtGenus);
            textMap.put("Vrsta", R.id.txtTaxonName);
            textMap.put("NarodnoIme", R.id.txtCommonName);
            textMap.put("Sinonim", R.id.txtSynonym);

            // Launches one task per key, eight in all. Launch order follows HashMap iteration and
            // is unspecified, and tasks may finish in any order because each one fills only its
            // own field.
            Set<String> keySet = textMap.keySet();
            Iterator<String> iter = keySet.iterator();

            while (iter.hasNext()) {
                String key = iter.next();
                // launch async worker thread
                launchTask(c, key);
            }

            // button listener
            findViewById(R.id.btn_SearchFCD).setOnClickListener(this);
            findViewById(R.id.btn_NewQuery).setOnClickListener(this);
            findViewById(R.id.btn_Exit).setOnClickListener(this);

            // label listener
            findViewById(R.id.lbl_Subclass).setOnClickListener(this);
            findViewById(R.id.lbl_Superorder).setOnClickListener(this);
            findViewById(R.id.lbl_Order).setOnClickListener(this);
            findViewById(R.id.lbl_Family).setOnClickListener(this);
            findViewById(R.id.lbl_Genus).setOnClickListener(this);
            findViewById(R.id.lbl_TaxonName).setOnClickListener(this);
            findViewById(R.id.lbl_CommonName).setOnClickListener(this);
            findViewById(R.id.lbl_Synonym).setOnClickListener(this);

        } else {
            // The dialog button's listener does nothing, so dismissing it leaves the form on
            // screen with no listeners attached.
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage("Baza nije učitana. Morate učitati bazu da bi mogli koristiti aplikaciju.");
            alertDialog.setButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            alertDialog.show();
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A selected item whose title equals the Settings string is consumed with no further
        // action; any other item returns false.
        if (item.getTitle().equals(getResources().getString(R.string.Settings))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Click listener for the buttons and the field labels of the search form.
     */
    @Override
    public void onClick(View v) {
        // Each label case passes the field's current text and field key to
        // SearchSuggestionsActivity. It uses a request code from 1 to 8, which onActivityResult
        // maps back to the same field, so the two switches must stay in step.
        switch (v.getId()) {
            case R.id.btn_Exit:
                finish();
                break;

            case R.id.btn_SearchFCD:
                startSearch();
                break;

            case R.id.btn_NewQuery:
                clearFields();
                break;

            // For example, Vrsta is sent with code 6, and case 6 in onActivityResult writes the
            // returned fullText into txtTaxonName.
            case R.id.lbl_TaxonName:
                Intent iTaxonName = new Intent(this, SearchSuggestionsActivity.class);
                iTaxonName.putExtra("text", ((AutoCompleteTextView) findViewById(R.id.txtTaxonName)).getText().toString());
                iTaxonName.putExtra("field", "Vrsta");
                startActivityForResult(iTaxonName, 6);
                break;

            case R.id.lbl_Genus:
                Intent iGenus = new Intent(this, SearchSuggestionsActivity.class);
                iGenus.putExtra("text", ((AutoCompleteTextView) findViewById(R.id.txtGenus)).getText().toString());
                iGenus.putExtra("field", "Rod");
                startActivityForResult(iGenus, 5);
                break;

            case R.id.lbl_Family:
                Intent iFamily = new Intent(this, SearchSuggestionsActivity.class);
                iFamily.putExtra("text", ((AutoCompleteTextView) findViewById(R.id.txtFamily)).getText().toString());
                iFamily.putExtra("field", "Porodica");
                startActivityForResult(iFamily, 4);
                break;

            case R.id.lbl_CommonName:
                Intent iCommonName = new Intent(this, SearchSuggestionsActivity.class);
                iCommonName.putExtra("text", ((AutoCompleteTextView) findViewById(R.id.txtCommonName)).getText().toString());
                iCommonName.putExtra("field", "NarodnoIme");
                startActivityForResult(iCommonName, 7);
                break;

            case R.id.lbl_Subclass:
                Intent iSubclass = new Intent(this, SearchSuggestionsActivity.class);
                iSubclass.putExtra("text", ((AutoCompleteTextView) findViewById(R.id.txtSubclass)).getText().toString());
                iSubclass.putExtra("field", "Podrazred");
                startActivityForResult(iSubclass, 1);
                break;

            case R.id.lbl_Superorder:
                Intent iSuperOrder = new Intent(this, SearchSuggestionsActivity.class);
                iSuperOrder.putExtra("text", ((AutoCompleteTextView) findViewById(R.id.txtSuperOrder)).getText().toString());
                iSuperOrder.putExtra("field", "Nadred");
                startActivityForResult(iSuperOrder, 2);
                break;

            case R.id.lbl_Order:
                Intent iOrder = new Intent(this, SearchSuggestionsActivity.class);
                iOrder.putExtra("text", ((AutoCompleteTextView) findViewById(R.id.txtOrder)).getText().toString());
                iOrder.putExtra("field", "Red");
                startActivityForResult(iOrder, 3);
                break;

            case R.id.lbl_Synonym:
                Intent iSynonym = new Intent(this, SearchSuggestionsActivity.class);
                iSynonym.putExtra("text", ((AutoCompleteTextView) findViewById(R.id.txtSynonym)).getText().toString());
                iSynonym.putExtra("field", "Sinonim");
                startActivityForResult(iSynonym, 8);
                break;
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On RESULT_OK the returned fullText extra replaces the text of the field chosen by
        // request code, and data is read without a null check. Result code 101 closes this screen
        // and 102 clears the form. Any other code, including a cancelled suggestion screen,
        // changes nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    ((AutoCompleteTextView) findViewById(R.id.txtSubclass)).setText(data.getStringExtra("fullText"));
                    break;

                case 2:
                    ((AutoCompleteTextView) findViewById(R.id.txtSuperOrder)).setText(data.getStringExtra("fullText"));
                    break;

                case 3:
                    ((AutoCompleteTextView) findViewById(R.id.txtOrder)).setText(data.getStringExtra("fullText"));
                    break;

                case 4:
                    ((AutoCompleteTextView) findViewById(R.id.txtFamily)).setText(data.getStringExtra("fullText"));
                    break;

                case 5:
                    ((AutoCompleteTextView) findViewById(R.id.txtGenus)).setText(data.getStringExtra("fullText"));
                    break;

                case 6:
                    ((AutoCompleteTextView) findViewById(R.id.txtTaxonName)).setText(data.getStringExtra("fullText"));
                    break;

                case 7:
                    ((AutoCompleteTextView) findViewById(R.id.txtCommonName)).setText(data.getStringExtra("fullText"));
                    break;

                case 8:
                    ((AutoCompleteTextView) findViewById(R.id.txtSynonym)).setText(data.getStringExtra("fullText"));
                    break;
            }
        } else if (resultCode == 101) {
            // app is running from results -> quit
            finish();
        } else if (resultCode == 102) {
            // app is running from results -> new query
            clearFields();
        }
    }

    /**
     * @param task the task instance
     */
    @Override
    public void onTaskComplete(GetAutocompleteListTask task) {
        // task.category selects the target view through textMap, so a category missing from the
        // map would fail at intValue(). The task's result list becomes the field's suggestions,
        // shown as simple_list_item_1 rows.
        ArrayList<String> items = task.taskresult;
        AutoCompleteTextView acText = (AutoCompleteTextView) findViewById(textMap.get(task.category).intValue());
        ArrayAdapter<String> textAdapter = new AutoCompleteAdapter(this, android.R.layout.simple_list_item_1, items);
        acText.setAdapter(textAdapter);
    }

    /**
     * starts async task for a specific field
     */
    public void launchTask(Context context, String category) {
        // A new task is created for every call, because an AsyncTask instance can be executed only
        // once. This activity is passed as the completion listener.
        GetAutocompleteListTask task = new GetAutocompleteListTask(context, this);
        task.execute(category);
    }

    /**
     * starts search
     */
    public void startSearch() {
        // Each field's text and each checkbox state is sent as its own extra. Request code 99 lets
        // the results screen report back, where onActivityResult handles codes 101 and 102.
        Intent iSearch = new Intent(this, ResultListActivity.class);

        iSearch.putExtra("subclass", ((AutoCompleteTextView) findViewById(R.id.txtSubclass)).getText().toString());
        iSearch.putExtra("superorder", ((AutoCompleteTextView) findViewById(R.id.txtSuperOrder)).getText().toString());
        iSearch.putExtra("order", ((AutoCompleteTextView) findViewById(R.id.txtOrder)).getText().toString());
        iSearch.putExtra("family", ((AutoCompleteTextView) findViewById(R.id.txtFamily)).getText().toString());
        iSearch.putExtra("genus", ((AutoCompleteTextView) findViewById(R.id.txtGenus)).getText().toString());
        iSearch.putExtra("taxonname", ((AutoCompleteTextView) findViewById(R.id.txtTaxonName)).getText().toString());
        iSearch.putExtra("commonname", ((AutoCompleteTextView) findViewById(R.id.txtCommonName)).getText().toString());
        iSearch.putExtra("synonym", ((AutoCompleteTextView) findViewById(R.id.txtSynonym)).getText().toString());

        iSearch.putExtra("isCritical", ((CheckBox) findViewById(R.id.cBox_cr)).isChecked());
        iSearch.putExtra("isEndangered", ((CheckBox) findViewById(R.id.cBox_en)).isChecked());
        iSearch.putExtra("isVunerable", ((CheckBox) findViewById(R.id.cBox_vu)).isChecked());
        iSearch.putExtra("isProtected", ((CheckBox) findViewById(R.id.cBox_z)).isChecked());
        iSearch.putExtra("isEndemic", ((CheckBox) findViewById(R.id.cBox_e)).isChecked());
        iSearch.putExtra("isInvasive", ((CheckBox) findViewById(R.id.cBox_i)).isChecked());
        iSearch.putExtra("hasPicture", ((CheckBox) findViewById(R.id.cBox_image)).isChecked());

        // Builds a readable summary of only the criteria that are set.
        String queryArguments = "";

        // --------------------------------------
        // get autocomplete fields
        // --------------------------------------

        Set<String> keySet = textMap.keySet();
        Iterator<String> iter = keySet.iterator();
        String txt;

        // Empty fields are skipped. Field order in the summary follows HashMap iteration, not the
        // order of the form.
        while (iter.hasNext()) {
            String field = iter.next();
            txt = ((AutoCompleteTextView) findViewById(textMap.get(field).intValue())).getText().toString();

            if (txt.length() > 0) {
                queryArguments += " " + field + " = " + txt + ",";
            }
        }

        // --------------------------------------
        // get checkboxes fields
        // --------------------------------------
        if (((CheckBox) findViewById(R.id.cBox_cr)).isChecked()) queryArguments += " CR,";
        // Like the CR line above it, each checked status box appends its short code. cBox_image is
        // sent only as hasPicture and never appears in the summary.
        if (((CheckBox) findViewById(R.id.cBox_en)).isChecked()) queryArguments += " EN,";
        if (((CheckBox) findViewById(R.id.cBox_vu)).isChecked()) queryArguments += " VU,";
        if (((CheckBox) findViewById(R.id.cBox_z)).isChecked()) queryArguments += " Z,";
        if (((CheckBox) findViewById(R.id.cBox_e)).isChecked()) queryArguments += " E,";
        if (((CheckBox) findViewById(R.id.cBox_i)).isChecked()) queryArguments += " I,";

        // remove "," and set the extra
        if (queryArguments.length() > 0)
            queryArguments = queryArguments.substring(0, queryArguments.length() - 1);
        // Only the final comma is trimmed. For example, Rod "Abies" with CR checked gives " Rod =
        // Abies, CR," and becomes " Rod = Abies, CR", keeping the leading space. With nothing set
        // the summary stays empty and nothing is trimmed.
        iSearch.putExtra("queryArguments", queryArguments);

        // --------------------------------------

        startActivityForResult(iSearch, 99);
    }

    /**
     * clears all search fields
     */
    public void clearFields() {
        ((AutoCompleteTextView) findViewById(R.id.txtSubclass)).setText("");
        ((AutoCompleteTextView) findViewById(R.id.txtSuperOrder)).setText("");
        ((AutoCompleteTextView) findViewById(R.id.txtOrder)).setText("");
        ((AutoCompleteTextView) findViewById(R.id.txtFamily)).setText("");
        ((AutoCompleteTextView) findViewById(R.id.txtGenus)).setText("");
        ((AutoCompleteTextView) findViewById(R.id.txtTaxonName)).setText("");
        ((AutoCompleteTextView) findViewById(R.id.txtCommonName)).setText("");
        ((AutoCompleteTextView) findViewById(R.id.txtSynonym)).setText("");

        ((CheckBox) findViewById(R.id.cBox_cr)).setChecked(false);
        ((CheckBox) findViewById(R.id.cBox_en)).setChecked(false);
        ((CheckBox) findViewById(R.id.cBox_vu)).setChecked(false);
        ((CheckBox) findViewById(R.id.cBox_z)).setChecked(false);
        ((CheckBox) findViewById(R.id.cBox_e)).setChecked(false);
        ((CheckBox) findViewById(R.id.cBox_i)).setChecked(false);
        ((CheckBox) findViewById(R.id.cBox_image)).setChecked(false);
    }
}
