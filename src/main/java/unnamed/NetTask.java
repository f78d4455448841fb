/*
 * Carries out one request to a ConnectionInfo endpoint. execute opens an HTTP or socket stream,
 * sends the body and reads the whole reply into responseBytes, recording progress in state;
 * errorCode indexes errorMessages. mode decides how the body travels. Mode 0 encodes it into a "d"
 * query parameter and uses GET, mode 1 posts the query string, and other modes post the given or
 * built payload. Subclasses override buildPayload and reset to build the request and read the
 * reply, and abort and isTimedOut let a task be stopped.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NetTask {
    /**
     * Index i is the text for errorCode i, from 1 to 9. execute rewrites entry 8 to include the
     * HTTP status.
     */
    public static String[] errorMessages = new String[]{"", "连接超时(1)", "数据读取错误(2)", "发送数据错误(3)", "接受数据错误(4)", "解析数据错误(5)", "网络设置错误(6)", "未返回数据(7)", "数据错误(8)", "未知错误(9)"};
    /**
     * execute uses 1 while connecting, 2 while awaiting the reply and 3 once data is read. It uses
     * -1 for a bad HTTP status, -2 for a settings error and -3 for an I/O error; abort uses -4.
     */
    public byte state;
    public byte mode;
    public byte errorCode;
    public byte subErrorCode;
    public int responseCode;
    public int timeoutMillis;
    public int bytesRead;
    public long startTime;
    public String path;
    public String errorDetail;
    public ClientHost owner;
    public WorkerThread events;
    public boolean hasPending;
    public boolean dirty = false;
    protected byte[] responseBytes;
    private byte[] requestBytes = null;
    private ConnectionHandle connection;
    private ConnectionInfo address;

    public NetTask(ConnectionInfo address) {
        this.address = address;
        this.startTime = 0L;
        this.state = 0;
        this.path = "";
        this.mode = 0;
        this.errorCode = -1;
        this.errorDetail = "";
        this.subErrorCode = 0;
        this.events = new WorkerThread(this);
    }

    /**
     * Reads 1024-byte blocks until end of stream, counting bytesRead, and closes the input only on
     * that normal end.
     */
    private byte[] readAll(InputStream input) throws IOException {
        this.bytesRead = 0;
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        while(true) {
            int read = input.read(buffer, 0, buffer.length);
            if (read < 0) {
                input.close();
                return output.toByteArray();
            }

            if (read != 0) {
                output.write(buffer, 0, read);
                this.bytesRead += read;
            }
        }
    }

    /**
     * Only mode 0 puts the body in the URL. An exception from buildPayload falls back to the given
     * payload, and a null body leaves the query unchanged. Any earlier "d" is removed first, so
     * repeated calls keep one copy. For example, byte 0x3C encodes as "Dm" ('A'+3, 'a'+12).
     */
    void reportPayload(byte[] payload) {
        if (this.mode == 0) {
            byte[] body;
            try {
                body = payload == null ? this.buildPayload() : payload;
            } catch (Exception e) {
                body = payload;
            }

            if (body != null) {
                this.address.removeParam("d");
                ConnectionInfo target = this.address;
                int length = body.length;
                StringBuffer encoded = new StringBuffer();

                // each byte becomes two letters: high nibble from 'A', low nibble from 'a'
                for(int i = 0; i < length + 0; ++i) {
                    encoded.append((char)(65 + ((body[i] & 255) >> 4)));
                    encoded.append((char)(97 + (body[i] & 15)));
                }

                target.appendParam('d', encoded.toString());
            }

        }
    }

    public boolean isOk() {
        return this.state == 1;
    }

    /**
     * In mode 1 the body is the query bytes, which are never null, so buildPayload is not reached.
     * HTTP needs Content-Length set before the output stream opens, and closing that stream ends
     * the request. A socket is only flushed so the connection stays open for reading.
     */
    void sendBody(byte[] payload) {
        if (this.mode != 0) {
            try {
                byte[] body;
                if (this.mode == 1) {
                    body = this.address.queryBytes();
                } else {
                    body = payload;
                }

                if (body == null) {
                    body = this.buildPayload();
                }

                if (body != null) {
                    if (this.address.protocol == 1) {
                        ((HttpChannel)this.connection).setHeader("Content-Length", "" + body.length);
                    }

                    OutputStream output = ((StreamChannel)this.connection).openOutputStream();
                    output.write(body);
                    if (this.address.protocol == 1) {
                        output.close();
                    } else {
                        output.flush();
                    }
                }
            } catch (Exception e) {
                // An abort that is already recorded (-4) is not overwritten by this failure.
                if (this.state != -4) {
                    this.errorCode = 3;
                    this.state = -3;
                }
            }

        }
    }

    protected byte[] buildPayload() {
        return null;
    }

    public void reset() {
        this.errorCode = 0;
    }

    public boolean isTimedOut() {
        // True while state is nonzero and more than timeoutMillis milliseconds have passed since
        // startTime.
        return this.state != 0 && System.currentTimeMillis() - this.startTime > (long)this.timeoutMillis;
    }

    public void abort() {
        this.errorCode = 1;
        this.state = -4;
        WorkerControl.stopWorker(this);
    }

    public void execute() {
        this.startTime = System.currentTimeMillis();
        this.owner.dismiss();
        // The "d" parameter must be in the query before the URLs below are built.
        this.reportPayload(this.requestBytes);
        this.state = 1;

        try {
            switch (this.address.protocol) {
                case 1:
                    // A non-empty path serves as the host-and-port in the URL, and the real host
                    // and port travel in the X-Online-Host header.
                    if (this.path.length() == 0) {
                        this.connection = AnimatedSprite.createStream(this.mode == 1 ? this.address.toString() : this.address.buildUrl());
                    } else {
                        this.connection = AnimatedSprite.createStream(this.mode == 1 ? this.address.buildPlainUrl(this.path) : this.address.buildUrlWithHost(this.path));
                        ((HttpChannel)this.connection).setHeader("X-Online-Host", this.address.host + ":" + this.address.port);
                    }

                    ((HttpChannel)this.connection).setHeader("Accept", "*/*");
                    ((HttpChannel)this.connection).setMethod(this.mode == 0 ? "GET" : "POST");
                    break;
                case 2:
                    this.connection = AnimatedSprite.createStream(this.address.toString());
            }
        } catch (SecurityException e) {
            this.errorCode = 6;
            this.state = -2;
        } catch (Exception e) {
            if (this.state != -4) {
                this.errorCode = 3;
                this.state = -3;
            }
        }

        // Each later phase runs only while state stays positive, so a failure skips sending and
        // reading, but the connection is still closed at the end.
        if (this.state > 0) {
            this.sendBody(this.requestBytes);
        }

        if (this.state > 0) {
            this.state = 2;

            try {
                if (this.address.protocol != 2) {
                    int status = ((HttpChannel)this.connection).getResponseCode();
                    if (status != 200) {
                        // errorMessages is static, so entry 8 keeps the latest status for every
                        // task.
                        errorMessages[8] = "数据错误(" + status + ")";
                        this.errorCode = 8;
                        this.state = -1;
                    } else {
                        // responseCode holds the reported content length, not the HTTP status.
                        this.responseCode = (int)((HttpChannel)this.connection).getContentLength();
                        this.responseBytes = this.readAll(((StreamChannel)this.connection).openInputStream());
                        this.state = 3;
                    }
                } else {
                    this.responseBytes = this.readAll(((StreamChannel)this.connection).openInputStream());
                    this.state = 3;
                }
            } catch (Exception e) {
                if (this.state != -4) {
                    this.errorCode = 4;
                    this.state = -3;
                }
            }
        }

        // Any close error is ignored, including the one raised when no connection was opened.
        try {
            this.connection.close();
        } catch (Exception e) {
        }

        this.connection = null;
    }
}
