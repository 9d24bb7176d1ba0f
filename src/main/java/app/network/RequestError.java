package app.network;

import com.android.volley.VolleyError;

/**
 * The failed result of a request that does not run through Volley, handed to the same error path
 * as a Volley error; the cause is the TordaTroException that describes the failure.
 */
public class RequestError extends VolleyError {
    public RequestError(Throwable cause) {
        super(cause);
    }
}
