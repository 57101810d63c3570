/*
 * Stand-in for the root-shell library's shell: a "sh" process that runs the added commands in
 * order. Each command is followed by an echoed marker, which ends that command's output.
 */
package rootshell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Queue;

public final class Shell {

    private static final String END_MARKER = "--rootshell-command-end--";

    private final Process process;
    private final Writer input;
    private final Queue<Command> running = new ArrayDeque<>();

    Shell() throws IOException {
        process = new ProcessBuilder("sh").redirectErrorStream(true).start();
        input = new OutputStreamWriter(process.getOutputStream());
        Thread reader = new Thread(this::readOutput, "rootshell output");
        reader.setDaemon(true);
        reader.start();
    }

    public synchronized Command add(Command command) throws IOException {
        running.add(command);
        input.write(command.command + "\necho " + END_MARKER + "\n");
        input.flush();
        return command;
    }

    private void readOutput() {
        try (BufferedReader output = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            while ((line = output.readLine()) != null) {
                Command command;
                synchronized (this) {
                    command = END_MARKER.equals(line) ? running.poll() : running.peek();
                }
                if (command == null) {
                    continue;
                }
                if (END_MARKER.equals(line)) {
                    command.finish();
                } else {
                    command.commandOutput(command.id, line);
                }
            }
        } catch (IOException e) {
            // the process is gone; the commands still waiting are finished below
        }
        synchronized (this) {
            for (Command command; (command = running.poll()) != null; ) {
                command.finish();
            }
        }
    }

    void close() {
        process.destroy();
    }
}
