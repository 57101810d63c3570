package com.valnelin.app;

/**
 * Shows the dialog of the given builder when run.
 */
public final class ShowDialogRunnable implements Runnable {

    private final StyledDialogBuilder builder;

    private ShowDialogRunnable(StyledDialogBuilder builder) {
        this.builder = builder;
    }

    public static Runnable create(StyledDialogBuilder builder) {
        return new ShowDialogRunnable(builder);
    }

    /**
     * Each run calls show2 again, which removes any dialog already shown under the same tag first.
     */
    @Override
    public final void run() {
        builder.show2();
    }
}
