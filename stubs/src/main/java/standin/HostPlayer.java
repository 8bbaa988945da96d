/*
 * Stand-in server: an online Player. Chat goes to the output as "[Steve] text", the action bar
 * as "[Steve actionbar] text", sounds as "[Steve sound] key volume pitch". Op and permissions
 * live in the server (they outlast a rejoin, as ops.json and a permissions plugin would keep them).
 */
package standin;

import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

final class HostPlayer extends HostEntity.Living implements Player {

    private final String name;
    private final HostPlayerInventory inventory = new HostPlayerInventory(this);
    private final HostView own;
    private HostView view;
    boolean sneaking;

    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            String text = TextComponent.toLegacyText(components);
            server.out().print("[" + name + (position == ChatMessageType.ACTION_BAR ? " actionbar] " : "] ") + text);
        }
    };

    HostPlayer(HostServer server, String name, UUID uuid, Location location) {
        super(server, EntityType.PLAYER, location, uuid);
        this.name = name;
        this.own = new HostView(this, new HostInventory(this, 5, "Crafting"), true);
        this.view = own;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        server.out().print("[" + name + "] " + message);
    }

    /** As on a real server: whether a player of this id is online. */
    @Override
    public boolean isOnline() {
        return server.getPlayer(getUniqueId()) != null;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean isOp() {
        return server.ops.contains(getUniqueId());
    }

    @Override
    public void setOp(boolean value) {
        if (value) {
            server.ops.add(getUniqueId());
        } else {
            server.ops.remove(getUniqueId());
        }
    }

    @Override
    public boolean isPermissionSet(String node) {
        return server.plugins().permissionSet(server.permissions(getUniqueId()), isOp(), node);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.plugins().permission(server.permissions(getUniqueId()), isOp(), node);
    }

    @Override
    public boolean isSneaking() {
        return sneaking;
    }

    @Override
    public void saveData() {
        // The stand-in keeps no player files: its players live as long as the process.
    }

    @Override
    public void playSound(Location location, String sound, float volume, float pitch) {
        server.out().print("[" + name + " sound] " + sound + " " + volume + " " + pitch);
    }

    @Override
    public boolean canSee(Player player) {
        return true;
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView getOpenInventory() {
        return view;
    }

    /** Opens the inventory on top, closing what was open first. */
    @Override
    public InventoryView openInventory(Inventory inventory) {
        if (view != own) {
            closeInventory();
        }
        view = new HostView(this, (HostInventory) inventory, false);
        server.out().print("[" + name + " view] opened: " + view.getTitle());
        return view;
    }

    @Override
    public void closeInventory() {
        if (view == own) {
            return;
        }
        HostView closing = view;
        server.getPluginManager().callEvent(new InventoryCloseEvent(closing));
        // A handler may have opened another view meanwhile.
        if (view == closing) {
            view = own;
            server.out().print("[" + name + " view] closed");
        }
    }

    /** Takes over what the player's data file would keep from the last session: inventory and place. */
    void restore(HostPlayer last) {
        System.arraycopy(last.inventory.slots, 0, inventory.slots, 0, inventory.slots.length);
        inventory.setHeldItemSlot(last.inventory.getHeldItemSlot());
        location = last.location.clone();
    }

    @Override
    public String toString() {
        return "HostPlayer{" + name + "}";
    }
}
