/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.Player: an online player; the host implements it. */
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;

public interface Player extends HumanEntity, OfflinePlayer {

    boolean isSneaking();

    /** Writes the player's data (inventory and so on) to disk now. */
    void saveData();

    /** Plays the sound with that key ("minecraft:..." or a plain key) at the location, for this player. */
    void playSound(Location location, String sound, float volume, float pitch);

    boolean canSee(Player player);

    Spigot spigot();

    /** Spigot's additions; the host subclasses it. */
    class Spigot {

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
