/*
 * Callback that receives a list result together with an error message.
 */
package app.tordatro.core;

import java.util.List;

public interface ListResultConsumer {
    void consume(List result, String errorMessage);
}
