/*
 * Base class for the app's support fragments. It reports the host activity as its context and
 * closes one optional Closeable when the fragment is destroyed. When a permission request comes
 * back denied, it shows a long toast naming the first requested permission.
 */
package com.valnelin.app;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import com.valnelin.R;
import com.valnelin.utils.PlatformCompat;

import java.io.Closeable;
import java.io.IOException;

/**
 * Base abstract fragment.
 */
public abstract class BaseFragment extends Fragment {

    public final String className = this.getClass().getSimpleName();

    /**
     * Any close failure is swallowed, and the field is cleared before the superclass onDestroy
     * runs.
     */
    public Closeable closeable;

    /**
     * Returns the host activity, so the result is null while the fragment is not attached.
     */
    @Override
    public Context getContext() {
        return getActivity();
    }

    @Override
    public void onDestroy() {
        if (this.closeable != null) {
            try {
                this.closeable.close();
            } catch (IOException ignored) {
            }
        }
        this.closeable = null;
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass handler is called only on Marshmallow or newer; the toast check below
        // runs on every version.
        if (PlatformCompat.atLeastMarshmallow) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The result arrays are empty when the request was cancelled
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            // Only the first permission and its result are checked. The cast requires the host to
            // be a BaseActivity.
            Toast.makeText((BaseActivity) getActivity(), getString(R.string.toast_permission_denied,
                    permissions[0]), Toast.LENGTH_LONG).show();
        }
    }
}
