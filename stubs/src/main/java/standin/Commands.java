/*
 * Stand-in server: runs one console line (the commands of STANDIN.md part 2) on the main thread,
 * firing the event a real server fires for each action and printing the outcome. Shared by the
 * console and the tests.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Pig;
import org.bukkit.entity.PigZombie;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockDispenseEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityChangeBlockEvent;
import org.bukkit.event.entity.EntityCombustEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDropItemEvent;
import org.bukkit.event.entity.EntityPortalEvent;
import org.bukkit.event.entity.EntityTeleportEvent;
import org.bukkit.event.entity.EntityTransformEvent;
import org.bukkit.event.entity.PigZapEvent;
import org.bukkit.event.entity.PlayerLeashEntityEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerShearEntityEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.util.Vector;

/**
 * Turns each console line into a player or console command or a world action, builds the Spigot
 * event a real server would raise for it, calls that event through the plugin manager and prints
 * the outcome. Bad input comes back as a printed [host] line, not an exception. Unlike a real
 * server, it mostly only fires the events: block setting, spawn-egg hatching and item drops are
 * the only outcomes it acts out, so most allowed actions change nothing in the world.
 */
final class Commands {

    private static final String HELP = "commands: join <player> [op] [bedrock] | quit <player> | op <player> true|false"
            + " | perm <player> <node> true|false|unset | <player>: /<command> | console: <command>"
            + " | tab <player|console> <line> | give <player> <material> [amount] | hold <player> <0-8>"
            + " | inv <player> | view <player> | click <player> top|inv <slot> [left|right|shift_left|shift_right|number_key [key]]"
            + " | close <player> | use <player> air|<x> <y> <z> <face> [offhand] [sneak] | place <player> <x> <y> <z>"
            + " | dispense <player> | block <x> <y> <z> <material> | entities | interact <player> <entity> [offhand] [sneak]"
            + " | hurt <entity> | shield <entity> combust|transform|pigzap|teleport|portal|drop|changeblock|leash|shear"
            + " | chunk unload|load <x> <z> | money <player> [amount] | papi <player> <text> | wait <seconds> | restart | stop";

    private final Host host;
    private final HostServer server;
    /** Everyone who has joined, by lower-case name: the last session, whose data a rejoin takes over. */
    private final Map<String, HostPlayer> known = new LinkedHashMap<>();

