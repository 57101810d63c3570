/*
 * Shared dialog result listener. It builds a market intent for a fixed package and starts it, via
 * IntentUtils.startActivitySafely, from the host activity of the dialog that produced the result.
 */
package com.valnelin.app;

import com.valnelin.utils.IntentUtils;

final class SmsDebugListener implements BaseDialogFragment.DialogResultListener {

    private static final SmsDebugListener instance = new SmsDebugListener();

    private SmsDebugListener() {}

    public static BaseDialogFragment.DialogResultListener getInstance() {
        return instance;
    }

    @Override
    public final void onDialogResult(BaseDialogFragment fragment) {
        IntentUtils.startActivitySafely(fragment.getHostActivity(), IntentUtils.marketIntent("com.valnelin.sms.debug"));
    }
}
