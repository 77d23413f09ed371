/*
 * Sends synchronous JSON requests over HttpURLConnection and returns the response body as a
 * string, or null when the call fails or the status is not 200. The shorter overloads pass null
 * for the missing credentials or token and funnel into the full GET and POST methods. Those two
 * share the same steps: resolve the URL through getServiceURL, set JSON headers, add Basic
 * credentials and an X-Auth-Token when given, then read the body line by line. isNetworkAvailable
 * lets callers check connectivity before trying a request.
 */
package com.solrazo.ncx.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class WebServiceUtil {

	/**
	 * GET with no credentials and no token.
	 */
	public static String getJSONData( String URL, String TAG ){
		return getJSONData( URL, TAG, null, null );
	}

	/**
	 * When the system property ncx.ws.url is set (e.g. http://127.0.0.1:8089), it replaces the
	 * scheme and host of the URL; otherwise the URL is used as written.
	 */
	private static String getServiceURL( String URL ){
		String serviceURL = System.getProperty("ncx.ws.url");
		// The pattern spans the scheme, the :// and everything up to the next slash, so the host
		// and port are swapped while the path and query are kept.
		return serviceURL == null ? URL : URL.replaceFirst("^[a-zA-Z]+://[^/]+", serviceURL);
	}
	
	/**
	 * A null username or password skips the Authorization header, and a null token skips
	 * X-Auth-Token; jsonObject must not be null.
	 */
	public static String postJSONData( String URL, JSONObject jsonObject, String TAG, String username, String password, String zteToken ){
		HttpURLConnection conn = null;
		StringBuilder jsonResults = null;
		try {
			URL url = new URL(getServiceURL(URL));
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
		    conn.setRequestProperty("Accept", "application/json");
		    conn.setRequestProperty("Content-type", "application/json");
		    
		    if( username != null && password != null ){
	        	String userCredentials = username + ":" + password;
	        	// NO_WRAP keeps the encoded credentials on one line, since a header value cannot
	        	// contain a line break. getBytes uses the platform default charset.
	        	String basicAuth = "Basic " + new String( Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP) );
				conn.setRequestProperty( "Authorization", basicAuth);
		    }
		    
		    if( zteToken != null ){
		    	conn.setRequestProperty( "X-Auth-Token", zteToken);
		    } 
		    
		    String postMessage = jsonObject.toString();
		    byte[] bytes = postMessage.getBytes("UTF-8");
		    // Content-Length counts UTF-8 bytes rather than characters, so text with multi-byte
		    // characters is sent with the right length.
		    conn.setRequestProperty("Content-Length", "" + Integer.toString(bytes.length) );

		    OutputStream out = conn.getOutputStream();
		    out.write(bytes);
		    out.close();
		    // The body must be written before the response is read. For error statuses
		    // getInputStream throws, the exception is logged below and null is returned, so the
		    // else branch only sees non-error codes other than 200.
		    InputStream in = conn.getInputStream();
		    int responseCode=conn.getResponseCode();
		    
		    if(responseCode == HttpURLConnection.HTTP_OK){
			     InputStream responseInputStream = conn.getInputStream();
			     String contentEncoding = conn.getContentEncoding();
			    	
			     // Without a Content-Encoding header, the body is decoded as UTF-8.
			     if (contentEncoding == null) contentEncoding = "UTF-8";
			   
			          
		         //the response from the server with the encoding
			     jsonResults = new StringBuilder();  


			      BufferedReader reader = new BufferedReader(
			              new InputStreamReader(responseInputStream, contentEncoding));
			      String inputLine;

			      // readLine strips line breaks, so a multi-line body is joined into one string.
			      while ((inputLine = reader.readLine()) != null) 
			          jsonResults.append(inputLine);

			      reader.close();  
		      
		    }else{
		            Log.i(TAG,"Unsuccessful HTTP Response Code: " + responseCode);
		            return null;
		    }
			      
		      
		} catch (MalformedURLException e) {
		    Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
		    Log.e(TAG, e.getMessage(), e);
		} catch( Exception e ){
			Log.e(TAG, e.getMessage(), e);
		}
		
		// jsonResults stays null when any exception was caught, so failures also yield null.
		return jsonResults != null ? jsonResults.toString() : null;
	}
	
	/**
	 * POST without an X-Auth-Token header.
	 */
	public static String postJSONData( String URL, JSONObject jsonObject, String TAG, String username, String password ){
		return postJSONData( URL, jsonObject, TAG, username, password, null );
	}
	
	/**
	 * Same flow as the POST method but with no request body; getInputStream opens the connection
	 * and sends the request.
	 */
	public static String getJSONData( String URL, String TAG, String username, String password, String zteToken ){
		HttpURLConnection conn = null;
		StringBuilder jsonResults = null;
		try {
			URL url = new URL(getServiceURL(URL));
			conn = (HttpURLConnection) url.openConnection();

			conn.setRequestMethod("GET");
		    conn.setRequestProperty("Accept", "application/json");
		    conn.setRequestProperty("Content-type", "application/json");
		    
		    if( username != null && password != null ){
	        	String userCredentials = username + ":" + password;
	        	String basicAuth = "Basic " + new String( Base64.encode(userCredentials.getBytes(), Base64.NO_WRAP) );
				conn.setRequestProperty( "Authorization", basicAuth);
		    }
		    
		    if( zteToken != null ){
		    	conn.setRequestProperty( "X-Auth-Token", zteToken);
		    } 
		    
		    InputStream in = conn.getInputStream();
		    int responseCode=conn.getResponseCode();
		    
		    if(responseCode == HttpURLConnection.HTTP_OK){
			     InputStream responseInputStream = conn.getInputStream();
			     String contentEncoding = conn.getContentEncoding();
			    	
			     if (contentEncoding == null) contentEncoding = "UTF-8";
			   
			          
		         //the response from the server with the encoding
			     jsonResults = new StringBuilder();  


			      BufferedReader reader = new BufferedReader(
			              new InputStreamReader(responseInputStream, contentEncoding));
			      String inputLine;

			      while ((inputLine = reader.readLine()) != null) 
			          jsonResults.append(inputLine);

			      reader.close();  
		      
		    }else{
		            Log.i(TAG,"Unsuccessful HTTP Response Code: " + responseCode);
		            return null;
		    }
			      
		      
		} catch (MalformedURLException e) {
		    Log.e(TAG, e.getMessage(), e);
		} catch (IOException e) {
		    Log.e(TAG, e.getMessage(), e);
		} catch( Exception e ){
			Log.e(TAG, e.getMessage(), e);
		}
		
		return jsonResults != null ? jsonResults.toString() : null;
	}
	
	/**
	 * GET with credentials but no token.
	 */
	public static String getJSONData( String URL, String TAG, String username, String password ){
		return getJSONData( URL, TAG, username, password, null );
	}

	/**
	 * True only when an active network exists and reports itself connected; it does not show that
	 * the server can be reached.
	 */
	public static boolean isNetworkAvailable(Activity activity) {
		ConnectivityManager connectivityManager = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
