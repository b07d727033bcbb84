// Console of the stand-in game server, not a real one: starts it with a plug-in and reads commands from standard input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Run from the server folder with the plug-in's jar or classes folder as the argument. The main
 * thread ticks about 20 times a second and handles one input line at a time between ticks.
 */
public final class Console {

    private static final String USAGE = "Commands: join <name>, quit <name>, give <name> <item> [amount], xp <name> <level>, "
            + "inv <name>, <command> [args], as <name> <command> [args], stop";

    private Console() {
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(Path.of(args[0]));

        // Input is read on its own thread, so that ticks go on while nobody types.
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line = input.readLine(); line != null; line = input.readLine()) {
                    lines.add(line.trim());
                }
            } catch (IOException ignored) {
                // The end of input and a broken input both stop the server.
            }
            lines.add("stop");
        }, "console-reader");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            // Unlike a real server, which aims at a steady 20 ticks a second, a tick follows each
            // line as soon as it is handled, so lines piped in quickly make time run faster than
            // that.
            String line = lines.poll(50, TimeUnit.MILLISECONDS);
            if ("stop".equals(line)) {
                break;
            }
            if (line != null && !line.isEmpty()) {
                try {
                    handle(server, line);
                } catch (IndexOutOfBoundsException | NumberFormatException exception) {
                    System.out.println(USAGE);
                }
            }
            server.tick();
        }
        server.stop();
    }

    private static void handle(StandInServer server, String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> server.join(words[1]);
            case "quit", "give", "xp", "inv", "as" -> handlePlayer(server, words);
            default -> {
                if (!server.dispatch(server.console, line)) {
                    System.out.println("Unknown command: " + words[0] + ". " + USAGE);
                }
            }
        }
    }

    private static void handlePlayer(StandInServer server, String[] words) {
        Player player = Bukkit.getPlayerExact(words[1]);
        if (player == null) {
            System.out.println(words[1] + " is not online.");
            return;
        }
        switch (words[0]) {
            case "quit" -> server.quit(player);
            case "give" -> give(player, new ItemStack(words[2], words.length > 3 ? Integer.parseInt(words[3]) : 1));
            case "xp" -> player.setLevel(Integer.parseInt(words[2]));
            case "inv" -> show(player);
            default -> {
                if (!server.dispatch(player, String.join(" ", Arrays.copyOfRange(words, 2, words.length)))) {
                    System.out.println("Unknown command: " + words[2]);
                }
            }
        }
    }

    /**
     * Puts the item into the first empty storage slot, 0 to 35.
     */
    private static void give(Player player, ItemStack item) {
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < 36; slot++) {
            if (contents[slot] == null) {
                player.getInventory().setItem(slot, item);
                return;
            }
        }
        System.out.println(player.getName() + " has no empty slot.");
    }

    private static void show(Player player) {
        showSlots(player.getName() + " inventory:", player.getInventory().getContents());
        showSlots(player.getName() + " ender chest:", player.getEnderChest().getContents());
        System.out.println("level " + player.getLevel() + ", exp " + player.getExp() + ", game mode " + player.getGameMode()
                + ", health " + player.getHealth() + ", food " + player.getFoodLevel());
    }

    private static void showSlots(String title, ItemStack[] slots) {
        System.out.println(title);
        for (int slot = 0; slot < slots.length; slot++) {
            if (slots[slot] != null) {
                System.out.println("  slot " + slot + ": " + slots[slot].type() + " x" + slots[slot].amount());
            }
        }
    }
}
