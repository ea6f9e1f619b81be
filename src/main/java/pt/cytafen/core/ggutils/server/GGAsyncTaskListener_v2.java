package pt.cytafen.core.ggutils.server;

/**
 * Receives the result of a GGAsyncExecutor task on the main thread.
 */
public interface GGAsyncTaskListener_v2 {
    /**
     * GGAsyncExecutor itself delivers only onFinishedTask.
     */
    void updateMessage(String msg);

    void onFinishedTask(GGAsyncTaskResult result);
}
