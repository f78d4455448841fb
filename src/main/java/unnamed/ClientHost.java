package unnamed;

import java.io.IOException;

/**
 * Callback interface of the client session, used for showing status and
 * messages, handling response packets and supplying requests.
 */
public interface ClientHost {

    void dismiss();

    void showStatus(byte status);

    /**
     * The message code comes from an int error code and is narrowed to a byte.
     */
    void showMessage(byte code, String detail);

    void handlePacket(ResourceReader reader) throws IOException;

    void setSession(PacketRequest request);

    ConnectionInfo getServerInfo();

    /**
     * May return null when no request is waiting.
     */
    NetTask pollRequest();
}
