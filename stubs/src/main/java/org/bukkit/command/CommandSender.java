// Stand-in of the Bukkit API, not the real one: whoever runs a command, the console or a player.
package org.bukkit.command;

public interface CommandSender {

    boolean hasPermission(String permission);

    void sendMessage(String message);
}
