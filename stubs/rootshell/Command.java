/*
 * Stand-in for the root-shell library's command: one command line whose output lines reach
 * commandOutput, one at a time.
 */
package rootshell;

public class Command {

    private static int nextId;

    final int id;
    final String command;
    private boolean finished;

    public Command(String command) {
        synchronized (Command.class) {
            this.id = nextId++;
        }
        this.command = command;
    }

    public void commandOutput(int id, String line) {
    }

    synchronized void finish() {
        finished = true;
        notifyAll();
    }

    synchronized void waitForFinish() throws InterruptedException {
        while (!finished) {
            wait();
        }
    }
}
