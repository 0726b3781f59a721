/*
 * Downloads a database file from the URL given to the constructor, then turns it into the app's
 * local database. onPreExecute sets up a horizontal progress dialog and an outcome alert and marks
 * the result as not OK. doInBackground streams the file to a side file in the app's external files
 * directory, swaps it in as mFCD.db, adds a row and a table, builds indexes and prunes Klasa, and
 * leaves the alert message and currentCode set. onPostExecute swaps the progress dialog for that
 * alert, whose OK button passes currentCode to the activity.
 */
package hr.ellelix.mbotanicar.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

/**
 * Params are not read, because the URL comes from the constructor. Progress is a percentage, and
 * the Boolean is true only when download, schema additions, indexing and cleanup all finish.
 */
public class DownloadAndStoreAsyncTask extends AsyncTask<String, Integer, Boolean> {

    /**
     * Kod rezultata koji se predaje aktivnosti
     */
    private int currentCode;

    /**
     * Url za preuzimanje baze
     */
    private String DBUrl = null;
    /**
     * Progress dialog - postotak preuzimanja
     */
    private ProgressDialog pg;
    /**
     * Dijalog s porukom o ishodu preuzimanja
     */
    private AlertDialog.Builder diag;
    /**
     * Kontekst aktivnosti
     */
    private Context con;

    /**
     * Kodovi rezultata preuzimanja
     */
    private final int OK_CODE = Activity.RESULT_OK;
    private final int NOT_OK_CODE = Activity.RESULT_CANCELED;
    /**
     * Shared with CreateIndexes and CleanUpGardenPlants, which both need it open before they are
     * called.
     */
    SQLiteDatabase db;

    /**
     * c must be a DBUpdateActivity, because the alert's OK button casts it to one.
     */
    public DownloadAndStoreAsyncTask(Context c, String Db) {
        this.con = c;
        DBUrl = Db;
    }

