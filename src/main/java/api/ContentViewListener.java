/*
 * Hears the content view: a status change (for example a link opened outside, or -1 when the view
 * cannot be shown) and its dismissal with a result code.
 */
package api;

public interface ContentViewListener {

    void onContentViewStatusChanged(String contentId, int status);

    void onContentViewDismissed(String contentId, int resultCode);
}
