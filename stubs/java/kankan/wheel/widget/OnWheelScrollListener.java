// Stand-in for the wheel picker library's scrolling listener, used by the route confirm screen.
package kankan.wheel.widget;

public interface OnWheelScrollListener {

    void onScrollingStarted(WheelView wheel);

    void onScrollingFinished(WheelView wheel);
}