    /**
     * Pripremanje ostale potrebne varijable
     */
    @Override
    protected void onPreExecute() {
        // Starts as not OK, so any path that never reaches the success step reports a cancelled
        // result.
        currentCode = NOT_OK_CODE;
        // pg dialoga
        pg = new ProgressDialog(con);
        pg.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pg.setTitle("Osvježavanje baze podataka");
        pg.setMessage("Ovisno o brzini internetske veze, ovaj proces može potrajati nekoliko minuta.");


        diag = new AlertDialog.Builder(con);
        // The activity only gets the outcome code once the user acknowledges the alert.
        diag.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
                ((DBUpdateActivity) con).finish(currentCode);
            }
        });
        // Closing the dialog and pressing its button both call cancel(false). Nothing is
        // interrupted; the download loop sees isCancelled on its next read and returns false.
        pg.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                DownloadAndStoreAsyncTask.this.cancel(false);
            }
        });
        pg.setButton(AlertDialog.BUTTON_POSITIVE, "Zaustavi dohvat",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadAndStoreAsyncTask.this.cancel(false);
                    }
                });
        // Starts at 2 so the bar is not empty, and the loop only publishes values above 2.
        pg.show();
        //traka odmah bude na nekoliko postotaka
        pg.setProgress(2);

    }

    @Override
    protected Boolean doInBackground(String... params) {

        Boolean b = null;
        try {
            // as long as we're writable...
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                // get the File; the download goes beside the old db (if there is one), which it
                // replaces only once it is complete
                File fileDir = con.getExternalFilesDir(null);
                fileDir.mkdirs();
                File fileDatabase = new File(fileDir, "mFCD.db");
                // The download goes to a separate file so an existing mFCD.db stays intact until
                // the new copy is fully written.
                File fileDownload = new File(fileDir, "mFCD.db.download");
                URL url = new URL(DBUrl);
                Log.e("dbUpdate", DBUrl);
                URLConnection ucon = url.openConnection();
                // The reported content length is the denominator for the percentage below.
                int max = ucon.getContentLength();
                Log.e("velicina", String.valueOf(max));
                InputStream is = ucon.getInputStream();

                fileDownload.createNewFile();
                // get the output stream, and write the db file out
                FileOutputStream fos = new FileOutputStream(fileDownload);
                byte[] buffer = new byte[1024];
                int brojac = 0;
                int length;
                //send back progress up to 98%,
                //the rest is reserved for indexing and cleanup.
                while ((length = is.read(buffer)) > 0) {
                    //check for cancel
                    if (this.isCancelled()) {
                        fos.close();
                        is.close();
                        return false;
                    }
                    fos.write(buffer, 0, length);
                    brojac += length;
                    // Scaled to 98, not 100. For example, 512000 bytes of 1024000 gives 0.5 * 98 =
                    // 49.
                    int progTemp = (int) ((float) (brojac) / (float) max * 98);
                    // Only changed values in the range (2, 98] are published, which keeps UI
                    // updates sparse and leaves 98 to 100 for the post-download steps.
                    if ((progTemp != pg.getProgress()) && (progTemp <= 98) && (progTemp > 2)) {
                        this.publishProgress(progTemp);
                    }

                }
                // close streams
                fos.flush();
                fos.close();
                is.close();
                if (fileDatabase.exists()) {
                    // The old mFCD.db is removed only now that the new one is complete.
                    fileDatabase.delete();
                }
                // Delete then rename leaves the fresh download under the name the later
                // openDatabase calls use.
                fileDownload.renameTo(fileDatabase);
                //akcija ako je uspjesan update

                diag.setMessage("Prijenos uspješan");
                // Set to OK before the database changes. If any of them throw, the catch block
                // sets it back to not OK.
                currentCode = OK_CODE;


                //dopuna Ucestalost i stvaranje put tablice
                db = SQLiteDatabase.openDatabase(con.getExternalFilesDir(null) + "/mFCD.db", null, 0);

                // These run on the freshly replaced file, so every successful download gets this
                // row and the Put table again.
                db.execSQL("INSERT INTO Ucestalost (IdUcestalosti,NazUcestalosti) VALUES (0, 'nije određeno')");
                db.execSQL("CREATE TABLE Put (id INTEGER PRIMARY KEY AUTOINCREMENT, opazanjeId INTEGER, X DECIMAL, Y DECIMAL, vrijeme DATETIME)");
                db.close();
                // Reopened before indexing, and the progress jumps 98, 99, 100 as each remaining
                // step completes.
                db = SQLiteDatabase.openDatabase(con.getExternalFilesDir(null) + "/mFCD.db", null, 0);
                publishProgress(98);
                CreateIndexes();
                publishProgress(99);
                CleanUpGardenPlants();
                publishProgress(100);
                db.close();


                b = true;


            } else {
                // nedostupna sd kartica
                diag.setMessage("Sd kartica nedostupna");
                b = false;
            }
        } catch (Exception e) {
            // pogreska
            Log.e("dbUpdate", "Dohvat baze nije uspio", e);
            // An exception may come after the database was opened, so the handle is closed here.
            if (db != null && db.isOpen()) {
                db.close();
            }
            diag.setMessage("Internet nedostupan, pogrešna adresa servera ili se dogodila greška u pisanju baze na sd karticu");
            // A failure after the download, while the file is prepared, is not OK either.
            currentCode = NOT_OK_CODE;
            b = false;
        }

        return b;
    }

    /**
     * Walks up Klasa through IdNadKlase, starting from category-100 rows whose IdKlase appears in
     * Vrsta, then through categories 80, 70, 60 and 55. Each level's parent IDs go into the next
     * list. For example, if a listed category-100 row has parent 3, genusIds is [3], and later
     * every category-80 row other than 3 is deleted.
     */
    public void CleanUpGardenPlants() {
        //disable locking
        db.setLockingEnabled(false);
        long time = System.currentTimeMillis();

        ArrayList<Integer> subclassIds = new ArrayList<Integer>();
        ArrayList<Integer> superorderIds = new ArrayList<Integer>();
        ArrayList<Integer> orderIds = new ArrayList<Integer>();
        ArrayList<Integer> familyIds = new ArrayList<Integer>();
        ArrayList<Integer> genusIds = new ArrayList<Integer>();

        Cursor cTaxon = db.rawQuery("SELECT IdNadKlase FROM Klasa WHERE IdKategorije = 100 AND IdKlase IN (SELECT IdVrste FROM Vrsta)", null);

        //first, fill superorder, order, class,... arrays
        while (cTaxon.moveToNext()) {
            genusIds.add(cTaxon.getInt(0));
        }
        cTaxon.close();
        Log.w("debug", "deletetime1 : " + String.valueOf(System.currentTimeMillis() - time));

        // Each query's IN list is built from the IDs gathered at the previous level.
        Cursor cGenus = db.rawQuery("SELECT IdNadKlase FROM Klasa WHERE IdKategorije = 80 AND IdKlase IN " + convertToIn(genusIds), null);


        while (cGenus.moveToNext()) {
            familyIds.add(cGenus.getInt(0));
        }
        cGenus.close();
        Log.w("debug", "deletetime2 : " + String.valueOf(System.currentTimeMillis() - time));


        Cursor cFamily = db.rawQuery("SELECT IdNadKlase FROM Klasa WHERE IdKategorije = 70 AND IdKlase IN " + convertToIn(familyIds), null);

        while (cFamily.moveToNext()) {
            orderIds.add(cFamily.getInt(0));
        }
        cFamily.close();

        Log.w("debug", "deletetime3 : " + String.valueOf(System.currentTimeMillis() - time));

        Cursor cOrder = db.rawQuery("SELECT IdNadKlase FROM Klasa  WHERE IdKategorije = 60 AND IdKlase IN " + convertToIn(orderIds), null);

        while (cOrder.moveToNext()) {
            superorderIds.add(cOrder.getInt(0));
        }
        cOrder.close();

        Log.w("debug", "deletetime4 : " + String.valueOf(System.currentTimeMillis() - time));


        Cursor cSuperOrder = db.rawQuery("SELECT IdNadKlase FROM Klasa  WHERE IdKategorije = 55 AND IdKlase IN " + convertToIn(superorderIds), null);

        while (cSuperOrder.moveToNext()) {
            subclassIds.add(cSuperOrder.getInt(0));
        }
        cSuperOrder.close();


        // All lists are gathered before any delete, so the walk sees the unpruned table. Each
        // delete keeps only the rows of one category that were reached from below.
        db.execSQL("DELETE FROM Klasa WHERE IdKategorije = 100 AND IdKlase NOT IN (SELECT IdVrste FROM Vrsta)");
        db.execSQL("DELETE FROM Klasa WHERE IdKategorije = 80 AND IdKlase NOT IN " + convertToIn(genusIds));
        db.execSQL("DELETE FROM Klasa WHERE IdKategorije = 70 AND IdKlase NOT IN " + convertToIn(familyIds));
        db.execSQL("DELETE FROM Klasa  WHERE IdKategorije = 60 AND IdKlase NOT IN " + convertToIn(orderIds));
        db.execSQL("DELETE FROM Klasa WHERE IdKategorije = 55 AND IdKlase NOT IN " + convertToIn(superorderIds));
        db.execSQL("DELETE FROM Klasa WHERE IdKategorije = 50 AND IdKlase NOT IN " + convertToIn(subclassIds));

        Log.w("debug", "deletetimefinal : " + String.valueOf(System.currentTimeMillis() - time));
    }

    /**
     * Plain CREATE INDEX statements. If an index of the same name already exists, the exception
     * goes up to doInBackground, which reports the download as failed.
     */
    public void CreateIndexes() {
        db.execSQL("CREATE INDEX klasa_x ON Klasa(IdKlase);");
        db.execSQL("CREATE INDEX vrsta_x ON Vrsta(IdVrste);");
        //INDEXING ON SEARCHABLE COLUMNS
        db.execSQL("CREATE INDEX klasa_x1 ON Klasa(NazKlase);");
        db.execSQL("CREATE INDEX sinonimklase_x ON SinonimKlase(IdKlase);");
        db.execSQL("CREATE INDEX sinonim_x ON Sinonim(IdSinonima);");
        db.execSQL("CREATE INDEX narodnoimeklase_x ON NarodnoImeKlase(IdKlase);");
        db.execSQL("CREATE INDEX narodnoime_x ON NarodnoIme(IdNarodnogImena);");
        db.execSQL("CREATE INDEX slikavrste_x ON SlikaVrste(IdKlase);");
    }

    /**
     * Builds an SQL list from the IDs: [4, 9] gives "(4,9)". The trailing comma is cut only when
     * the list is non-empty, so an empty list gives "()".
     */
    private String convertToIn(ArrayList<Integer> input) {

        String s = "(";
        for (int i = 0; i < input.size(); i++) {
            s += String.valueOf(input.get(i)) + ",";
        }
        if (input.size() > 0) {
            s = s.substring(0, s.length() - 1);
        }
        s += ")";
        return s;
    }

    /**
     * Runs on the UI thread. result is not read here, because the alert message was already set in
     * doInBackground.
     */
    protected void onPostExecute(Boolean result) {
        // izbrisemo progress dijalog
        pg.dismiss();
        // pozivamo prethodno definiran dijalog
        AlertDialog alert = diag.create();
        alert.show();
    }

    protected void onProgressUpdate(Integer... progress) {
        pg.setProgress(progress[0]);
    }
}
