/*
 * Sends one JSON text by HTTP POST and reports the outcome as a ServerResponse. Its three
 * parameters are the JSON body, the target URI and a log tag, in that order; SendDataActivity
 * blocks on get() for the result, one call per row.
 */
package hr.ellelix.mbotanicar.database;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class SendDataAsyncTask extends AsyncTask<String, Void, ServerResponse> {

	@Override
	protected ServerResponse doInBackground(String... params) {
		ServerResponse response;
		String jsonText = params[0];
		String opazanjeUri = params[1];
		String tag = params[2];
		try {
			// The body goes as UTF-8 with content type application/json.
			StringEntity se = new StringEntity(jsonText, HTTP.UTF_8);
			se.setContentEncoding(HTTP.UTF_8);
			se.setContentType("application/json");		
			HttpPost httpPost = new HttpPost(opazanjeUri);
			httpPost.setEntity(se);
			Log.i(tag, "Creating client " + opazanjeUri);
			HttpClient httpClient = new DefaultHttpClient();
			// Connecting gives up after 10000 ms, that is 10 seconds.
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
			Log.i(tag, "After Creating client");
			Log.i(tag, httpPost.getURI().toString());
			HttpResponse resp = httpClient.execute(httpPost);

			// Only status 200 counts as success, with the body as the message; any other status
			// returns false with the status line as the message.
			if (resp.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {					
				String txtResponse = EntityUtils.toString(resp.getEntity());
				Log.i(tag, "Response from FCD server: " + txtResponse);
				response = new ServerResponse(true, txtResponse);
			} else {
				Log.i(tag, "Error sending data: " + resp.getStatusLine());
				response = new ServerResponse(false, resp.getStatusLine().toString());
			}
		} catch (IOException e) {
			// Network failures and any other exception also return false, carrying the exception's
			// message.
			Log.e(tag, "IOException when sending data", e);
			response = new ServerResponse(false, e.getMessage());
		} catch (Exception e) {
			Log.e(tag, "Exception when sending data", e);
			response = new ServerResponse(false, e.getMessage());
		}
		
		return response;
	}

}
