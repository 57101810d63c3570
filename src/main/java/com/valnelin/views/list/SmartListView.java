package com.valnelin.views.list;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.valnelin.list.AnimatedListAdapter;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.list.IndexedAdapter;

/**
 * SmartListView is an AdapterView for BaseListAdapter implementations, which contribute to BaseListAdapter API by animation and sections.
 */
public class SmartListView extends ListView {

    public SmartListView(final Context context) {
        super(context);
        init(context, null);
    }

    public SmartListView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public SmartListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public SmartListView(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes) {
        super(context, attrs, defStyle, defStyleRes);
        init(context, attrs);
    }

    /**
     * Hook run by every constructor right after the ListView constructor returns, with attrs null
     * for the code-only constructor. It runs before subclass field initializers, so a field that a
     * subclass assigns here must have no initializer of its own.
     */
    protected void init(final Context context, final AttributeSet attrs) {

    }

    /**
     * Attach a BaseListAdapter implementation to this AbsListView.
     * If the attached adapter implements SectionIndexer then an IndexedAdapter is used, otherwise ie implements only BaseListAdapter API then AnimatedListAdapter is used.
     *
     * @param adapter BaseListAdapter implementation to be attached to this AdapterView
     * @return Returns the created AnimatedListAdapter for this adapter
     */
    @SuppressWarnings("unchecked")
    public final <VH extends BaseListAdapter.ItemHolder, T extends BaseListAdapter<VH> & SectionIndexer> AnimatedListAdapter<VH> attachAdapter(BaseListAdapter<VH> adapter) {
        final AnimatedListAdapter<VH> animatedAdapter;
        // The unchecked cast to T below relies on this instanceof check; T exists only to satisfy
        // IndexedAdapter's bound.
        if (adapter instanceof SectionIndexer) {
            animatedAdapter = new IndexedAdapter<>(this, (T) adapter);
        } else {
            animatedAdapter = new AnimatedListAdapter<>(this, adapter);
        }
        this.setAdapter(animatedAdapter);
        return animatedAdapter;
    }

}
