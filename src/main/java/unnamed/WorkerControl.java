/*
 * Starts or stops a NetTask's background worker through the task's events field.
 */
package unnamed;

public final class WorkerControl
{
    WorkerControl() {
    }
    
    public static void startWorker(final NetTask netTask) {
        System.currentTimeMillis();
        netTask.events.start();
    }
    
    public static void stopWorker(final NetTask netTask) {
        netTask.events.stop();
    }
}
