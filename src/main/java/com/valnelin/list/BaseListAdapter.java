/*
 * Base for list adapters that don't depend on one widget: subclasses supply the count and create
 * and bind holders, while AnimatedListAdapter and RecyclerViewAdapter adapt it to AbsListView or
 * RecyclerView. It keeps a selection of positions and a registry of DataObservers. It tells those
 * observers about full changes, selection changes, insertions and removals. Clicks arrive through
 * the dispatch methods, which call the subclass hook and then the listeners.
 */
package com.valnelin.list;

import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.function.ImageSupplier;
import app.util.Suppliers;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseListAdapter<VH extends BaseListAdapter.ItemHolder> {

    /**
     * The Selection is obtained through this supplier on each getSelection call.
     */
    private final Suppliers<Selection> lazySelection = Suppliers.memoize(Selection::new);

    /**
     * The registry comes from ObserverRegistryFactory, whose get builds a new ObserverRegistry.
     */
    private final Suppliers<ObserverRegistry> observers =
            Suppliers.memoize(ObserverRegistryFactory.getInstance());

    /**
     * Set while the attached list is scrolling; see setSelectionMode.
     */
    public boolean selectionMode;

    public ClickListener clickListener;

    private LongClickListener longClickListener;

    public final void setSelectionMode(final boolean selectionMode) {
        this.selectionMode = selectionMode;

        // Only leaving selection mode triggers a full change notification, so rows redraw once
        // when scrolling stops rather than on every scroll-state change.
        if (!selectionMode) {
            notifyChanged();
        }
    }

    public final Selection getSelection() {
        return lazySelection.get();
    }

    /**
     * Rejestruje nowy obserwator notyfikacji zmiany danych na liście.
     *
     * @throws IllegalStateException gdy ten obserwator jest już zarejestrowany.
     */
    public final void registerObserver(final DataObserver observer) {
        final ObserverRegistry registry = observers.get();
        synchronized (registry.observers) {
            // contains compares with equals, so an observer equal to a registered one is also
            // rejected.
            if (registry.observers.contains(observer)) {
                throw new IllegalStateException(
                        "Observer " + observer + " is already registered.");
            }
            registry.observers.add(observer);
        }
    }

    public final void notifyChanged() {
        final ObserverRegistry registry = observers.get();
        // Observers are called from the last registered to the first.
        for (int i = registry.observers.size() - 1; i >= 0; i--) {
            registry.observers.get(i).onChanged();
        }
    }

    public final void notifySelectionChanged(final int position) {
        final ObserverRegistry registry = observers.get();
        for (int i = registry.observers.size() - 1; i >= 0; i--) {
            registry.observers.get(i).onSelectionChanged(position);
        }
    }

    public final void notifyItemAdded(final int position) {
        final ObserverRegistry registry = observers.get();
        for (int i = registry.observers.size() - 1; i >= 0; i--) {
            registry.observers.get(i).onItemAdded(position);
        }
    }

    public final void notifyItemRemoved(final int position) {
        final ObserverRegistry registry = observers.get();
        for (int i = registry.observers.size() - 1; i >= 0; i--) {
            registry.observers.get(i).onItemRemoved(position);
        }
    }

    public final void bindViewHolder(final VH holder, final int position) {
        // Set before the subclass binds, so onBindViewHolder can still change the selected state.
        holder.itemView.setSelected(isSelected(position));
        onBindViewHolder(holder, position);
    }

    protected abstract void onBindViewHolder(final VH holder, final int position);

    public final void bindDropDownViewHolder(final VH holder, final int position) {
        holder.itemView.setSelected(isSelected(position));
        onBindDropDownItem(holder, position);
    }

    /**
     * No list view is passed, so click, long-click and scroll events are not wired.
     */
    public final BaseAdapter createAdapter() {
        return new AnimatedListAdapter<>(this);
    }

    // dispatchers

    final void dispatchItemClick(final View view, final int position) {
        // The subclass hook runs before the external listener.
        onItemClick2(view, position);
        if (clickListener != null) {
            clickListener.onClick(position);
        }
    }

    final boolean dispatchLongClick() {
        // False when no listener is set, so the list view treats the long click as not handled.
        return longClickListener != null && longClickListener.onLongClick();
    }

    // defaults

    protected void onItemClick2(final View view, final int position) {

    }

    public abstract int getItemCount();

    public int getItemViewType(final int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    protected VH createViewHolder(final ViewGroup parent) {
        return createViewHolder(parent, 0);
    }

    protected abstract VH createViewHolder(final ViewGroup parent, final int viewType);

    protected void onBindDropDownItem(final VH holder, final int position) {
        onBindViewHolder(holder, position);
    }

    public View getItemView(final VH holder) {
        return holder.itemView;
    }

    public boolean isSelected(final int position) {
        // Positions absent from the selection read as not selected.
        return getSelection().selectedPositions.get(position, false);
    }

    public Object getItem(final int position) {
        // By default returns the position itself, boxed; subclasses with data override it.
        return position;
    }

    public long getItemId(final int position) {
        return position;
    }

    // classes

    static final class ObserverRegistry {

        final List<DataObserver> observers = new ArrayList<>();

        ObserverRegistry() {

        }
    }

    public abstract static class DataObserver {

        public void onChanged() {

        }

        public void onSelectionChanged(final int position) {

        }

        public void onItemAdded(final int position) {

        }

        public void onItemRemoved(final int position) {

        }
    }

    public static class ItemHolder {

        /**
         * Set by AnimatedListAdapter.getView or by RecyclerViewAdapter's holder wrapper;
         * getPosition needs it set first.
         */
        ImageSupplier<Integer> positionSupplier;

        public final View itemView;

        public ItemHolder(final View itemView) {
            this.itemView = itemView;
        }

        public final int getPosition() {
            return positionSupplier.get();
        }
    }

    public interface ClickListener {

        void onClick(final int position);
    }

    public interface LongClickListener {

        boolean onLongClick();
    }

    public final class Selection {

        public final SparseBooleanArray selectedPositions = new SparseBooleanArray();

        // selection ops

        public final void toggle(final int position) {
            if (selectedPositions.get(position, false)) {
                // Deleted rather than set to false, so selectedPositions holds only selected
                // positions and its size is the selection count.
                selectedPositions.delete(position);
            } else {
                selectedPositions.put(position, true);
            }

            notifySelectionChanged(position);
        }

        public final void selectSingle(final int position) {
            // The keys are copied before clear because keyAt can't be read once the array is
            // empty.
            final int[] positions = new int[selectedPositions.size()];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = selectedPositions.keyAt(i);
            }
            selectedPositions.clear();
            // Each formerly selected position is notified so that it redraws unselected. For
            // example, with 2 and 5 selected, selectSingle(3) notifies 2, then 5, then 3; with
            // only 3 selected, 3 is notified twice.
            for (final int p : positions) {
                notifySelectionChanged(p);
            }
            selectedPositions.put(position, true);
            notifySelectionChanged(position);
        }
    }
}
