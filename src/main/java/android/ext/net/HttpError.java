/*
 * IOException carrying an HTTP status code and its reason phrase, both also embedded in the
 * message, e.g. "HTTP error 404: Not Found".
 */
package android.ext.net;

import java.io.IOException;

public class HttpError extends IOException
{
	private int m_errorCode;
	private String m_errorMessage;
	
	public HttpError(int errorCode, String errorMessage)
	{
		super("HTTP error " + errorCode + ": " + errorMessage);
		m_errorCode = errorCode;
		m_errorMessage = errorMessage;
	}
	
	public int getErrorCode()
	{
		return m_errorCode;
	}
	
	public String getErrorMessage()
	{
		return m_errorMessage;
	}
}
