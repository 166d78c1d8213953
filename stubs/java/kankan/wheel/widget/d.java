// Stand-in for the wheel picker library's scrolling listener, used by the route confirm screen.
package kankan.wheel.widget;

public interface d {

    /** Scrolling started. */
    void a(WheelView wheel);

    /** Scrolling finished. */
    void b(WheelView wheel);
}
