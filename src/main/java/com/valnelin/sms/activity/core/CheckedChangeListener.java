/*
 * Keeps a scheduled-message row's checkbox in step with the activity's shared selection set. Each
 * check change flips the row's key in or out of that set and asks the options menu to refresh, so
 * the delete action appears or hides.
 */
package com.valnelin.sms.activity.core;

import android.widget.CompoundButton;

import com.valnelin.sms.data.Message;

final class CheckedChangeListener implements CompoundButton.OnCheckedChangeListener {

    private final ScheduledMessagesListActivity.ScheduleAdapter adapter;

    private final ScheduledMessagesListActivity.ViewHolder holder;

    private CheckedChangeListener(ScheduledMessagesListActivity.ScheduleAdapter adapter, ScheduledMessagesListActivity.ViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    public static CompoundButton.OnCheckedChangeListener create(ScheduledMessagesListActivity.ScheduleAdapter adapter, ScheduledMessagesListActivity.ViewHolder holder) {
        return new CheckedChangeListener(adapter, holder);
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final Message.MessageKey message = (Message.MessageKey) adapter.getItem(holder.getPosition());
        if (adapter.activity.selectedMessages.contains(message)) {
            adapter.activity.selectedMessages.remove(message);
        } else {
            adapter.activity.selectedMessages.add(message);
        }

        adapter.activity.supportInvalidateOptionsMenu();
    }
}