    /** A line the host cannot run; its message is printed. */
    private static final class Refused extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Refused(String message) {
            super(message);
        }
    }

    Commands(Host host, HostServer server) {
        this.host = host;
        this.server = server;
    }

    void run(String line) {
        String text = line.strip();
        if (text.isEmpty() || text.startsWith("#")) {
            return;
        }
        try {
            String[] words = text.split("\\s+");
            if (words[0].endsWith(":")) {
                command(words[0].substring(0, words[0].length() - 1), text.substring(words[0].length()).strip());
                return;
            }
            switch (words[0].toLowerCase(Locale.ROOT)) {
                case "join" -> join(arg(words, 1), flag(words, "op"), flag(words, "bedrock"));
                case "quit" -> quit(online(arg(words, 1)));
                case "op" -> op(online(arg(words, 1)), bool(arg(words, 2)));
                case "perm" -> perm(arg(words, 1), arg(words, 2), arg(words, 3));
                case "tab" -> tab(arg(words, 1), rest(line, 2));
                case "give" -> give(online(arg(words, 1)), arg(words, 2), words.length > 3 ? number(words[3]) : 1);
                case "hold" -> hold(online(arg(words, 1)), number(arg(words, 2)));
                case "inv" -> inv(online(arg(words, 1)));
                case "view" -> view(online(arg(words, 1)));
                case "click" -> click(online(arg(words, 1)), arg(words, 2), number(arg(words, 3)),
                        words.length > 4 ? words[4] : "left", words.length > 5 ? number(words[5]) : 0);
                case "close" -> close(online(arg(words, 1)));
                case "use" -> use(online(arg(words, 1)), words);
                case "place" -> place(online(arg(words, 1)), block(words, 2));
                case "dispense" -> dispense(online(arg(words, 1)));
                case "block" -> setBlock(block(words, 1), arg(words, 4));
                case "entities" -> entities();
                case "interact" -> interact(online(arg(words, 1)), entity(arg(words, 2)), flag(words, "offhand"), flag(words, "sneak"));
                case "hurt" -> hurt(entity(arg(words, 1)));
                case "shield" -> shield(entity(arg(words, 1)), arg(words, 2));
                case "chunk" -> chunk(arg(words, 1), number(arg(words, 2)), number(arg(words, 3)));
                case "money" -> money(arg(words, 1), words.length > 2 ? words[2] : null);
                case "papi" -> papi(arg(words, 1), rest(line, 2));
                case "wait" -> host.advance((int) Math.round(Double.parseDouble(arg(words, 1)) * 20));
                case "restart" -> restart();
                case "stop" -> stop();
                case "help" -> say(HELP);
                default -> say("unknown command '" + words[0] + "'; type help");
            }
        } catch (Refused refused) {
            say(refused.getMessage());
        } catch (NumberFormatException bad) {
            say("not a number: " + bad.getMessage());
        }
    }

    // ------------------------------------------------------------- players ---

    private void join(String name, boolean op, boolean bedrock) {
        if (server.getPlayerExact(name) != null) {
            throw new Refused(name + " is already online");
        }
        UUID offline = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // A Bedrock player's id has its upper 64 bits zero.
        UUID uuid = bedrock ? new UUID(0, offline.getLeastSignificantBits()) : offline;
        if (op) {
            server.ops.add(uuid);
        }
        join(name, uuid);
    }

    private void join(String name, UUID uuid) {
        HostPlayer player = new HostPlayer(server, name, uuid, new Location(server.world(), 0.5, HostWorld.FLOOR + 1, 0.5));
        HostPlayer last = known.get(name.toLowerCase(Locale.ROOT));
        if (last != null && last.getUniqueId().equals(uuid)) {
            player.restore(last);
        }
        known.put(name.toLowerCase(Locale.ROOT), player);
        server.join(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, "\u00a7e" + name + " joined the game");
        server.getPluginManager().callEvent(event);
        chat(event.getJoinMessage());
    }

    private void quit(HostPlayer player) {
        player.closeInventory();
        PlayerQuitEvent event = new PlayerQuitEvent(player, "\u00a7e" + player.getName() + " left the game");
        server.getPluginManager().callEvent(event);
        server.leave(player);
        chat(event.getQuitMessage());
    }

    private void op(HostPlayer player, boolean op) {
        player.setOp(op);
        say(player.getName() + (op ? " is an operator now" : " is no operator now"));
    }

    private void perm(String name, String node, String value) {
        HostPlayer player = online(name);
        Map<String, Boolean> set = server.permissions(player.getUniqueId());
        if (value.equalsIgnoreCase("unset")) {
            set.remove(node);
        } else {
            set.put(node, bool(value));
        }
        say(name + " " + node + " = " + value.toLowerCase(Locale.ROOT));
    }

    /** The online player, else the last one of that name, else null. */
    HostPlayer player(String name) {
        HostPlayer online = (HostPlayer) server.getPlayerExact(name);
        return online != null ? online : known.get(name.toLowerCase(Locale.ROOT));
    }

    private HostPlayer online(String name) {
        HostPlayer player = (HostPlayer) server.getPlayerExact(name);
        if (player == null) {
            throw new Refused(name + " is not online");
        }
        return player;
    }

    // ------------------------------------------------------------ commands ---

    private void command(String who, String line) {
        CommandSender sender = who.equalsIgnoreCase("console") ? server.getConsoleSender() : online(who);
        if (sender instanceof HostPlayer && !line.startsWith("/")) {
            throw new Refused("a player's command starts with /");
        }
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ");
        String label = parts[0].toLowerCase(Locale.ROOT);
        PluginCommand command = server.getPluginCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        try {
            command.execute(sender, label, Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable failure) {
            server.getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getDescription().getFullName(), failure);
            sender.sendMessage("\u00a7cAn internal error occurred while attempting to perform this command");
        }
    }

    private void tab(String who, String line) {
        CommandSender sender = who.equalsIgnoreCase("console") ? server.getConsoleSender() : online(who);
        String[] parts = (line.startsWith("/") ? line.substring(1) : line).split(" ", -1);
        PluginCommand command = server.getPluginCommand(parts[0]);
        List<String> completions = command == null || !command.testPermissionSilent(sender) ? null
                : command.tabComplete(sender, parts[0].toLowerCase(Locale.ROOT), Arrays.copyOfRange(parts, 1, parts.length));
        print("[tab] " + (completions == null || completions.isEmpty() ? "(none)" : String.join(", ", completions)));
    }

    // ----------------------------------------------------------- inventory ---

    private void give(HostPlayer player, String name, int amount) {
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isItem()) {
            throw new Refused("unknown item " + name);
        }
        for (ItemStack overflow : player.getInventory().addItem(new ItemStack(material, amount)).values()) {
            server.world().dropItemNaturally(player.getLocation(), overflow);
        }
        say("gave " + amount + " " + material + " to " + player.getName());
    }

    private void hold(HostPlayer player, int slot) {
        player.getInventory().setHeldItemSlot(slot);
        ItemStack held = player.getInventory().getItem(slot);
        say(player.getName() + " holds slot " + slot + ": " + (held == null ? "nothing" : item(held)));
    }

    private void inv(HostPlayer player) {
        print("[inv] " + player.getName() + " holds slot " + player.getInventory().getHeldItemSlot());
        ItemStack[] contents = player.getInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                print("[inv] " + slot + ": " + item(contents[slot]));
            }
        }
    }

    private void view(HostPlayer player) {
        HostView view = (HostView) player.getOpenInventory();
        if (view.own) {
            print("[view] nothing open");
            return;
        }
        print("[view] " + view.getTitle());
        ItemStack[] contents = view.getTopInventory().getContents();
        for (int slot = 0; slot < contents.length; slot++) {
            if (contents[slot] != null) {
                print("[view] " + slot + ": " + item(contents[slot]));
            }
        }
    }

    private void click(HostPlayer player, String where, int slot, String how, int key) {
        HostView view = (HostView) player.getOpenInventory();
        boolean top = where.equalsIgnoreCase("top");
        int raw = top ? slot : view.rawSlotOf(slot);
        if (!top && !where.equalsIgnoreCase("inv")) {
            throw new Refused("click top or inv");
        }
        if (raw < 0 || top && slot >= view.getTopInventory().getSize() || !top && (slot < 0 || slot > 40)) {
            throw new Refused("slot " + slot + " is not in that view");
        }
        ClickType click = switch (how.toLowerCase(Locale.ROOT)) {
            case "left" -> ClickType.LEFT;
            case "right" -> ClickType.RIGHT;
            case "shift_left" -> ClickType.SHIFT_LEFT;
            case "shift_right" -> ClickType.SHIFT_RIGHT;
            case "number_key" -> ClickType.NUMBER_KEY;
            default -> throw new Refused("click with left, right, shift_left, shift_right or number_key");
        };
        SlotType type = top ? (view.own ? (slot == 0 ? SlotType.RESULT : SlotType.CRAFTING) : SlotType.CONTAINER)
                : slot < 9 ? SlotType.QUICKBAR : slot < 36 ? SlotType.CONTAINER : SlotType.ARMOR;
        ItemStack current = view.getItem(raw);
        InventoryAction action;
        if (click == ClickType.NUMBER_KEY) {
            action = current == null && player.getInventory().getItem(key) == null ? InventoryAction.NOTHING : InventoryAction.HOTBAR_SWAP;
        } else if (current == null) {
            action = InventoryAction.NOTHING;
        } else {
            action = click == ClickType.LEFT ? InventoryAction.PICKUP_ALL
                    : click == ClickType.RIGHT ? InventoryAction.PICKUP_HALF : InventoryAction.MOVE_TO_OTHER_INVENTORY;
        }
        InventoryClickEvent event = click == ClickType.NUMBER_KEY
                ? new InventoryClickEvent(view, type, raw, click, action, key)
                : new InventoryClickEvent(view, type, raw, click, action);
        server.getPluginManager().callEvent(event);
        // The stand-in moves no items itself; it only tells when the server would have.
        if (!event.isCancelled() && action != InventoryAction.NOTHING) {
            print("[click] not cancelled: " + action);
        }
    }

    private void close(HostPlayer player) {
        if (((HostView) player.getOpenInventory()).own) {
            throw new Refused(player.getName() + " has nothing open");
        }
        player.closeInventory();
    }

    // ------------------------------------------------------- blocks, items ---

    private void use(HostPlayer player, String[] words) {
        boolean air = arg(words, 2).equalsIgnoreCase("air");
        Block block = air ? null : block(words, 2);
        BlockFace face = air ? null : face(arg(words, 5));
        EquipmentSlot hand = flag(words, "offhand") ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
        int slot = hand == EquipmentSlot.HAND ? player.getInventory().getHeldItemSlot() : HostPlayerInventory.OFF_HAND;
        ItemStack item = player.getInventory().getItem(slot);
        player.sneaking = flag(words, "sneak");
        try {
            PlayerInteractEvent event = new PlayerInteractEvent(player, air ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                    item, block, face == null ? BlockFace.SELF : face, hand);
            server.getPluginManager().callEvent(event);
            print("[use] item use " + (event.useItemInHand() == Event.Result.DENY ? "denied" : "allowed")
                    + ", block use " + (event.useInteractedBlock() == Event.Result.DENY ? "denied" : "allowed"));
            // Vanilla: a block that opens takes the click unless the player sneaks; else a spawn egg hatches.
            boolean opens = block != null && block.getType().isInteractable() && !player.sneaking
                    && event.useInteractedBlock() != Event.Result.DENY;
            // Unlike a real server, a right click with a block item places nothing here; only a
            // spawn egg has an outcome.
            if (block != null && !opens && event.useItemInHand() != Event.Result.DENY) {
                hatch(player, slot, block.getRelative(face).getLocation().add(0.5, 0, 0.5), false);
            }
        } finally {
            player.sneaking = false;
        }
    }

    private void place(HostPlayer player, Block block) {
        int slot = player.getInventory().getHeldItemSlot();
        ItemStack item = held(player, slot);
        // Unlike a real server, the block placed against is always the one below, and canBuild is
        // always passed as true, whatever spot is chosen.
        BlockPlaceEvent event = new BlockPlaceEvent(block, ((HostWorld.HostBlock) block).state(),
                block.getRelative(BlockFace.DOWN), item, player, true, EquipmentSlot.HAND);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            print("[place] cancelled");
        } else if (item.getType().isBlock()) {
            block.setType(item.getType());
            take(player, slot);
            print("[place] " + item.getType() + " placed at " + block.getX() + " " + block.getY() + " " + block.getZ());
        } else {
            print("[place] not cancelled (" + item.getType() + " is no block)");
        }
    }

    /** The held item goes into a dispenser next to the player, which fires it. */
    private void dispense(HostPlayer player) {
        int slot = player.getInventory().getHeldItemSlot();
        ItemStack item = held(player, slot);
        // A real dispenser fires from its own contents. Here the dispenser is set one block east
        // of the player's block and the item comes from the player's held slot, so a spawn egg
        // hatches, or any other item drops, in front of it at the player's cost.
        Block dispenser = player.getLocation().getBlock().getRelative(BlockFace.EAST);
        dispenser.setType(Material.DISPENSER);
        ItemStack one = item.clone();
        one.setAmount(1);
        BlockDispenseEvent event = new BlockDispenseEvent(dispenser, one, new Vector(1, 0, 0));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            print("[dispense] cancelled");
            return;
        }
        print("[dispense] dispensed " + item(one));
        Location front = dispenser.getRelative(BlockFace.EAST).getLocation().add(0.5, 0, 0.5);
        if (!hatch(player, slot, front, false)) {
            take(player, slot);
            server.world().dropItemNaturally(front, one);
        }
    }

    /** Vanilla use of a spawn egg: the mob appears and one egg is used. False for anything else. */
    private boolean hatch(HostPlayer player, int slot, Location at, boolean baby) {
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null || !item.getType().name().endsWith("_SPAWN_EGG")) {
            return false;
        }
        EntityType type;
        try {
            type = EntityType.valueOf(item.getType().name().replace("_SPAWN_EGG", ""));
        } catch (IllegalArgumentException unknown) {
            return false;
        }
        Entity mob = server.world().spawn(at, type.getEntityClass(), null);
        if (baby) {
            ((HostEntity.Mob) HostWorld.body(mob)).setBaby();
        }
        take(player, slot);
        print("[world] " + type + " #" + HostWorld.body(mob).id + " hatched from " + item.getType() + " at " + place(at));
        return true;
    }

    private ItemStack held(HostPlayer player, int slot) {
        ItemStack item = player.getInventory().getItem(slot);
        if (item == null) {
            throw new Refused(player.getName() + " holds nothing");
        }
        return item;
    }

    private static void take(HostPlayer player, int slot) {
        ItemStack item = player.getInventory().getItem(slot);
        item.setAmount(item.getAmount() - 1);
        player.getInventory().setItem(slot, item);
    }

    private void setBlock(Block block, String name) {
        Material material = Material.matchMaterial(name);
        if (material == null || !material.isBlock()) {
            throw new Refused("unknown block " + name);
        }
        block.setType(material);
        say("block " + block.getX() + " " + block.getY() + " " + block.getZ() + " is " + material);
    }

    // ------------------------------------------------------------ entities ---

    private void entities() {
        List<Entity> all = server.world().entities();
        if (all.isEmpty()) {
            print("[entities] none");
        }
        for (Entity entity : all) {
            print("[entities] " + HostWorld.body(entity).describe() + (entity instanceof HostPlayer player ? " " + player.getName() : ""));
        }
    }

    private void interact(HostPlayer player, Entity entity, boolean offhand, boolean sneak) {
        EquipmentSlot hand = offhand ? EquipmentSlot.OFF_HAND : EquipmentSlot.HAND;
        player.sneaking = sneak;
        try {
            PlayerInteractEntityEvent event = new PlayerInteractEntityEvent(player, entity, hand);
            server.getPluginManager().callEvent(event);
            print("[interact] " + (event.isCancelled() ? "cancelled" : "not cancelled"));
            int slot = offhand ? HostPlayerInventory.OFF_HAND : player.getInventory().getHeldItemSlot();
            ItemStack item = player.getInventory().getItem(slot);
            // Vanilla: a spawn egg of the clicked mob's kind makes a baby of it.
            if (!event.isCancelled() && item != null && item.getType().name().equals(entity.getType() + "_SPAWN_EGG")) {
                hatch(player, slot, entity.getLocation(), true);
            }
        } finally {
            player.sneaking = false;
        }
    }

    private void hurt(Entity entity) {
        // A real attack raises EntityDamageByEntityEvent naming the attacker. Here the damage is
        // always 1.0 with no attacker, and this method leaves the entity's health as it is.
        EntityDamageEvent event = new EntityDamageEvent(entity, EntityDamageEvent.DamageCause.ENTITY_ATTACK, 1.0);
        server.getPluginManager().callEvent(event);
        print("[hurt] " + (event.isCancelled() ? "cancelled" : "#" + HostWorld.body(entity).id + " took " + event.getDamage() + " damage"));
    }

    /** Fires the event of a natural or player effect on the entity and tells whether it was cancelled. */
    private void shield(Entity entity, String effect) {
        Location at = entity.getLocation();
        HostWorld world = server.world();
        // The event values are fixed rather than worked out as a real server would: 8 seconds of
        // fire, a teleport 8 blocks along x, a portal 100 blocks up, an egg as the drop and dirt
        // as the changed block.
        Event event = switch (effect.toLowerCase(Locale.ROOT)) {
            case "combust" -> new EntityCombustEvent(entity, 8);
            case "transform" -> new EntityTransformEvent(entity, List.of(world.create(at, entity.getType().getEntityClass())),
                    EntityTransformEvent.TransformReason.UNKNOWN);
            case "pigzap" -> {
                if (!(entity instanceof Pig pig)) {
                    throw new Refused("#" + HostWorld.body(entity).id + " is no pig");
                }
                yield new PigZapEvent(pig, world.create(at, LightningStrike.class), world.create(at, PigZombie.class));
            }
            case "teleport" -> new EntityTeleportEvent(entity, at, at.clone().add(8, 0, 0));
            case "portal" -> new EntityPortalEvent(entity, at, at.clone().add(0, 0, 100));
            case "drop" -> new EntityDropItemEvent(entity, new HostEntity.Dropped(server, at, new ItemStack(Material.EGG)));
            case "changeblock" -> new EntityChangeBlockEvent(entity, at.getBlock().getRelative(BlockFace.DOWN), () -> Material.DIRT);
            case "leash" -> new PlayerLeashEntityEvent(entity, anyone(), anyone(), EquipmentSlot.HAND);
            case "shear" -> new PlayerShearEntityEvent(anyone(), entity, anyone().getInventory().getItemInMainHand(), EquipmentSlot.HAND);
            default -> throw new Refused("shield with combust, transform, pigzap, teleport, portal, drop, changeblock, leash or shear");
        };
        server.getPluginManager().callEvent(event);
        print("[shield] " + effect.toLowerCase(Locale.ROOT) + (((Cancellable) event).isCancelled() ? " cancelled" : " not cancelled"));
    }

    /** The player who leashes or shears: the first one online. */
    private HostPlayer anyone() {
        if (server.players().isEmpty()) {
            throw new Refused("a player must be online");
        }
        return server.players().get(0);
    }

    private void chunk(String what, int x, int z) {
        boolean unload = what.equalsIgnoreCase("unload");
        if (!unload && !what.equalsIgnoreCase("load")) {
            throw new Refused("chunk unload or load");
        }
        int entities = unload ? server.world().unload(x, z) : server.world().load(x, z);
        print("[world] chunk " + x + " " + z + (entities < 0 ? (unload ? " is not loaded" : " is loaded already")
                : (unload ? " unloaded, " : " loaded, ") + entities + " entities"));
    }

    // ----------------------------------------------------- money, placeholders ---

    private void money(String name, String amount) {
        HostPlayer player = player(name);
        UUID id = player != null ? player.getUniqueId()
                : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        VaultPlugin.Bank bank = (VaultPlugin.Bank) host.economy();
        if (amount != null) {
            bank.set(id, Double.parseDouble(amount));
        }
        print("[money] " + name + " " + String.format(Locale.ROOT, "%,.2f", bank.balance(id)));
    }

    private void papi(String name, String text) {
        HostPlayer player = player(name);
        if (player == null) {
            throw new Refused(name + " has never joined");
        }
        print("[papi] " + PlaceholderAPI.setPlaceholders(player, text));
    }

    // ----------------------------------------------------------- lifecycle ---

    /** As a server restart: everyone quits, the plugins go down and up again, everyone joins again. */
    private void restart() {
        List<HostPlayer> players = server.players();
        stop();
        say("restarting");
        host.start();
        for (HostPlayer player : players) {
            join(player.getName(), player.getUniqueId());
        }
    }

    private void stop() {
        for (HostPlayer player : server.players()) {
            quit(player);
        }
        host.shutdown();
    }

    // ------------------------------------------------------------- helpers ---

    private void print(String line) {
        server.out().print(line);
    }

    private void say(String line) {
        print("[host] " + line);
    }

    private void chat(String message) {
        if (message != null && !message.isEmpty()) {
            print("[chat] " + message);
        }
    }

    private static String arg(String[] words, int index) {
        if (index >= words.length) {
            throw new Refused("missing argument; type help");
        }
        return words[index];
    }

    /** The words after the first n of the line, spaces kept (a trailing space matters to tab). */
    private static String rest(String line, int n) {
        String text = line.stripLeading();
        for (int i = 0; i < n; i++) {
            int space = text.indexOf(' ');
            if (space < 0) {
                throw new Refused("missing argument; type help");
            }
            text = text.substring(space + 1).stripLeading();
        }
        return text;
    }

    private static boolean flag(String[] words, String name) {
        for (int i = 2; i < words.length; i++) {
            if (words[i].equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }

    private static boolean bool(String value) {
        if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) {
            throw new Refused("true or false, not " + value);
        }
        return Boolean.parseBoolean(value);
    }

    private static int number(String value) {
        return Integer.parseInt(value);
    }

    private Block block(String[] words, int from) {
        return server.world().getBlockAt(number(arg(words, from)), number(arg(words, from + 1)), number(arg(words, from + 2)));
    }

    private static BlockFace face(String name) {
        try {
            return BlockFace.valueOf(name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException bad) {
            throw new Refused("face is one of up, down, north, south, east, west");
        }
    }

    private Entity entity(String id) {
        Entity entity = server.world().entity(number(id.startsWith("#") ? id.substring(1) : id));
        if (entity == null) {
            throw new Refused("no entity " + id + "; type entities");
        }
        return entity;
    }

    /** An item as one line: material, amount, name, lore and glow. */
    static String item(ItemStack stack) {
        StringBuilder line = new StringBuilder(stack.getType().name());
        if (stack.getAmount() != 1) {
            line.append(" x").append(stack.getAmount());
        }
        ItemMeta meta = stack.getItemMeta();
        if (meta != null) {
            if (meta.hasDisplayName()) {
                line.append(" \"").append(meta.getDisplayName()).append('"');
            }
            if (meta.hasLore()) {
                for (String lore : meta.getLore()) {
                    line.append(" | ").append(lore);
                }
            }
            if (meta.hasEnchants()) {
                line.append(" +glow");
            }
        }
        return line.toString();
    }

    static String place(Location at) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f", at.getX(), at.getY(), at.getZ());
    }
}
