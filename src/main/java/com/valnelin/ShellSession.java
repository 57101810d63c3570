/*
 * Runs one command at a time on the rootshell library's shell, first changing to workingDir when
 * it is set. It blocks until the command completes and forwards each output line to
 * outputListener. Any failure is wrapped in the unchecked ShellException, and close calls
 * closeAllShells while ignoring any error.
 */
package com.valnelin;

import java.io.Closeable;
import java.io.File;

public final class ShellSession implements Closeable {

    public OutputListener outputListener;
    public File workingDir;

    public ShellSession runCommand(final String command) {
        try {
            final rootshell.Shell shell = rootshell.RootShell.getShell();
            if (workingDir != null) {
                // Each single quote in the path becomes '\'' so that the quoted cd argument stays
                // intact. For example, /a'b is sent as '/a'\''b'.
                shell.add(new rootshell.Command("cd '" + workingDir.getAbsolutePath().replace("'", "'\\''") + "'"));
            }
            // String.valueOf turns a null command into the text "null" instead of failing at this
            // point.
            final rootshell.Command cmd = new rootshell.Command(String.valueOf(command)) {
                @Override
                public void commandOutput(int id, String line) {
                    if (outputListener != null) {
                        outputListener.onOutput(line);
                    }
                    // The super call keeps the library's own handling of each line after the
                    // listener has seen it.
                    super.commandOutput(id, line);
                }
            };
            shell.add(cmd);
            rootshell.RootShell.waitForCommand(shell, cmd);
            // Returned only after waitForCommand, which lets calls be chained in order.
            return this;
        } catch (Exception e) {
            throw new ShellException(e);
        }
    }

    @Override
    public synchronized void close() {
        try {
            rootshell.RootShell.closeAllShells();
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
