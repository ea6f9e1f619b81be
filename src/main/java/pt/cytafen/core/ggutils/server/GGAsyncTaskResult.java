/*
 * Immutable value that a background task hands to its listener. It is built only through the three
 * factory methods, and each one fixes which fields carry meaning.
 */
package pt.cytafen.core.ggutils.server;

/**
 * Outcome of a background task: a status, the data of a success, or the code and extra text of
 * an error.
 */
public class GGAsyncTaskResult {
    public enum RESPONSE_STATUS {SUCCESS, ERROR, ERROR_NO_CONECTION}

    private final RESPONSE_STATUS _status;
    private final Object _data;
    private final int _errorCode;
    private final String _errorExtra;

    private GGAsyncTaskResult(RESPONSE_STATUS status, Object data, int errorCode, String errorExtra) {
        _status = status;
        _data = data;
        _errorCode = errorCode;
        _errorExtra = errorExtra;
    }

    /**
     * The error code is 0 and the extra is null. Data may also be null, so a caller has to check
     * the status to tell a success.
     */
    public static GGAsyncTaskResult newSuccessResponse(Object data) {
        return new GGAsyncTaskResult(RESPONSE_STATUS.SUCCESS, data, 0, null);
    }

    /**
     * Data is always null for an error, so getData is useful only after a SUCCESS status.
     */
    public static GGAsyncTaskResult newErrorResponse(int code, String extra) {
        return new GGAsyncTaskResult(RESPONSE_STATUS.ERROR, null, code, extra);
    }

    /**
     * No data, code or extra is stored; the status alone marks the failure.
     */
    public static GGAsyncTaskResult newConnErrorResponse() {
        return new GGAsyncTaskResult(RESPONSE_STATUS.ERROR_NO_CONECTION, null, 0, null);
    }

    public RESPONSE_STATUS getStatus() {
        return _status;
    }

    public Object getData() {
        return _data;
    }
}
