/*
 * Shows the trash as an animated list with an options menu to empty it. onCreateView creates the
 * TrashAdapter and starts a load. When loading ends, onLoaded invalidates the options menu, so
 * onPrepareOptionsMenu reads the new item count and enables "empty" only when the trash has items.
 * Choosing "empty" opens a confirmation question whose positive button runs
 * RegisterListenerCallback. Tapping a row asks whether to delete or restore that entry, through
 * DeleteItemCallback or ShareItemCallback.
 */
package com.valnelin.sms.activity.core.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.lazy.IndexedSource;
import com.valnelin.app.StyledDialogBuilder;
import com.valnelin.list.AnimatedListAdapter;
import com.valnelin.sms.R;
import com.valnelin.sms.activity.message.SimpleMessageAdapter;
import com.valnelin.sms.data.Message;
import com.valnelin.sms.data.MessageRepository;
import com.valnelin.sms.data.MessageStore;

public final class TrashFragment extends DefaultSmsFragment {
    TrashAdapter adapter;
    ListView listView;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework never calls onCreateOptionsMenu or onPrepareOptionsMenu
        // for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        final View inflate = layoutInflater.inflate(R.layout.fragment_trash, viewGroup, false);
        listView = ((ListView) inflate.findViewById(R.id.listView));
        // The adapter field is set inside this expression. Before onCreateView it is still null,
        // which is why onPrepareOptionsMenu checks for null.
        listView.setAdapter(new AnimatedListAdapter(listView, adapter = new TrashAdapter()));
        listView.setEmptyView(inflate.findViewById(R.id.emptyView));
        // Only starts the load; onLoaded refreshes the menu once the items are in.
        adapter.reload();
        return inflate;
    }

    @Override
    public final void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.menu_trash, menu);
    }

    @Override
    public final void onPrepareOptionsMenu(final Menu menu) {
        // The item stays disabled if the menu is prepared before the view exists (adapter null) or
        // if the trash is empty (count 0).
        menu.findItem(R.id.menu_empty).setEnabled(adapter != null && adapter.getItemCount() > 0);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_empty) {
            StyledDialogBuilder
                    .questionDialog(getActivity())
                    .setMessageRes(R.string.ask_empty_trash)
                    .setPositiveListener(new RegisterListenerCallback(this))
                    .show2();
        }
        return super.onOptionsItemSelected(item);
    }

    final class TrashAdapter extends SimpleMessageAdapter {
        final TrashFragment trashFragment = TrashFragment.this;

        TrashAdapter() {
            super(TrashFragment.this.getActivity());
        }

        @Override
        protected final IndexedSource<Message> queryItems() {
            // The store is acquired and then released in finally. The returned source is computed
            // before release runs, and release still runs if listTrash throws.
            MessageRepository repository = MessageRepository.ensureLockState();
            MessageStore channel = repository.acquire();
            try {
                return channel.listTrash();
            } finally {
                repository.release();
            }
        }

        @Override
        protected final void onLoaded() {
            // getActivity returns null once the fragment is detached, so if loading ends after
            // that the menu refresh is skipped.
            FragmentActivity activity = TrashFragment.this.getActivity();
            if (activity != null) {
                activity.supportInvalidateOptionsMenu();
            }
        }

        @Override
        protected final void onItemClick2(final View view, final int offset) {
            // The same row offset goes to both callbacks, so delete and restore act on the row
            // that was tapped.
            StyledDialogBuilder
                    .questionDialog(TrashFragment.this.getActivity())
                    .setMessageRes(R.string.ask_restore_delete_message)
                    .setPositiveRes(R.string.delete)
                    .setPositiveListener(new DeleteItemCallback(this, offset))
                    .setNeutralRes(R.string.action_restore)
                    .setNeutralListener(new ShareItemCallback(this, offset))
                    .show2();
        }
    }
}
