package unnamed;

/**
 * Manages request queueing and dispatch to the worker thread. Uses a
 * single-slot pending mechanism -- a new request is only submitted when
 * no request is currently in-flight. Enforces a configurable retry
 * interval between requests.
 */
public final class ConnectionManager implements Runnable {

    /**
     * Global serial counter.
     */
    private static int sequence = 0;

    public static int sentCount = 0;

    public static int receivedCount = 0;

    /**
     * The most recently dispatched request.
     */
    public NetTask task;

    /**
     * Next request queued for dispatch (set externally, promoted to pending).
     */
    public NetTask activeRequest;

    /**
     * Retry interval in seconds (-1 = disabled).
     */
    public int retrySeconds;

    /**
     * Address in "host:port" format of the HTTP proxy used with PacketRequest.version 0: port 80
     * of the server setting's host (see PacketHandler2.getServerInfo).
     */
    public String serverAddress;

    /**
     * The callback listener.
     */
    private ClientHost listener;

    /**
     * Request currently being processed by the worker thread (null = no request
     * in-flight).
     */
    private NetTask pendingRequest;

    /**
     * Timestamp of the last request dispatch (ms since epoch), used for retry
     * timeout.
     */
    private long lastSentTime;

    /**
     * When true, the connection manager is paused (no requests dispatched).
     */
    private boolean paused;

    public int currentState;

    /**
     * Server clock read from the login data (GameScreen.handleBattleAction).
     */
    public static int serverTime;

    public ConnectionManager(ClientHost listener) {
        this.serverAddress = listener.getServerInfo().host + ":80";
        this.listener = listener;
        this.paused = false;
        ConnectionInfo info = this.listener.getServerInfo();
        PacketRequest.chatAddress = info;
        // The login address redirects to the host and port of the chat address taken from the
        // listener.
        PacketRequest.loginAddress = new ConnectionInfo(info.host, "/redir.aspx", "hp=" + info.host + ":" + (int) info.port + "&p=761");
        PacketRequest.pingAddress = PacketRequest.loginAddress;
        this.retrySeconds = -1;
    }

    public static int nextSequence() {
        sequence++;
        return sequence;
    }

    public void cancel() {
        this.paused = true;
    }

    /**
     * A repeated state is ignored; only 16640 and 16896 change the ping address, and the choice
     * depends on the protocol version.
     */
    public void setState(int state) {
        if (this.currentState != state) {
            this.currentState = state;
            switch (state) {
                case 16640:
                    PacketRequest.pingAddress = PacketRequest.version == 2 ? PacketRequest.socketAddress
                            : PacketRequest.redirectAddress;
                    break;
                case 16896:
                    PacketRequest.pingAddress = PacketRequest.version == 2 ? PacketRequest.chatAddress
                            : PacketRequest.loginAddress;
            }
        }

    }

    public void setBusy(boolean clearPending) {
        if (clearPending) {
            this.pendingRequest = null;
        }

        this.activeRequest = null;
    }

    public void resume() {
        this.paused = false;
    }

    public void abort() {
        this.paused = true;
        this.pendingRequest = null;
        this.activeRequest = null;
    }

    public void clear() {
        this.paused = false;
        this.pendingRequest = null;
        this.activeRequest = null;
    }

    /**
     * Poll the in-flight request: when it has finished, failed or timed out,
     * report its result to the listener; otherwise dispatch the next queued
     * request if appropriate.
     */
    public void poll() {
        if (!this.paused) {
            boolean dispatch = false;
            boolean finished;
            if (this.pendingRequest != null) {
                // State 3 means success and a negative state means failure; either one finishes
                // the request.
                if (this.pendingRequest.state == 3) {
                    finished = true;
                } else if (this.pendingRequest.state < 0) {
                    finished = true;
                } else if (this.pendingRequest.isTimedOut()) {
                    // A timed-out request is aborted and is then reported the same way as a
                    // failure.
                    this.abortCurrent();
                    finished = true;
                } else {
                    finished = false;
                }
            } else {
                finished = false;
            }

            if (finished) {
                if (this.pendingRequest.state == 3) {
                    this.pendingRequest.reset();
                }

                // A request that did not succeed and carries no error code gets code 9, so a
                // failure is never reported without a code.
                if (this.pendingRequest.state != 3 && this.pendingRequest.errorCode <= 0) {
                    this.pendingRequest.errorCode = 9;
                }

                // The sub-error code takes priority; only one message is shown for each finished
                // request.
                if (this.pendingRequest.subErrorCode > 0) {
                    this.listener.showMessage(this.pendingRequest.subErrorCode, "");
                } else if (this.pendingRequest.hasPending) {
                    this.listener.showMessage(this.pendingRequest.errorCode, this.pendingRequest.errorDetail);
                } else if (this.pendingRequest.errorCode > 0) {
                    this.listener.showStatus(this.pendingRequest.errorCode);
                }

                this.pendingRequest = null;
            } else {
                // No new request is sent while the in-flight one has a negative error code.
                if (this.pendingRequest == null || this.pendingRequest.errorCode >= 0) {
                    // When the retry timer has expired, an empty queue is filled from the
                    // listener, and dispatch then happens even if that gives null.
                    if (this.retrySeconds >= 0 && System.currentTimeMillis() - this.lastSentTime >= this.retrySeconds * 1000) {
                        if (this.activeRequest == null) {
                            this.activeRequest = this.listener.pollRequest();
                        }

                        dispatch = true;
                    } else if (this.activeRequest != null && (this.activeRequest.hasPending || this.activeRequest.dirty)) {
                        dispatch = true;
                    }
                }

                if (dispatch) {
                    // The queued request moves to the in-flight slot, so at most one request is in
                    // flight at any time.
                    this.pendingRequest = this.activeRequest;
                    this.activeRequest = null;
                    this.lastSentTime = System.currentTimeMillis();
                    this.task = this.pendingRequest;
                    WorkerControl.startWorker(this.pendingRequest);
                }
            }
        }
    }

    /**
     * Aborts the request in flight, which then reports error 1; with none in flight it does nothing.
     */
    public void abortCurrent() {
        if (this.pendingRequest != null) {
            this.pendingRequest.abort();
        }
    }

    @Override
    public void run() {
    }
}
