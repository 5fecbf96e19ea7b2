// Stand-in for the host platform (kd.bos): background tasks; run at once here.
package kd.bos.threads;

public class ThreadPools {
    public static void executeOnce(String taskName, Runnable task) {
        // Runs the task on the calling thread and returns only when it ends, so its exceptions
        // reach the caller; the platform's pools run it in the background.
        task.run();
    }
}
