/*
 * Stand-in for the root-shell library that ShellSession was written against (not served by a
 * registry). It runs commands through one plain "sh" process, without root.
 */
package rootshell;

import java.io.IOException;

public final class RootShell {

    private static Shell shell;

    public static synchronized Shell getShell() throws IOException {
        if (shell == null) {
            shell = new Shell();
        }
        return shell;
    }

    public static void waitForCommand(Shell shell, Command command) throws InterruptedException {
        command.waitForFinish();
    }

    public static synchronized void closeAllShells() {
        if (shell != null) {
            shell.close();
            shell = null;
        }
    }
}
