/*
 * Popup that shows emoticon names from the shared EmoticonGallery in an auto-fitting grid. It
 * reports a chosen name to the listener and dismisses itself when closeOnSelect is set. createView
 * inflates the layout, attaches a click listener to the grid, and installs the EmoticonAdapter
 * wrapped in an AnimatedListAdapter. Each cell's image comes from an EmoticonImageTask for its
 * position.
 */
package com.valnelin.sms.emoji;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.valnelin.list.AnimatedListAdapter;
import com.valnelin.list.BaseListAdapter;
import com.valnelin.sms.R;
import com.valnelin.utils.BitmapLoader;

public class EmoticonPopup extends PopupController {

    /**
     * Serves the source's unique names by position; the count and each lookup call getUniqueNames
     * again.
     */
    protected final class EmoticonAdapter extends BaseListAdapter<BaseListAdapter.ItemHolder> {

        final EmojiSource source;

        EmoticonAdapter(EmojiSource source) {
            this.source = source;
        }

        @Override
        public final Object getItem(int position) {
            return getEmoticon(position);
        }

        @Override
        public final int getItemCount() {
            return source.getUniqueNames().size();
        }

        public final String getEmoticon(int position) {
            return source.getUniqueNames().get(position);
        }

        @Override
        protected final ItemHolder createViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(activity).inflate(R.layout.view_emoticon_item, parent, false);
            return new ItemHolder(v);
        }

        @Override
        protected final void onBindViewHolder(ItemHolder holder, int position) {
            // The item layout's root view must be an ImageView, since holder.itemView is cast to
            // one to receive the bitmap.
            new BitmapLoader().fromSupplier(new EmoticonImageTask(this, position)).into((ImageView) holder.itemView);
        }

        /**
         * Same selection handling as the grid's click listener: report the name, then dismiss if
         * closeOnSelect is set.
         */
        @Override
        protected final void onItemClick2(View view, int position) {
            String emoticon = getEmoticon(position);
            listener.onSelect(emoticon);
            if (closeOnSelect) {
                notifyDismiss();
            }
        }

    }

    public EmoticonPopup(Activity activity) {
        super(activity);
    }

    @Override
    protected View createView() {
        View view = LayoutInflater.from(activity).inflate(R.layout.view_popup_emoticon, null);

        final GridView grid = (GridView) view.findViewById(R.id.gridView);

        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setOnItemClickListener(createItemClickListener());

        grid.setAdapter(createAdapter());

        return view;
    }

    protected final ListAdapter createAdapter() {
        EmoticonAdapter adapter = new EmoticonAdapter(EmoticonManager.getInstance(activity).getLoader());
        return new AnimatedListAdapter<>(adapter);
    }

    protected final AdapterView.OnItemClickListener createItemClickListener() {
        return new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The cast relies on getItemAtPosition returning the adapter's item, which for
                // EmoticonAdapter is the name String.
                String emoticon = (String) adapterView.getItemAtPosition(i);
                listener.onSelect(emoticon);
                if (closeOnSelect) {
                    notifyDismiss();
                }
            }
        };
    }

    @Override
    public int getRowCount() {
        return 200;
    }
}
