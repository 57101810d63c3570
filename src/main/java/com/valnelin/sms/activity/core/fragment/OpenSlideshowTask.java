/*
 * Runnable that opens MultimediaMessageSlideShowActivity for one message. It builds an ACTION_VIEW
 * intent, lets PlatformCompat adjust it, sets its data to an MMS content URI made from the
 * message's row id, and starts it from the fragment.
 */
package com.valnelin.sms.activity.core.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.valnelin.sms.activity.core.MultimediaMessageSlideShowActivity;
import com.valnelin.sms.data.Message;
import com.valnelin.utils.PlatformCompat;

final class OpenSlideshowTask implements Runnable {
    private final MessageListFragment fragment;
    private final Context context;
    private final Message message;

    private OpenSlideshowTask(final MessageListFragment fragment, final Context context, final Message message) {
        this.fragment = fragment;
        this.context = context;
        this.message = message;
    }

    public static Runnable create(final MessageListFragment fragment, final Context context, final Message message) {
        return new OpenSlideshowTask(fragment, context, message);
    }

    @Override
    public final void run() {
        Intent intent = new Intent(context, MultimediaMessageSlideShowActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        // setFlags overwrites every flag, so it must come before prepareIntent; called afterwards,
        // it would wipe out any flags that prepareIntent adds. SINGLE_TOP reuses an instance
        // already at the top instead of stacking another.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PlatformCompat.getInstance().prepareIntent(intent);
        intent.setData(Uri.parse("content://mms/" + message.rowId));
        fragment.startActivity(intent);
    }
}
