/*
 * Hands content view creation to a factory supplied at construction. createView passes the
 * context, inflater and parent through unchanged and returns whatever view the factory builds. The
 * factory is held in a package-visible field.
 */
package com.valnelin.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Dialog fragment whose content view is created by a {@link DialogBuilder.CustomViewFactory}.
 */
public final class DialogOptionsAdapter extends CustomViewDialogFragment {

    final DialogBuilder.CustomViewFactory customViewFactory;

    public DialogOptionsAdapter(DialogBuilder.CustomViewFactory customViewFactory) {
        this.customViewFactory = customViewFactory;
    }

    @Override
    protected final View createView(Context context, LayoutInflater inflater, ViewGroup parent) {
        return customViewFactory.createView(context, inflater, parent);
    }
}
