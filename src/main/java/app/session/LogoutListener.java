/*
 * LogoutTask calls onComplete from onPostExecute once its background cleanup has finished.
 */
package app.session;

public interface LogoutListener {
    void onComplete();
}
