/*
 * Describes a network endpoint as a protocol code, host, port, path and an editable query string,
 * and turns it into URL strings. protocolName maps code 1 to "http" and 2 to "socket". The build
 * methods join that scheme with either the stored host and port or a given host-and-port, then the
 * path and, optionally, the query. appendParam and removeParam edit the query in place, and
 * queryBytes returns it as a request body.
 */
package unnamed;

public final class ConnectionInfo {
    private static byte[] emptyBytes = new byte[0];
    public byte protocol;
    public String host;
    public short port;
    private String path;
    public StringBuffer query;

    static {
        new ConnectionInfo((byte)0, "", 0);
    }

    public ConnectionInfo(byte protocol, String host, int port) {
        this(protocol, host, port, "", "");
    }

    public ConnectionInfo(byte protocol, String host, int port, String path, String query) {
        this.protocol = protocol;
        this.host = host;
        this.port = (short)port;
        this.path = path;
        this.query = new StringBuffer(query);
    }

    /**
     * Shortcut for an HTTP endpoint on port 80.
     */
    public ConnectionInfo(String host, String path, String query) {
        this((byte)1, host, 80, path, query);
    }

    public String protocolName() {
        String name;
        switch (this.protocol) {
            case 1:
                name = "http";
                break;
            case 2:
                name = "socket";
                break;
            default:
                name = "unknow";
        }

        return name;
    }

    /**
     * A '&' is added only when the query already has content. Starting empty, ('d', "Ab") gives
     * "d=Ab", and then ('x', "1") gives "d=Ab&x=1".
     */
    public void appendParam(char key, String value) {
        if (this.query.length() == 0) {
            this.query = this.query.append(key).append('=').append(value);
        } else {
            this.query = this.query.append('&').append(key).append('=').append(value);
        }

    }

    public void setHostFromIp(long ip) {
        this.host = (ip & 255L) + "." + (ip >> 8 & 255L) + "." + (ip >> 16 & 255L) + "." + (ip >> 24 & 255L);
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String buildUrl() {
        return this.query.length() > 0 ? this.protocolName() + "://" + this.host + ":" + this.port + this.path + "?" + this.query.toString() : this.protocolName() + "://" + this.host + ":" + this.port + this.path;
    }

    public String buildUrlWithHost(String hostAndPort) {
        return this.query.length() > 0 ? this.protocolName() + "://" + hostAndPort + this.path + "?" + this.query.toString() : this.protocolName() + "://" + hostAndPort + this.path;
    }

    public String buildPlainUrl(String hostAndPort) {
        return this.protocolName() + "://" + hostAndPort + this.path;
    }

    /**
     * An empty query returns the shared empty array; otherwise the text is encoded with the
     * platform default charset.
     */
    public byte[] queryBytes() {
        if (this.query.length() == 0) {
            return emptyBytes;
        } else {
            String text = this.query.toString();
            return text.getBytes();
        }
    }

    /**
     * Deletes from "key=" up to the next '&' and also takes the '&' before it. For example,
     * removing "d" from "a=1&d=xy&b=2" finds start 4 and '&' at 8, deletes from 3 to 8, and leaves
     * "a=1&b=2".
     */
    public void removeParam(String key) {
        String current = this.query.toString();
        int start = current.indexOf(key + "=");
        if (start >= 0) {
            int ampersand = current.indexOf(38, start);
            int end = ampersand <= 0 ? current.length() : ampersand;
            int from = start > 0 && this.query.charAt(start - 1) == '&' ? start - 1 : start;
            this.query.delete(from, end);
        }

    }

    @Override
    public String toString() {
        // Unlike buildUrl, the query is left out.
        return this.protocolName() + "://" + this.host + ":" + this.port + this.path;
    }
}
