/*
 * Common closing contract for the connection types in this package.
 */
package unnamed;

import java.io.IOException;

public interface ConnectionHandle
{
	void close() throws IOException;
}
