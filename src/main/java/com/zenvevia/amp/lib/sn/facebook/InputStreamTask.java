/*
 * Reads a connection's body into a String off the main thread through Util.read; when
 * getInputStream throws FileNotFoundException, as HttpURLConnection does for error statuses, it
 * reads the error stream instead, and it yields null on any other IOException.
 */
package com.zenvevia.amp.lib.sn.facebook;

import android.os.AsyncTask;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;

class InputStreamTask extends AsyncTask<HttpURLConnection, Void, String> {

	HttpURLConnection conn;
	@Override
	protected String doInBackground(HttpURLConnection... params) {
	    String resp = "";
		conn = params[0];
		try {
	    	resp = Util.read(conn.getInputStream());
	    } catch (FileNotFoundException ex) {
	    	try {
				resp = Util.read(conn.getErrorStream());
			} catch (IOException e) {
				e.printStackTrace();
				resp = null;
			}
	    } catch (IOException ex) {
	    	ex.printStackTrace();
	    	resp = null;
	    }	
	    
	    return resp;
	}

}
