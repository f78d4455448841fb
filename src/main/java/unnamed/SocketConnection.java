/*
 * Opens a plain TCP socket to a host and port parsed from a URL-style string, and exposes the
 * socket's two streams.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public final class SocketConnection implements StreamChannel
{
	private InetAddress address;
	private Socket socket;
	
	// Parses "scheme://host:port"
	public SocketConnection (String url) throws IOException
	{
		int protocolEnd = url.indexOf(58);
		int portSep = url.indexOf(58, protocolEnd + 1);
		address = InetAddress.getByName(url.substring(protocolEnd + 3, portSep));
		socket = new Socket(address, Integer.parseInt(url.substring(portSep + 1)));
	}
	
	@Override
	public void close () throws IOException
	{
		socket.close();
	}
	
	@Override
	public InputStream openInputStream () throws IOException
	{
		return socket.getInputStream();
	}
	
	@Override
	public OutputStream openOutputStream () throws IOException
	{
		return socket.getOutputStream();
	}
}
