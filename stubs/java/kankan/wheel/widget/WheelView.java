// Stand-in for the wheel picker library's view, used by the route confirm screen to pick
// target distance and speed. A touch in the upper half steps back one item, in the lower half
// forward one item.
package kankan.wheel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.a.c;

public class WheelView extends FrameLayout {

    private final List<d> listeners = new ArrayList<d>();
    private c<?> adapter;
    private int currentItem;
    private View itemView;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(c<?> adapter) {
        this.adapter = adapter;
        itemView = null;
        setCurrentItem(currentItem);
    }

    /** Selects an item, clamped to the adapter's range, and shows its view centred. */
    public void setCurrentItem(int index) {
        int count = adapter == null ? 0 : adapter.getItemsCount();
        if (index >= count) {
            index = count - 1;
        }
        if (index < 0) {
            index = 0;
        }
        currentItem = index;

        removeAllViews();
        if (count > 0) {
            itemView = adapter.getItem(index, itemView, this);
            if (itemView != null) {
                addView(itemView, new FrameLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            }
        } else {
            itemView = null;
        }
    }

    public int getCurrentItem() {
        return currentItem;
    }

    /** Adds a scrolling listener. */
    public void a(d listener) {
        listeners.add(listener);
    }

    /** Moves by the given number of items, telling every listener start, then finish. */
    public void scroll(int steps) {
        for (d listener : new ArrayList<d>(listeners)) {
            listener.a(this);
        }
        setCurrentItem(currentItem + steps);
        for (d listener : new ArrayList<d>(listeners)) {
            listener.b(this);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            scroll(event.getY() < getHeight() / 2f ? -1 : 1);
        }
        return true;
    }
}
