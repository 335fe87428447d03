/*
 * Base list adapter that keeps its own item list, which never contains nulls, and always has a
 * non-null selection listener. Subclasses inflate rows with the stored inflater, read this.items,
 * and report choices through listener. getCount reads this.items, so the backing list of
 * ArrayAdapter itself is not used for counting.
 */
package cl.solrotec.isci.transportinspector.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class NonNullArrayAdapter<T> extends ArrayAdapter<T> {
    protected final LayoutInflater inflater;
    protected List<T> items = new ArrayList();
    protected final ItemSelectListener<T> listener;

    public interface ItemSelectListener<T> {
        void onItemSelected(T t);
    }

    public NonNullArrayAdapter(Context context, int layoutRes, ItemSelectListener<T> listener) {
        super(context, layoutRes);
        // Replacing a null listener with a no-op lets subclasses call listener without checking
        // for null.
        if (listener == null) {
            // Fallback that ignores selections
            this.listener = new ItemSelectListener<T>() {
                @Override
                public void onItemSelected(T t) {
                }
            };
        } else {
            this.listener = listener;
        }
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Null entries are dropped. If nothing non-null remains, including for an empty list, the call
     * is ignored and the previous items stay shown.
     */
    public <A extends T> void setItems(List<A> items) {
        List<T> nonNullItems = new ArrayList();
        for (T item : items) {
            if (item != null) {
                nonNullItems.add(item);
            }
        }
        if (nonNullItems.size() != 0) {
            this.items = nonNullItems;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return this.items.size();
    }
}
