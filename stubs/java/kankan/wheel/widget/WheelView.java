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

import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class WheelView extends FrameLayout {

    private final List<OnWheelScrollListener> listeners = new ArrayList<OnWheelScrollListener>();
    private ArrayWheelAdapter<?> adapter;
    private int currentItem;
    private View itemView;

    public WheelView(Context context) {
        super(context);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewAdapter(ArrayWheelAdapter<?> adapter) {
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

    public void addScrollingListener(OnWheelScrollListener listener) {
        listeners.add(listener);
    }

    /** Moves by the given number of items, telling every listener start, then finish. */
    public void scroll(int steps) {
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(listeners)) {
            listener.onScrollingStarted(this);
        }
        setCurrentItem(currentItem + steps);
        for (OnWheelScrollListener listener : new ArrayList<OnWheelScrollListener>(listeners)) {
            listener.onScrollingFinished(this);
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
