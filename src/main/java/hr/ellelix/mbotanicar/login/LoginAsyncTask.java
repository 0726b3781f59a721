/*
 * Posts the username, password and device id as a JSON body to the given token URI on a background
 * thread, and returns the GetTokenResult string from the JSON reply. Params must come in the order
 * username, password, deviceid, URI, which is the order Login.getAuthToken passes them. The result
 * is the token on HTTP 200, a fixed marker string on I/O failure, and null in every other case.
 */
package hr.ellelix.mbotanicar.login;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginAsyncTask extends AsyncTask<String, Void, String> {

	private static final String TAG = "LoginUtil";
	
	private static final String JSON_TOKENRESULT = "GetTokenResult";
	
	@Override
	protected String doInBackground(String... params) {
        try { 
        	// Fewer than four params throw ArrayIndexOutOfBoundsException, which the generic catch
        	// below turns into null.
        	String username = params[0];
        	String password = params[1];
        	String deviceid = params[2];
        	String tokenUri = params[3];
        	
        	Log.i(TAG, "Username:"+username);
        	Log.i(TAG, "deviceid:"+deviceid);
            JSONObject j = new JSONObject();
    		j.put("username", username);
    		j.put("password", password);
            j.put("deviceid", deviceid);	    		    		
    		
    		StringEntity se = new StringEntity(j.toString());
    		se.setContentEncoding("UTF-8");    
			se.setContentType("application/json");
    		
    		HttpPost post = new HttpPost(tokenUri);
    		post.setEntity(se);
    		
            Log.i(TAG, "Creating client "+tokenUri);
    		HttpClient httpClient = new DefaultHttpClient();
    		Log.i(TAG, "After Creating client");
    		HttpResponse resp = httpClient.execute(post);
    		    		
    		// Any status other than 200 yields null, the same result as a parse failure of a 200
    		// reply.
    		if(resp.getStatusLine().getStatusCode() == 200)
    		{   		   			
    			String txtResponse = EntityUtils.toString(resp.getEntity());
    			Log.i(TAG, "Response received");
    			
    			return new JSONObject(txtResponse).getString(JSON_TOKENRESULT);
    					 
    		} else {
    			Log.i(TAG, "Error authenticating: " + resp.getStatusLine());
	    		
	    		return null;
    		}
        } catch (final IOException ex) {
            Log.e(TAG, "IOException when getting authtoken", ex);
            // An I/O error such as an unreachable host returns this marker instead of null, so the
            // caller can tell a communication failure from a rejected login.
            return "komunikacijskaPogreska";
        } catch (final Exception ex) {
            Log.e(TAG, "Exception when getting authtoken", ex);
            return null;
        } finally {
            Log.i(TAG, "getAuthtoken completing");
        }
		
	}

}
