/*
 * Wraps an HttpURLConnection opened at construction with both input and output enabled. The
 * request method and headers must be set before the streams or the response code are requested,
 * because those calls connect. close nulls the connection, so any later call throws
 * NullPointerException.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

public final class HttpChannel implements ConnectionHandle, StreamChannel
{
	private URL url;
	private HttpURLConnection connection;
	
	public HttpChannel (URL url) throws IOException
	{
		this.url = url;
		// openConnection only prepares the request; nothing is sent yet.
		connection = (HttpURLConnection)(HttpURLConnection)this.url.openConnection();
		connection.setDoOutput(true);
		connection.setDoInput(true);
	}
	
	@Override
	public void close ()
	{
		connection.disconnect();
		connection = null;
	}
	
	public void setMethod (String method) throws ProtocolException
	{
		connection.setRequestMethod(method);
	}
	
	public void setHeader (String key, String value)
	{
		connection.setRequestProperty(key, value);
	}
	
	public long getContentLength ()
	{
		// Yields -1 when the response carries no length.
		return connection.getContentLength();
	}
	
	@Override
	public InputStream openInputStream () throws IOException
	{
		return connection.getInputStream();
	}
	
	@Override
	public OutputStream openOutputStream () throws IOException
	{
		return connection.getOutputStream();
	}
	
	public int getResponseCode () throws IOException
	{
		return connection.getResponseCode();
	}
}
