/*
 * Opens HTTP connections after looking up the target host, and performs GET requests with fixed
 * timeouts, redirect following and caching. doGet sends the request by asking for the response
 * code. It returns the connection, ready to read, only for status 200; anything else becomes an
 * exception.
 */
package android.ext.net;

import android.ext.util.Log;
import android.os.Build;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;

public final class HttpClient
{
	// Constants
	
	private static final int CONNECT_TIMEOUT = 30 * 1000;
	private static final int READ_TIMEOUT = 60 * 1000;
	private static final String USER_AGENT = "APPY/4.0 " + Build.MODEL.replace(' ', '-') + "/1.0 Android/" + Build.VERSION.RELEASE;

	// Constructor
	
	private HttpClient()
	{
	}
	
	// Operations
    
    public static HttpURLConnection openConnection(String url) throws IOException
    {
        URL _url = new URL(url);
        
        // Force DNS resolution of the host before opening the connection
        try 	
 		{
            // A failed lookup is only logged and the connection is still opened, so an
            // unresolvable host surfaces later as an I/O error from the request itself.
            InetAddress.getByName(_url.getHost());
        }
        catch (UnknownHostException exc)
        {
        	Log.w(exc);
        }
        
        return (HttpURLConnection)_url.openConnection();
    }
	
	public static HttpURLConnection doGet(String url) throws IOException
	{
		Log.d("Performing GET " + url);

        HttpURLConnection cnx = openConnection(url);

        cnx.setConnectTimeout(CONNECT_TIMEOUT);
        cnx.setReadTimeout(READ_TIMEOUT);
        cnx.setInstanceFollowRedirects(true);
        cnx.setUseCaches(true);
        
        // getResponseCode sends the request, and it yields -1 when no valid HTTP status can be
        // read from the response.
        int errorCode = cnx.getResponseCode();
        
	    if (errorCode == -1)
        {
				throw new ConnectException("HTTP connection error");
        }
        else if (errorCode != HttpURLConnection.HTTP_OK)
        {
        	String errorMessage = cnx.getResponseMessage();
        	throw new HttpError(errorCode, errorMessage);
        }
	    
		return cnx;
	}
}
