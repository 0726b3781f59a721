/*
 * Copies the body at a URL into a local file on a background thread. It then hands the file path,
 * or null after any exception, to a listener on the UI thread. The listener is the task's only
 * state, and onPostExecute passes it exactly what doInBackground returned.
 */
package hr.ellelix.mbotanicar.database;

import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Downloads params[0] into the file params[1], then hands the listener the file path, or null if
 * the download failed.
 */
public class DownloadPictureTypesTask extends AsyncTask<String, Void, String> {

	private AsyncTaskCompleteListener<String> callback;

	public DownloadPictureTypesTask(AsyncTaskCompleteListener<String> cb) {
		callback = cb;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			URL url = new URL(params[0]);
			URLConnection ucon = url.openConnection();
			InputStream is = ucon.getInputStream();
			FileOutputStream fos = new FileOutputStream(params[1]);
			byte[] buffer = new byte[1024];
			int length;
			// read blocks until at least one byte arrives or returns -1 at the end of the stream,
			// so with a 1024-byte buffer the loop ends only at the end of the stream.
			while ((length = is.read(buffer)) > 0) {
				fos.write(buffer, 0, length);
			}
			fos.flush();
			fos.close();
			is.close();
			return params[1];
		} catch (Exception e) {
			Log.e("pictureTypes", "Download failed: " + e.getMessage());
			return null;
		}
	}

	@Override
	protected void onPostExecute(String result) {
		callback.onTaskComplete(result);
	}
}
