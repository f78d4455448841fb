/*
 * Runs a NetTask's execute on a new low-priority thread; start makes a fresh thread on each call,
 * and stop interrupts the latest one.
 */
package unnamed;

public final class WorkerThread implements Runnable
{
    private NetTask engine;
    private Thread thread;
    
    public WorkerThread(final NetTask engine) {
        this.engine = engine;
    }
    
    public void start() {
        (this.thread = new Thread(this)).start();
    }
    
    public void stop() {
        try {
            // Any exception here, including one from a thread that was never started, is
            // swallowed.
            this.thread.interrupt();
        }
        catch (Exception ex) {}
    }
    
    @Override
    public void run() {
        // 19 is Android's lowest thread priority, which keeps this work behind the UI thread.
        android.os.Process.setThreadPriority(19);
        this.engine.execute();
    }
}
