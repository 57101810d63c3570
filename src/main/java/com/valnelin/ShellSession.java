package com.valnelin;

import java.io.Closeable;
import java.io.File;

public final class ShellSession implements Closeable {

    public OutputListener outputListener;
    public File workingDir;

    /**
     * Any exception is rethrown as an unchecked ShellException. Returns this so calls can be
     * chained on one session.
     */
    public ShellSession runCommand(final String command) {
        try {
            final com.e.a.b.b_2 shell = com.e.a.a_2.b();
            if (workingDir != null) {
                // Queued on the same shell before the command so that the command runs in
                // workingDir.
                shell.a(new com.e.a.b.a_2("cd " + workingDir.getAbsolutePath()));
            }
            final com.e.a.b.a_2 cmd = new com.e.a.b.a_2(String.valueOf(command)) {
                @Override
                public void a(int id, String line) {
                    if (outputListener != null) {
                        outputListener.onOutput(line);
                    }
                    super.a(id, line);
                }
            };
            shell.a(cmd);
            com.e.a.a_2.a(shell, cmd);
            return this;
        } catch (Exception e) {
            throw new ShellException(e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            com.e.a.a_2.a();
        } catch (Exception e) {
            // Ignored
        }
    }

    public interface OutputListener {
        void onOutput(String s);
    }     

    public static final class ShellException extends RuntimeException {

        public ShellException() {
        }

        public ShellException(final Throwable cause) {
            super(cause);
        }

    }

}
