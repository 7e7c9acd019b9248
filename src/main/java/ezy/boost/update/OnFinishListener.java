/*
 * Callback for the end of an update, which reports either success or an UpdateError.
 */
package ezy.boost.update;

public interface OnFinishListener {

    void onSuccess();
    
    void onFailure(UpdateError error);
}
