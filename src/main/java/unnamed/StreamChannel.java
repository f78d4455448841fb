/*
 * Closable connection that also supplies one input and one output stream.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StreamChannel extends ConnectionHandle
{
	InputStream openInputStream() throws IOException;
	OutputStream openOutputStream() throws IOException;
}
