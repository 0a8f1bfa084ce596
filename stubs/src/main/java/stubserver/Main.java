// Stand-in for the Paper server (stubs/): its console. Runs the plug-in jars named on the command line.
package stubserver;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;

import org.bukkit.entity.Player;

/**
 * Reads console lines: "/command" runs as the console, "join NAME" and "quit NAME" move players,
 * "NAME /command" runs as that player, "tab /command" prints the completions, "stop" (or the end of
 * the input) disables the plug-ins and exits. The main thread ticks 20 times a second.
 */
public final class Main {

    private static volatile boolean running = true;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StubServer server = new StubServer(new File("plugins"));
        for (String jar : args) {
            server.load(new File(jar));
        }
        Thread reader = new Thread(() -> readConsole(server), "Console");
        reader.setDaemon(true);
        reader.start();
        while (running) {
            server.tick();
            // Each tick is followed by a fixed 50 ms sleep, so slow tasks lengthen it; Paper times
            // its ticks against the clock, 20 a second.
            Thread.sleep(50);
        }
        server.shutdown();
        server.print("[server] Stopped");
        System.exit(0);
    }

    private static void readConsole(StubServer server) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while (running && (line = in.readLine()) != null) {
                // A "tab" line keeps its trailing space: it starts the empty word to complete.
                String command = line.trim().startsWith("tab ") ? line.stripLeading() : line.trim();
                CountDownLatch handled = new CountDownLatch(1);
                server.runTask(null, () -> {
                    handle(server, command);
                    handled.countDown();
                });
                handled.await();
                // Lets the plug-in's replies from its worker arrive before the next line.
                Thread.sleep(300);
            }
        } catch (Exception e) {
            server.print("[server] Console closed: " + e);
        }
        running = false;
    }

    private static void handle(StubServer server, String line) {
        String[] words = line.split(" ", 2);
        if (line.isEmpty()) {
            return;
        }
        if (line.startsWith("/")) {
            server.dispatchCommand(server.getConsoleSender(), line.substring(1));
        } else if (line.equals("stop")) {
            // Paper's stop is a command; here only the bare line "stop" stops, while "/stop" goes
            // to dispatchCommand and is only printed unless a plug-in declares it.
            running = false;
        } else if (words.length < 2) {
            server.print("[server] Unknown input: " + line);
        } else if (words[0].equals("join")) {
            server.join(words[1]);
        } else if (words[0].equals("quit")) {
            server.quit(words[1]);
        } else if (words[0].equals("tab")) {
            server.print("[tab] " + server.tabComplete(server.getConsoleSender(), unslash(words[1])));
        } else {
            Player player = server.getPlayerExact(words[0]);
            if (player == null) {
                server.print("[server] " + words[0] + " is not online");
            } else {
                server.print("[" + player.getName() + "] issued " + words[1]);
                server.dispatchCommand(player, unslash(words[1]));
            }
        }
    }

    private static String unslash(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }
}
