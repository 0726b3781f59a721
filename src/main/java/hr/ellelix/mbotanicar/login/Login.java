/*
 * Wraps a blocking login call and holds static login state. getAuthToken runs LoginAsyncTask and
 * waits for its result, while getToken, getIdAutora and getAutor only read the static fields
 * below.
 */
package hr.ellelix.mbotanicar.login;

import android.accounts.Account;

/**
 * Utility class for authenticating with the status service.
 */
public final class Login {


    static Account account = null;
    static String token = null;
    static int id = -1;
    static Account[] accounts = null;

    
    public static String getAuthToken (String username,String password, String deviceid, String TOKEN_URI )
    {
    	String s = null;
    	    
    	try {
    		// get() blocks the calling thread until doInBackground returns; any failure or
    		// interruption is swallowed and null is returned.
    		s = new LoginAsyncTask().execute(username,password,deviceid,TOKEN_URI).get();
    	
    	} catch (Exception e) {  }
    	    	
        return s;
    }
    
    
    public static String getToken() {
        return token;
    }
    
    public static int getIdAutora() {
    	return id;
    }
    
    public static String getAutor() {
    	return account.name;
    }
   
}
