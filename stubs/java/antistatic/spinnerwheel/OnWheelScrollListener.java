/*
 * Stand-in for the spinnerwheel library's OnWheelScrollListener (not served by any registry):
 * told when the user starts moving a wheel and when it has come to rest on an item.
 */
package antistatic.spinnerwheel;

public interface OnWheelScrollListener {

    void onScrollingStarted(AbstractWheel wheel);

    void onScrollingFinished(AbstractWheel wheel);
}
