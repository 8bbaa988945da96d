/*
 * Runs the pet feature. All pet records are read into memory once at start, and each online
 * player's hatchery is loaded when they join; commands and menu clicks then change those records
 * and write them back to storage. A once-a-second timer settles the work of every placed pet,
 * saves those that earned something, keeps or removes their world bodies, and on every second run
 * refreshes the pet menus players have open. applySettings swaps each setting in as a whole value,
 * so the tick and the commands always read a complete value. A change to one pet or hatchery
 * happens under a lock on that object, and the save takes the same lock. Most commands first call
 * usable, which stops with a message when pets are disabled, not permitted or not loaded yet.
 */
package net.beltaza.eggs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import net.beltaza.eggs.lib.economy.EconomyHook;
import net.beltaza.eggs.lib.gui.Menu;
import net.beltaza.eggs.lib.platform.Scheduler;
import net.beltaza.eggs.lib.text.Placeholders;
import net.beltaza.eggs.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;

/** The running pets system: the pet records and the placed body per pet, the hatchery per player, every pet command and the pet menus. */
final class PetService {

    /** Storage namespace of the pet records. */
    static final String NS_PETS = "eggs-pets";
    /** Storage namespace of the hatcheries: occupied slots and bought slots. */
    static final String NS_HATCH = "eggs-hatchery";

    /** A lore line that holds nothing but one placeholder token, such as "%job%". */
    private static final Pattern LONE_TOKEN = Pattern.compile("^\\s*%[a-z0-9_-]+%\\s*$");

    private final EggsPlugin plugin;
    private final EggStore store;
    /**
     * Reads and builds the tagged items: the egg type of an egg item, and the pet id and token of
     * a pet item that place compares with the record.
     */
    private final PetTag tag;
    /**
     * Holds the spawned world bodies; ensure creates or updates the body of one record, and
     * despawn and despawnAll remove them.
     */
    private final PetBodies bodies;

    /** Pet id -> record. */
    private final Map<UUID, PetRecord> pets = new ConcurrentHashMap<>();
    /** Players whose open pet menu the watch task redraws. */
    private final Set<UUID> watching = ConcurrentHashMap.newKeySet();
    /**
     * connect fills this only after a successful read, and disconnect empties it per player; wipe
     * puts in an empty, ready record for a loaded player so their next click sees no eggs.
     */
    private final Map<UUID, HatchRecord> hatcheries = new ConcurrentHashMap<>();

    /** Set once the pet records are loaded. */
    private volatile boolean loaded;
    /**
     * Handle of the timer started in start; stop cancels it and sets it back to null, so a second
     * stop skips the cancel.
     */
    private Scheduler.Task timer;
    /** Tick counter: every 5th tick the bodies are fully synchronized. */
    private int pass;

    // Settings, volatile and re-read on reload.
    private volatile boolean enabled = true;
    /**
     * Pet limit when no rank permission raises it; applySettings keeps it at zero or more, and
     * ranks only keeps entries above it.
     */
    private volatile int limitDefault = 2;
    private volatile Map<String, Integer> limitRanks = Map.of();
    private volatile int hatchDefault = 1;
    private volatile Map<String, Integer> hatchRanks = Map.of();
    /**
     * When true, rank ignores a permission unless isPermissionSet is true for it on the player, so
     * a node the player merely has by default does not raise a limit.
     */
    private volatile boolean strict = true;
    private volatile boolean hatchBuy = true;
    private volatile int hatchBuyMax = 3;
    /**
     * Price of the first bought slot; hatchSlotPrice multiplies it by hatchGrowth once for each
     * slot already bought.
     */
    private volatile double hatchPrice = 10000.0D;
    private volatile double hatchGrowth = 2.0D;
    private volatile boolean hatchTakeOut = true;
    private volatile int hungerMax = 100;
    private volatile int hungerStart = 50;
    /**
     * When false, a placed pet in an unloaded chunk works with the pause flag set, in tick and in
     * settle alike.
     */
    private volatile boolean workUnloaded = true;
    private volatile boolean tradeable = true;
    private volatile Set<String> disabledWorlds = Set.of();
    private volatile boolean hologram = true;
    private volatile List<String> hologramLines = List.of();
    private volatile double hologramHeight = 0.4D;
    private volatile int barLength = 10;
    private volatile String barFull = "&a|";
    private volatile String barEmpty = "&8|";
    /**
     * Display word per record status; applySettings fills every enum value, so the lookup in
     * petValues always finds a word once settings are read.
     */
    private volatile Map<PetRecord.Status, String> statusWords = Map.of();
    private volatile PetTypes types = PetTypes.empty();

    /**
     * Built by applySettings and null before the first call; hatchCapacity checks for that and
     * then reports zero slots.
     */
    private volatile SlotMenuFile petsFile;
    private volatile SlotMenuFile petFile;

    /**
     * Only wires the helpers together; records are read by start, and until applySettings runs the
     * field defaults above apply.
     */
    PetService(EggsPlugin plugin, EggStore store) {
        this.plugin = plugin;
        this.store = store;
        this.tag = new PetTag(plugin);
        this.bodies = new PetBodies(plugin);
    }

    // ------------------------------------------------------------------
    // Lifecycle.
    // ------------------------------------------------------------------

    /** Loads the pet records and starts the tick. */
    void start() {
        // Success and failure come back through the two callbacks. loaded turns true only on the
        // success path, so after a failed read every command keeps answering pets-loading and tick
        // returns at once.
        store.readAllRows(NS_PETS, rows -> {
            long now = plugin.now();
            int placed = 0;
            for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
                PetRecord record = PetRecord.fromFields(row.getKey(), row.getValue());
                // fromFields gives null for a row without owner or type; the row is skipped in
                // memory and no delete or write is issued for it.
                if (record == null) {
                    // Not readable: the row stays untouched in the storage.
                    plugin.getLogger().warning("Pet row " + row.getKey()
                            + " is not readable (no owner or type) - left untouched in the storage.");
                    continue;
                }
                // With work-while-unloaded off, placed pets are first settled as paused.
                if (!workUnloaded && record.placed()) {
                    // The third argument of work is the same pause flag tick computes; with no job
                    // and the flag true, the time up to now is settled as paused before the first
                    // tick runs.
                    record.work(now, null, true);
                }
                pets.put(record.id(), record);
                if (record.placed()) {
                    placed++;
                }
            }
            // Set only after every readable row is in the map, so nothing that checks loaded sees
            // a partly filled map.
            loaded = true;
            plugin.getLogger().info("Pets: " + pets.size() + " known, " + placed + " placed.");
        }, () -> plugin.getLogger().severe(
                "The pets could not be read - pets stay unavailable until the next start. Nothing was overwritten."));

        // The tick: the work and the sync of the bodies, once a second.
        timer = Scheduler.timer(plugin, this::tick, 20L, 20L);
    }

    /**
     * Cancels the timer first, forgets all menu watches, then settles and saves every placed pet
     * so its work up to now is written, and last removes every body from the world.
     */
    void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        watching.clear();
        // Settle and save every placed pet before shutting down.
        if (loaded) {
            long now = plugin.now();
            for (PetRecord record : pets.values()) {
                if (!record.placed()) {
                    continue;
                }
                settle(record, now);
                save(record);
            }
        }
        bodies.despawnAll();
    }

    /** Settles every placed pet and saves those that changed. */
    void settleAll() {
        // Unlike stop, this only writes records whose settle returned more than zero, so unchanged
        // pets cause no storage write.
        if (!loaded) {
            return;
        }
        long now = plugin.now();
        for (PetRecord record : pets.values()) {
            if (!record.placed()) {
                continue;
            }
            if (settle(record, now) > 0) {
                save(record);
            }
        }
    }

    /** Reads the pet settings, the pet types and the two menu files. */
    void applySettings(YamlConfiguration yaml) {
        enabled = yaml.getBoolean("pets.enabled", true);
        strict = yaml.getBoolean("pets.strict-permission-check", true);
        // Negative settings become 0, and the clamped value is the default that ranks compares
        // each rank against.
        limitDefault = Math.max(0, yaml.getInt("pets.limit.default", 2));
        limitRanks = ranks(yaml.getConfigurationSection("pets.limit.permissions"), "skeggs.petlimit.", limitDefault, "pets.limit.permissions");
        hatchDefault = Math.max(0, yaml.getInt("pets.hatchery.default", 1));
        hatchRanks = ranks(yaml.getConfigurationSection("pets.hatchery.permissions"), "skeggs.hatchery.", hatchDefault, "pets.hatchery.permissions");
        hatchBuy = yaml.getBoolean("pets.hatchery.buy.enabled", true);
        hatchBuyMax = Math.max(0, yaml.getInt("pets.hatchery.buy.max", 3));
        // finite turns NaN or infinity into 0 before the clamp, so the price is never negative;
        // growth is held at 1 or more, so each further slot costs at least as much as the one
        // before.
        hatchPrice = Math.max(0, finite(yaml.getDouble("pets.hatchery.buy.price", 10000.0D)));
        hatchGrowth = Math.max(1.0D, finite(yaml.getDouble("pets.hatchery.buy.price-growth", 2.0D)));
        hatchTakeOut = yaml.getBoolean("pets.hatchery.take-out", true);
        hungerMax = Math.max(1, yaml.getInt("pets.hunger.max", 100));
        // max is at least 1 and start is clamped into 0..max: with max 100, a start of 150 becomes
        // 100 and -5 becomes 0.
        hungerStart = Math.max(0, Math.min(hungerMax, yaml.getInt("pets.hunger.start", 50)));
        workUnloaded = yaml.getBoolean("pets.work-while-unloaded", true);
        tradeable = yaml.getBoolean("pets.tradeable", true);
        Set<String> worlds = new HashSet<>();
        for (String world : yaml.getStringList("pets.disabled-worlds")) {
            // Names are trimmed and lowercased here, and place compares them with the lowercased
            // world name, so the list ignores case.
            worlds.add(world.trim().toLowerCase(Locale.ROOT));
        }
        disabledWorlds = Set.copyOf(worlds);
        hologram = yaml.getBoolean("pets.hologram.enabled", true);
        hologramLines = List.copyOf(yaml.getStringList("pets.hologram.lines"));
        hologramHeight = finite(yaml.getDouble("pets.hologram.height", 0.4D));
        // Bar length stays within 1..40: 0 becomes 1 and 100 becomes 40, which keeps bar from
        // repeating a segment zero or a huge number of times.
        barLength = Math.max(1, Math.min(40, yaml.getInt("pets.bar.length", 10)));
        barFull = yaml.getString("pets.bar.full", "&a|");
        barEmpty = yaml.getString("pets.bar.empty", "&8|");
        Map<PetRecord.Status, String> words = new EnumMap<>(PetRecord.Status.class);
        for (PetRecord.Status status : PetRecord.Status.values()) {
            // A status without a configured word falls back to its enum name, so every status has
            // a text to show.
            words.put(status, yaml.getString("pets.status." + status.name().toLowerCase(Locale.ROOT), status.name()));
        }
        statusWords = words;
        // A broken or missing type entry only affects what PetTypes.read returns; records of such
        // a type stay in memory, and get(type) returns null for them everywhere.
        types = PetTypes.read(plugin.sharedTemplateFile("pets.yml").yaml(), plugin.getLogger());

        // Menus: the slot areas and the decor keys each file knows.
        petsFile = new SlotMenuFile(plugin, "menu-pets.yml",
                orderedAreas("hatch", 'o', "pet", 'p'),
                List.of("empty", "hatching", "ready", "buy", "locked", "pet", "no-pet"));
        // The two area maps keep their order: 'hatch' before 'pet' in menu-pets.yml and 'storage'
        // before 'info' in menu-pet.yml. The lists name the decor keys each file must provide;
        // hatchIcon, petListIcon, petInfoIcon, storageIcon and decorIcon ask for them by these
        // names.
        petFile = new SlotMenuFile(plugin, "menu-pet.yml",
                orderedAreas("storage", 'o', "info", 'a'),
                List.of("item", "empty", "info"));
    }

    /** Despawns all bodies so they come back with the freshly read types. */
    void afterReload() {
        // Bodies are not recreated here; the next tick calls ensure for every placed pet with a
        // known type, so they return with the new types within about a second.
        bodies.despawnAll();
    }

    // Keeps the two areas in the given order.
    private static Map<String, Character> orderedAreas(String areaA, char keyA, String areaB, char keyB) {
        // A LinkedHashMap keeps the two areas in insertion order, which Map.of would not do.
        Map<String, Character> areas = new LinkedHashMap<>();
        areas.put(areaA, keyA);
        areas.put(areaB, keyB);
        return areas;
    }

    /**
     * Reads permission -> value ranks. Keys without a dot get the prefix; a value not above the default would change nothing,
     * so it is warned about and skipped.
     */
    private Map<String, Integer> ranks(ConfigurationSection section, String prefix, int def, String path) {
        Map<String, Integer> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }
        // getKeys(true) also walks nested sections and returns full dotted paths; the section
        // nodes themselves are skipped, so only leaf values become ranks.
        for (String key : section.getKeys(true)) {
            if (section.isConfigurationSection(key)) {
                continue;
            }
            int value = section.getInt(key, 0);
            // A key with a dot is taken as a full permission node, and a plain key gets the
            // prefix: 'vip' under pets.limit.permissions becomes skeggs.petlimit.vip. A nested key
            // like skeggs.vip therefore counts as a full node.
            String permission = (key.contains(".") ? key : prefix + key).toLowerCase(Locale.ROOT);
            // With default 2, a rank of 2 or less is warned about and dropped; a value that is not
            // a number reads as 0 through getInt and is dropped the same way.
            if (value <= def) {
                plugin.getLogger().warning(path + "." + key + " is " + value + " - not more than the default (" + def
                        + "), so this rank changes nothing and is ignored.");
                continue;
            }
            result.put(permission, value);
        }
        return result;
    }

    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0.0D;
    }

    // ------------------------------------------------------------------
    // The hatchery (owner data).
    // ------------------------------------------------------------------

    /** Loads the hatchery of a player; a failed read is tried again after 10 seconds while the player stays online and current. */
    void connect(Player player, long epoch) {
        // Reads the hatchery row of the player. Both callbacks first check store.current(id,
        // epoch), and an answer for which it is false is discarded, as is a retry that comes after
        // it turns false.
        UUID id = player.getUniqueId();
        String name = player.getName();
        store.readRow(NS_HATCH, id.toString(), fields -> {
            if (!store.current(id, epoch)) {
                return;
            }
            HatchRecord record = HatchRecord.fromFields(fields);
            // The player's current name goes into the hatchery record, and reset later matches the
            // 'name' field of hatchery rows when looking up offline players.
            record.name(name);
            // The read succeeded, so this hatchery may be saved.
            record.ready(true);
            hatcheries.put(id, record);
        }, () -> {
            try {
                // 200 ticks is ten seconds at the normal 20 ticks per second. The retry calls
                // connect again, which also runs the owner-name pass below once more.
                Scheduler.later(plugin, () -> {
                    if (store.current(id, epoch) && player.isOnline()) {
                        connect(player, epoch);
                    }
                }, 200L);
            } catch (RuntimeException e) {
                plugin.getLogger().fine("No second try for the hatchery of " + name + ": " + e);
            }
        });
        // The owner name of the pet records stays current - the menus read it from them.
        for (PetRecord record : pets.values()) {
            // Only records whose stored owner name differs are saved, so a player without a name
            // change causes no writes here.
            if (id.equals(record.owner()) && !name.equals(record.ownerName())) {
                record.ownerName(name);
                save(record);
            }
        }
    }

    /** Forgets the hatchery and the menu watch of a player who left. */
    void disconnect(Player player) {
        // The in-memory hatchery is dropped without a save; every change this class makes to a
        // hatchery is written when it happens.
        hatcheries.remove(player.getUniqueId());
        watching.remove(player.getUniqueId());
    }

    /** The hatchery, but only once its load came back. */
    private HatchRecord hatchery(Player player) {
        // A record that is present but not ready counts as not loaded, so callers only ever get a
        // hatchery that was read successfully.
        HatchRecord record = hatcheries.get(player.getUniqueId());
        return record != null && record.ready() ? record : null;
    }

    private HatchRecord hatcheryOrSay(Player player) {
        // Callers stop on null; the player has already been told the hatchery is still loading.
        HatchRecord record = hatchery(player);
        if (record == null) {
            plugin.message(player, "pets-loading");
            plugin.sound(player, "deny");
        }
        return record;
    }

    // ------------------------------------------------------------------
    // The tick: work and presence.
    // ------------------------------------------------------------------

    private void tick() {
        if (!loaded) {
            return;
        }
        long now = plugin.now();
        // The counter only grows; with the timer firing every 20 ticks, pass % 5 is zero every
        // fifth run, so the full body sync happens about every five seconds, while ensure runs
        // every second.
        pass++;
        boolean fullSync = pass % 5 == 0;
        boolean working = enabled;
        // The volatile settings are read once into locals, so a reload in the middle of the loop
        // cannot give one run a mix of old and new values.
        PetTypes current = types;

        for (PetRecord record : pets.values()) {
            if (!record.placed()) {
                continue;
            }
            World world = world(record);
            PetType type = current.get(record.type());
            PetJob job = type == null ? null : current.job(type.job());

            // >> 4 turns block coordinates into chunk coordinates: x 100 is chunk 6, and x -1 is
            // chunk -1 because the arithmetic shift rounds toward minus infinity.
            boolean loadedChunk = world != null && world.isChunkLoaded(record.x() >> 4, record.z() >> 4);
            // An unloaded chunk pauses the work unless work-while-unloaded is on.
            int earned = record.work(now, job, !working || job == null || world == null || (!loadedChunk && !workUnloaded));
            if (earned > 0) {
                save(record);
            }

            if (working && type != null && world != null) {
                if (!loadedChunk) {
                    continue; // chunk not loaded: leave the body alone
                }
                // The hologram text is rebuilt on every run from the current values, and is null
                // when holograms are off; the last argument asks for the full sync only on every
                // fifth run.
                bodies.ensure(record, type, world, hologram ? hologramText(record, type, job, now) : null, fullSync);
            } else {
                bodies.despawn(record.id()); // disabled, unknown type or missing world: no body
            }
        }

        // Open pet menus are refreshed on every second run, about every two seconds.
        if (pass % 2 == 0) {
            refreshWatchers();
        }
    }

    /** Refreshes the open pet menus, each on its player's own thread. */
    private void refreshWatchers() {
        // Walks a snapshot, so entries removed here or by the scheduled tasks do not change this
        // walk.
        for (UUID id : List.copyOf(watching)) {
            Player watcher = Bukkit.getPlayer(id);
            if (watcher == null) {
                watching.remove(id);
                continue;
            }
            try {
                // The menu is read and refreshed in a task scheduled for the player, not in the
                // timer task itself.
                Scheduler.atEntity(plugin, watcher, () -> {
                    InventoryHolder holder = watcher.getOpenInventory().getTopInventory().getHolder();
                    // A player whose top inventory is no longer a pet menu of this plugin is
                    // removed from the watch set, so a watch ends on its own after the menu is
                    // closed or replaced.
                    if (!(holder instanceof PetsMenu || holder instanceof PetMenu) || !((Menu) holder).isOwnedBy(plugin)) {
                        watching.remove(id);
                        return;
                    }
                    ((Menu) holder).refresh();
                });
            } catch (RuntimeException ignored) {
                // If the task cannot be scheduled for the player, the watch is dropped instead of
                // being tried again every two seconds.
                watching.remove(id);
            }
        }
    }

    /**
     * Called after a pet menu opens; refreshWatchers removes the entry once that player no longer
     * shows a pet menu.
     */
    void watch(Player player) {
        watching.add(player.getUniqueId());
    }

    /** Brings one pet up to "now". Saving is left to the caller - the return value says whether something changed. */
    private int settle(PetRecord record, long now) {
        // Same pause rule as tick, but it reads the volatile settings directly, so a command can
        // bring one pet up to date between two ticks.
        PetType type = types.get(record.type());
        PetJob job = type == null ? null : types.job(type.job());
        World world = world(record);
        boolean loadedChunk = world != null && world.isChunkLoaded(record.x() >> 4, record.z() >> 4);
        return record.work(now, job, !enabled || job == null || world == null || (!loadedChunk && !workUnloaded));
    }

    /**
     * Looks the world up by its stored UUID; null when the record has no world or that world is
     * not loaded.
     */
    private static World world(PetRecord record) {
        UUID id = record.world();
        return id == null ? null : Bukkit.getWorld(id);
    }

    // ------------------------------------------------------------------
    // Saving.
    // ------------------------------------------------------------------

    private void save(PetRecord record) {
        // The lock is the record itself, so a save waits until any synchronized change to the same
        // record, such as in place, feed, takeOne or pickUp, has finished.
        synchronized (record) {
            // The whole record under one lock, so the written fields are never a mix of two changes.
            store.writeRow(NS_PETS, record.id().toString(), record.fields());
        }
    }

    private void save(UUID owner, HatchRecord hatchery) {
        // The write and markStored happen under one lock, so a change made by insertEgg, hatch or
        // buyHatchSlot cannot land between them and be marked stored without being in the written
        // fields.
        synchronized (hatchery) {
            store.writeRow(NS_HATCH, owner.toString(), hatchery.fields());
            hatchery.markStored();
        }
    }

    // ------------------------------------------------------------------
    // Limits and prices.
    // ------------------------------------------------------------------

    /** The best rank of one limit the player has, or the default - in strict mode only permissions set on the player count. */
    private int rank(Player player, int def, Map<String, Integer> ranks) {
        // Starts at the default and only considers ranks above the best value found so far, so the
        // result is the highest rank that matches: with default 2 and ranks vip=4 and mvp=6, a
        // player holding both gets 6.
        int result = def;
        for (Map.Entry<String, Integer> entry : ranks.entrySet()) {
            if (entry.getValue() <= result) {
                continue;
            }
            if (strict && !player.isPermissionSet(entry.getKey())) {
                continue;
            }
            if (player.hasPermission(entry.getKey())) {
                result = entry.getValue();
            }
        }
        return result;
    }

    /** The hatch slots the menu can show at all. */
    int hatchCapacity() {
        // Counts the 'hatch' slots of menu-pets.yml, so no player can use more hatch slots than
        // the menu can show.
        SlotMenuFile file = petsFile;
        return file == null ? 0 : file.slots("hatch").size();
    }

    /** Usable hatching slots of a player: rank + bought, but never more than the menu has room for. */
    int hatchAllowed(Player player, int bought) {
        // Rank plus bought slots, capped by the menu capacity: with capacity 5, rank 1 and 3
        // bought give 4, and 6 bought give 5. A negative bought count is treated as 0.
        return Math.max(0, Math.min(hatchCapacity(), rank(player, hatchDefault, hatchRanks) + Math.max(0, bought)));
    }

    /** The pet limit of a player. */
    int petLimit(Player player) {
        return rank(player, limitDefault, limitRanks);
    }

    private double hatchSlotPrice(int bought) {
        // Price of the next slot: with 10000 and growth 2.0, the first bought slot costs 10000,
        // the second 20000 and the third 40000.
        return hatchPrice * Math.pow(hatchGrowth, Math.max(0, bought));
    }

    private boolean canBuyHatch(int bought, int allowed) {
        // Buying needs buying enabled, fewer purchases than the max, and room in the menu for one
        // more usable slot.
        return hatchBuy && bought < hatchBuyMax && allowed < hatchCapacity();
    }

    // ------------------------------------------------------------------
    // Data for the menus and the placeholders.
    // ------------------------------------------------------------------

    /** The placed pets of a player, stable order - the index into this list is the menu position. */
    List<PetRecord> placedOf(UUID owner) {
        // Pets whose world is not loaded are left out, so they neither count toward the limit in
        // place nor appear in the menu list or the pets placeholder.
        List<PetRecord> result = new ArrayList<>();
        for (PetRecord record : pets.values()) {
            if (record.placed() && owner.equals(record.owner()) && world(record) != null) {
                result.add(record);
            }
        }
        // The map has no order of its own; sorting by birth time, with the id string breaking
        // ties, gives the same order on every call, so a menu index points to the same pet each
        // time.
        result.sort(Comparator.comparingLong(PetRecord::born).thenComparing(record -> record.id().toString()));
        return result;
    }

    private boolean usable(Player player) {
        // The checks run in a fixed order: disabled, then missing permission, then loading; only
        // the first failing one is reported.
        if (!enabled) {
            plugin.message(player, "pets-disabled");
            plugin.sound(player, "deny");
            return false;
        }
        if (!player.hasPermission("skeggs.pets")) {
            plugin.message(player, "no-permission");
            return false;
        }
        if (!loaded) {
            plugin.message(player, "pets-loading");
            plugin.sound(player, "deny");
            return false;
        }
        return true;
    }

    // ------------------------------------------------------------------
    // The commands.
    // ------------------------------------------------------------------

    void openMenu(Player player) {
        // The menu only opens once the hatchery is loaded, since the hatchery side of the menu is
        // built from it.
        if (!usable(player) || hatcheryOrSay(player) == null) {
            return;
        }
        plugin.sound(player, "menu-open");
        new PetsMenu(player, plugin).open();
        watch(player);
    }

    /** Puts the egg of one inventory slot (or as many of it as fit) into the hatchery. */
    void insertEgg(Player player, int slot, boolean all) {
        if (!usable(player)) {
            return;
        }
        ItemStack held = player.getInventory().getItem(slot);
        if (held == null || held.getType().isAir()) {
            return;
        }
        // tag.eggType is null for anything that is not an egg item; a pet item is told apart from
        // a plain item so the player gets a more precise message.
        String type = tag.eggType(held);
        if (type == null) {
            plugin.message(player, tag.petId(held) != null ? "pet-not-an-egg" : "not-a-pet-egg");
            plugin.sound(player, "deny");
            return;
        }
        PetType petType = types.get(type);
        if (petType == null) {
            plugin.message(player, "unknown-pet-type", Map.of("type", type));
            plugin.sound(player, "deny");
            return;
        }
        HatchRecord hatchery = hatcheryOrSay(player);
        if (hatchery == null) {
            return;
        }
        int allowed = hatchAllowed(player, hatchery.bought());
        // freeBelow lists the empty slot indexes below the allowed count, so slots past the
        // current allowance are never filled.
        List<Integer> free = hatchery.freeBelow(allowed);
        if (free.isEmpty()) {
            plugin.message(player, "hatch-no-free-slot", Map.of("slots", String.valueOf(allowed)));
            plugin.sound(player, "deny");
            return;
        }
        // With all set, as many eggs move as there are free slots: a stack of 5 with 3 free slots
        // moves 3 and leaves 2 in the inventory slot; otherwise exactly one moves.
        int moved = all ? Math.min(held.getAmount(), free.size()) : 1;
        if (held.getAmount() > moved) {
            ItemStack left = held.clone();
            left.setAmount(held.getAmount() - moved);
            player.getInventory().setItem(slot, left);
        } else {
            player.getInventory().setItem(slot, null);
        }
        // The shrunk inventory is written before the hatchery is, so the removed eggs are already
        // gone from the saved player data when the hatchery row holds them.
        player.saveData(); // the removed eggs are saved right away

        long now = plugin.now();
        synchronized (hatchery) {
            for (int i = 0; i < moved; i++) {
                // Each egg gets a token made from the type id and the insert time;
                // hatchSlotClicked, hatchValues and hatchIcon read the start time back from it to
                // work out when the egg is ready.
                hatchery.place(free.get(i), HatchRecord.token(petType.id(), now));
            }
        }
        save(player.getUniqueId(), hatchery);
        plugin.message(player, "pet-egg-inserted", Map.of(
                "amount", String.valueOf(moved),
                "egg", Text.apply(petType.egg().name(), Map.of("name", petType.name())),
                "time", plugin.duration(petType.hatchMillis() / 1000L)));
        plugin.sound(player, "placed");
    }

    /** A hatchery slot was clicked: buy it, hatch the egg or take it out - the slot is revalidated. */
    void hatchSlotClicked(Player player, int index) {
        if (!usable(player)) {
            return;
        }
        HatchRecord hatchery = hatcheryOrSay(player);
        if (hatchery == null) {
            return;
        }
        String token = hatchery.slot(index);
        int allowed = hatchAllowed(player, hatchery.bought());
        // For an empty slot the index decides what happens: with 2 slots allowed, index 0 or 1 is
        // just empty, index 2 buys a slot when buying is possible, and index 3 or above is locked.
        if (token == null) {
            if (index < allowed) {
                plugin.message(player, "hatch-slot-empty");
            } else if (index == allowed && canBuyHatch(hatchery.bought(), allowed)) {
                buyHatchSlot(player);
            } else {
                plugin.message(player, "hatch-slot-locked");
                plugin.sound(player, "deny");
            }
            return;
        }
        PetType type = types.get(HatchRecord.typeOf(token));
        if (type == null) {
            plugin.message(player, "unknown-pet-type", Map.of("type", String.valueOf(HatchRecord.typeOf(token))));
            plugin.sound(player, "deny");
            return;
        }
        // Time left is start + hatch time - now; zero or less means ready, so an egg becomes ready
        // exactly at its hatch time.
        long remaining = HatchRecord.startOf(token) + type.hatchMillis() - plugin.now();
        if (remaining <= 0) {
            hatch(player, hatchery, index, token, type);
        } else if (hatchTakeOut) {
            takeOutEgg(player, hatchery, index, token, type);
        } else {
            plugin.message(player, "hatch-not-ready", Map.of(
                    "egg", Text.apply(type.egg().name(), Map.of("name", type.name())),
                    "time", plugin.duration((remaining + 999L) / 1000L)));
            plugin.sound(player, "deny");
        }
    }

    private void hatch(Player player, HatchRecord hatchery, int index, String token, PetType type) {
        // Needs one empty storage slot, checked before the slot is cleared, so a full inventory
        // leaves the egg in the hatchery untouched.
        if (freeSlots(player) <= 0) {
            plugin.message(player, "inventory-full");
            plugin.sound(player, "deny");
            return;
        }
        synchronized (hatchery) {
            if (!token.equals(hatchery.slot(index))) { // a double click already emptied the slot
                return;
            }
            hatchery.clear(index);
        }
        // The hatchery is written before the new pet exists, then the pet record is written before
        // its item is handed out.
        save(player.getUniqueId(), hatchery);

        // A new pet starts in item state with the configured starting hunger and belongs to the
        // player who hatched it.
        PetRecord pet = PetRecord.hatched(player.getUniqueId(), player.getName(), type.id(), hungerStart, plugin.now());
        pets.put(pet.id(), pet);
        save(pet);

        // The pet item goes into the inventory; what does not fit is dropped.
        give(player, petItem(pet, type));
        // plugin.saves().mark is called after every inventory change in this class that is not
        // followed by saveData.
        plugin.saves().mark(player);

        plugin.message(player, "hatched", Map.of(
                "egg", Text.apply(type.egg().name(), Map.of("name", type.name())),
                "pet", type.name()));
        plugin.sound(player, "hatched");
    }

    private void takeOutEgg(Player player, HatchRecord hatchery, int index, String token, PetType type) {
        ItemStack egg = eggItem(type, 1);
        // Fit.fits checks the egg against the storage contents, so it can also go onto a partly
        // filled egg stack, unlike the empty-slot check in hatch.
        if (!Fit.fits(player.getInventory().getStorageContents(), egg)) {
            plugin.message(player, "inventory-full");
            plugin.sound(player, "deny");
            return;
        }
        synchronized (hatchery) {
            if (!token.equals(hatchery.slot(index))) {
                return;
            }
            hatchery.clear(index);
        }
        save(player.getUniqueId(), hatchery);
        give(player, egg);
        plugin.saves().mark(player);
        plugin.message(player, "pet-egg-taken", Map.of("egg", Text.apply(type.egg().name(), Map.of("name", type.name()))));
        plugin.sound(player, "taken");
    }

    void buyHatchSlot(Player player) {
        if (!usable(player)) {
            return;
        }
        HatchRecord hatchery = hatcheryOrSay(player);
        if (hatchery == null) {
            return;
        }
        int bought = hatchery.bought();
        int allowed = hatchAllowed(player, bought);
        // Buying switched off gets the locked message; buying on but not possible gets the buy-max
        // message.
        if (!hatchBuy) {
            plugin.message(player, "hatch-slot-locked");
            plugin.sound(player, "deny");
            return;
        }
        if (!canBuyHatch(bought, allowed)) {
            plugin.message(player, "hatch-slot-buy-max");
            plugin.sound(player, "deny");
            return;
        }
        // The price goes through EggsPlugin.cents before payment, and the message shows that same
        // value.
        double price = EggsPlugin.cents(hatchSlotPrice(bought));
        // When payment fails, nothing in the hatchery has changed yet, so the purchase simply
        // ends.
        if (!plugin.pay(player, price)) {
            return;
        }
        synchronized (hatchery) {
            hatchery.bought(bought + 1);
        }
        save(player.getUniqueId(), hatchery);
        plugin.message(player, "hatch-slot-bought", Map.of(
                "slot", String.valueOf(hatchAllowed(player, bought + 1)),
                "price", EconomyHook.format(price)));
        plugin.sound(player, "bought");
    }

    /**
     * Places the held pet item: body into the world, state becomes PLACED, one item leaves the hand.
     *
     * @return whether the pet was placed
     */
    boolean place(Player player, Block clicked, BlockFace face) {
        if (!usable(player)) {
            return false;
        }
        PlayerInventory inventory = player.getInventory();
        int heldSlot = inventory.getHeldItemSlot();
        ItemStack item = inventory.getItem(heldSlot);
        // Id and token are read from the held item before any check; a null id means the item is
        // not a pet item, and the call returns false without a message.
        UUID id = tag.petId(item);
        long token = tag.token(item);
        if (id == null) {
            return false;
        }
        PetRecord record = pets.get(id);
        // The item still names a pet id, but no record exists for it, for example after wipe
        // removed the owner's pets.
        if (record == null) {
            // Item of a pet that no longer exists.
            plugin.message(player, "pet-item-outdated");
            plugin.sound(player, "deny");
            return false;
        }
        PetType type = types.get(record.type());
        if (type == null) {
            plugin.message(player, "unknown-pet-type", Map.of("type", record.type()));
            plugin.sound(player, "deny");
            return false;
        }
        World world = clicked.getWorld();
        // Disabled worlds are matched by lowercased name against the lowercased list from
        // applySettings.
        if (disabledWorlds.contains(world.getName().toLowerCase(Locale.ROOT))) {
            plugin.message(player, "pet-place-world");
            plugin.sound(player, "deny");
            return false;
        }
        // The body goes into the block next to the clicked face, which must be free and must not
        // hold another pet.
        Block target = clicked.getRelative(face);
        if (!free(target) || standsAnyPet(world.getUID(), target.getX(), target.getY(), target.getZ())) {
            plugin.message(player, "pet-place-blocked");
            plugin.sound(player, "deny");
            return false;
        }
        // Without trading only the owner (or an admin) may place the pet.
        boolean admin = player.hasPermission("skeggs.admin");
        UUID currentOwner = record.owner();
        boolean isOwner = player.getUniqueId().equals(currentOwner);
        if (!tradeable && !isOwner && !admin) {
            plugin.message(player, "pet-not-owner-place", Map.of("owner", record.ownerName()));
            plugin.sound(player, "deny");
            return false;
        }
        // When tradeable, the placer becomes the owner.
        UUID owner = tradeable ? player.getUniqueId() : currentOwner;
        String ownerName = tradeable || isOwner ? player.getName() : record.ownerName();

        // The limit counts the owner's other placed pets.
        if (owner.equals(player.getUniqueId())) {
            int limit = petLimit(player);
            int others = 0;
            for (PetRecord placedPet : placedOf(owner)) {
                if (!placedPet.id().equals(id)) {
                    others++;
                }
            }
            if (others >= limit) {
                plugin.message(player, "pet-limit", Map.of("placed", String.valueOf(others), "limit", String.valueOf(limit)));
                plugin.sound(player, "deny");
                return false;
            }
        }

        // The body faces the player (yaw + 180).
        float yaw = player.getLocation().getYaw() + 180.0F;
        long now = plugin.now();
        boolean stillOurs;
        synchronized (record) {
            // Re-validate inside the lock: a parallel click must not be able to place the same item twice.
            stillOurs = record.state() == PetRecord.State.ITEM && record.token() == token;
            if (stillOurs) {
                record.place(world.getUID(), world.getName(), target.getX(), target.getY(), target.getZ(),
                        yaw, owner, ownerName, now);
            }
        }
        if (!stillOurs) {
            plugin.message(player, "pet-item-outdated");
            plugin.sound(player, "deny");
            return false;
        }
        // Exactly one item leaves the held slot; only after the record has changed state does the
        // hand shrink.
        if (item.getAmount() > 1) {
            ItemStack rest = item.clone();
            rest.setAmount(item.getAmount() - 1);
            inventory.setItem(heldSlot, rest);
        } else {
            inventory.setItem(heldSlot, null);
        }

        save(record);
        plugin.saves().mark(player);
        PetJob job = types.job(type.job());
        // The body is spawned at once with a full sync instead of waiting for the next tick.
        bodies.ensure(record, type, world, hologram ? hologramText(record, type, job, now) : null, true);
        plugin.message(player, "pet-placed", Map.of(
                "pet", type.name(),
                "placed", String.valueOf(placedOf(owner).size()),
                "limit", String.valueOf(petLimit(player))));
        plugin.sound(player, "pet-placed");
        return true;
    }

    /** Whether a pet already stands in the block. */
    private boolean standsAnyPet(UUID world, int x, int y, int z) {
        // A linear scan over all records; standsAt decides per record whether it occupies the
        // block.
        for (PetRecord record : pets.values()) {
            if (record.standsAt(world, x, y, z)) {
                return true;
            }
        }
        return false;
    }

    private static boolean free(Block block) {
        // Air or a passable block counts as free as long as it is not liquid, so tall grass is
        // free but water is not.
        return (block.getType().isAir() || block.isPassable()) && !block.isLiquid();
    }

    private boolean canManage(Player player, PetRecord record) {
        // The owner, or anyone with skeggs.admin, may manage a pet.
        return player.getUniqueId().equals(record.owner()) || player.hasPermission("skeggs.admin");
    }

    /** A placed pet this player may manage - or null, with the matching message. */
    private PetRecord managed(Player player, UUID id) {
        if (!usable(player)) {
            return null;
        }
        PetRecord record = pets.get(id);
        // A missing record and a pet that is not placed get the same pet-gone message.
        if (record == null || !record.placed()) {
            plugin.message(player, "pet-gone");
            plugin.sound(player, "deny");
            return null;
        }
        if (!canManage(player, record)) {
            plugin.message(player, "pet-not-yours", Map.of("owner", record.ownerName()));
            plugin.sound(player, "deny");
            return null;
        }
        return record;
    }

    void openPet(Player player, UUID id) {
        PetRecord record = managed(player, id);
        if (record == null) {
            return;
        }
        // Settling first makes the menu open with current storage, hunger and progress.
        if (settle(record, plugin.now()) > 0) {
            save(record);
        }
        plugin.sound(player, "menu-open");
        new PetMenu(player, plugin, id).open();
        watch(player);
    }

    /** A body was clicked: holding the pet's food feeds it, otherwise the pet menu opens. */
    void clicked(Player player, UUID id, boolean all) {
        PetRecord record = pets.get(id);
        // A click on the body of a pet that is gone or not placed is ignored silently; feed and
        // openPet run the full managed checks again.
        if (record == null || !record.placed()) {
            return;
        }
        if (!canManage(player, record)) {
            plugin.message(player, "pet-not-yours", Map.of("owner", record.ownerName()));
            return;
        }
        PetJob job = types.jobOf(record.type());
        ItemStack held = player.getInventory().getItemInMainHand();
        // Holding anything that the pet's job accepts as food feeds it, and any other item opens
        // the menu.
        if (job != null && held != null && job.foodValue(held.getType()) > 0) {
            feed(player, id, player.getInventory().getHeldItemSlot(), all);
            return;
        }
        openPet(player, id);
    }

    /** Feeds the food of one inventory slot (one piece, or as many as the hunger takes). */
    void feed(Player player, UUID id, int slot, boolean all) {
        PetRecord record = managed(player, id);
        if (record == null) {
            return;
        }
        PetType type = types.get(record.type());
        PetJob job = type == null ? null : types.job(type.job());
        if (job == null) {
            plugin.message(player, "unknown-pet-type", Map.of("type", record.type()));
            plugin.sound(player, "deny");
            return;
        }
        ItemStack held = player.getInventory().getItem(slot);
        if (held == null || held.getType().isAir()) {
            return;
        }
        int value = job.foodValue(held.getType());
        if (value <= 0) {
            plugin.message(player, "pet-food-wrong", Map.of(
                    "pet", type.name(),
                    "foods", foods(job)));
            plugin.sound(player, "deny");
            return;
        }
        // Settle first, so the hunger is current before it is topped up.
        if (settle(record, plugin.now()) > 0) {
            save(record);
        }
        int missing = hungerMax - record.hunger();
        if (missing <= 0) {
            plugin.message(player, "pet-full", Map.of("pet", type.name()));
            plugin.sound(player, "deny");
            return;
        }
        // Pieces needed, rounded up: with 25 hunger missing and 10 per piece, 3 pieces are needed,
        // and the 5 over the max are cut off by record.feed.
        int needed = (missing + value - 1) / value;
        // With all set, at most the needed pieces are used, so a stack of 64 loses 3 in the
        // example above; without it, one piece is used.
        int fed = all ? Math.min(held.getAmount(), needed) : 1;
        if (held.getAmount() > fed) {
            ItemStack left = held.clone();
            left.setAmount(held.getAmount() - fed);
            player.getInventory().setItem(slot, left);
        } else {
            player.getInventory().setItem(slot, null);
        }
        // The used food is written with the player data before the record's hunger is raised.
        player.saveData(); // the used food is saved right away

        synchronized (record) {
            record.feed(fed * value, hungerMax); // capped at hungerMax
        }
        save(record);
        plugin.message(player, "pet-fed", Map.of(
                "pet", type.name(),
                "amount", String.valueOf(fed),
                "hunger", String.valueOf(record.hunger()),
                "hunger-max", String.valueOf(hungerMax)));
        plugin.sound(player, "pet-fed");
    }

    /** One product goes out of the pet into the inventory - as much as there is stack and room for. */
    void take(Player player, UUID id, String product, boolean all) {
        PetRecord record = managed(player, id);
        if (record == null) {
            return;
        }
        // Settle first: what was produced since the last tick counts as well.
        if (settle(record, plugin.now()) > 0) {
            save(record);
        }
        // takeOne returns -1 when not one piece fits, 0 when the product is unknown or not stored,
        // and otherwise the amount moved.
        int moved = takeOne(player, record, product, all);
        if (moved < 0) {
            plugin.message(player, "inventory-full");
            plugin.sound(player, "deny");
            return;
        }
        if (moved == 0) {
            return; // nothing of it in the storage
        }
        save(record);
        plugin.saves().mark(player);
        plugin.message(player, "pet-took", Map.of(
                "amount", String.valueOf(moved),
                "item", nice(product),
                "pet", petName(record)));
        plugin.sound(player, "pet-took");
    }

    /** Computes the movable amount and only then takes it - so the product never disappears on a full inventory. -1 when not even one piece fits. */
    private int takeOne(Player player, PetRecord record, String product, boolean all) {
        // Products are stored under material names; a name that matches no material, or matches
        // air, is treated as nothing stored.
        Material material = Material.matchMaterial(product);
        if (material == null || material.isAir()) {
            return 0;
        }
        Integer stored = record.storageCopy().get(product);
        if (stored == null || stored <= 0) {
            return 0;
        }
        // With all set, everything stored is wanted; otherwise one stack: 200 cobblestone stored
        // and a stack size of 64 give 64.
        int wanted = all ? stored : Math.min(stored, Math.max(1, material.getMaxStackSize()));
        // Capped by the inventory room for this material, so with 70 room and 200 wanted, 70 are
        // taken and 130 stay stored.
        int fits = Math.min(wanted, room(player, material));
        if (fits <= 0) {
            return -1;
        }
        int moved;
        synchronized (record) {
            // Only the amount record.take reports as removed is given, so the items handed out
            // always match the change in storage.
            moved = record.take(product, fits);
        }
        if (moved > 0) {
            give(player, new ItemStack(material, moved));
        }
        return moved;
    }

    /** "Take all": as much as there is room for, product after product - anything left over stays behind. */
    void collectAll(Player player, UUID id) {
        PetRecord record = managed(player, id);
        if (record == null) {
            return;
        }
        if (settle(record, plugin.now()) > 0) {
            save(record);
        }
        Map<String, Integer> contents = record.storageCopy();
        if (contents.isEmpty()) {
            plugin.message(player, "pet-storage-empty");
            plugin.sound(player, "deny");
            return;
        }
        int total = 0;
        boolean tight = false;
        // Walks the keys of a snapshot, while takeOne reads and changes the live storage.
        for (String product : contents.keySet()) {
            int moved = takeOne(player, record, product, true);
            if (moved < 0) {
                tight = true;
                break; // nothing more fits - the rest stays in the storage
            }
            total += moved;
            // If the product is still stored after a take with all set, the room ran out partway
            // through, so the loop stops and later products stay stored as well.
            if (record.storageCopy().containsKey(product)) {
                tight = true; // room ran out mid-way: what is left stays behind
                break;
            }
        }
        if (total > 0) {
            save(record);
            plugin.saves().mark(player);
            plugin.message(player, "pet-collected", Map.of("amount", String.valueOf(total), "pet", petName(record)));
            plugin.sound(player, "collected");
        }
        // inventory-full is sent whenever something stayed behind; the deny sound only plays when
        // nothing at all was moved.
        if (tight) {
            plugin.message(player, "inventory-full");
            if (total == 0) {
                plugin.sound(player, "deny");
            }
        }
    }

    /** Picks a placed pet up: the record changes state in one synchronized block, so a double click cannot pick it up twice. */
    boolean pickUp(Player player, UUID id) {
        PetRecord record = managed(player, id);
        if (record == null) {
            return false;
        }
        // Needs one empty storage slot for the pet item, checked before the record changes state.
        if (freeSlots(player) <= 0) {
            plugin.message(player, "inventory-full");
            plugin.sound(player, "deny");
            return false;
        }
        long now = plugin.now();
        synchronized (record) {
            if (!record.placed()) { // a parallel click picked it up already
                return false;
            }
            // The settle runs inside the lock, so the work up to now is counted before the state
            // changes and no other click can come in between.
            settle(record, now); // the work until now still counts
            record.pickUp();
        }
        // The record is saved before the item is given.
        save(record);
        bodies.despawn(record.id());
        // types.get is null for an unknown type, and petItem then builds an item with a plain egg
        // look.
        give(player, petItem(record, types.get(record.type())));
        plugin.saves().mark(player);
        plugin.message(player, "pet-picked-up", Map.of("pet", petName(record)));
        plugin.sound(player, "pet-picked-up");
        return true;
    }

    /** Gives eggs of one type to a player; the overflow is dropped at the player. */
    void give(CommandSender sender, Player player, PetType type, int amount) {
        // Runs as a task scheduled for the player, and checks again there that the player is still
        // online.
        Scheduler.atEntity(plugin, player, () -> {
            if (!player.isOnline()) {
                plugin.reply(sender, () -> plugin.message(sender, "player-offline", Map.of("player", player.getName())));
                return;
            }
            int dropped = 0;
            int remaining = amount;
            while (remaining > 0) {
                ItemStack egg = eggItem(type, 1);
                // Eggs are added one stack at a time: 100 eggs with a stack size of 64 go in as 64
                // and then 36. Math.max keeps the step at 1 or more, so the loop always ends.
                int chunk = Math.min(remaining, Math.max(1, egg.getMaxStackSize()));
                egg.setAmount(chunk);
                remaining -= chunk;
                for (ItemStack overflow : player.getInventory().addItem(egg).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), overflow);
                    dropped += overflow.getAmount();
                }
            }
            plugin.saves().mark(player);

            Map<String, String> values = Map.of(
                    "amount", String.valueOf(amount),
                    "egg", Text.apply(type.egg().name(), Map.of("name", type.name())),
                    "player", player.getName(),
                    "dropped", String.valueOf(dropped));
            plugin.message(player, "pet-egg-received", values);
            if (dropped > 0) {
                plugin.message(player, "received-dropped", values);
            }
            // A reference comparison, so a player giving eggs to themselves gets only the received
            // message and not the given message as well.
            if (sender != player) {
                plugin.reply(sender, () -> plugin.message(sender, "pet-egg-given", values));
            }
        });
    }

    /**
     * Wipes all pets of a player, including the hatchery - also for offline players. The player is found by online name, UUID,
     * the owner name of a pet or the stored name of a hatchery.
     */
    void reset(CommandSender sender, String name) {
        if (!loaded) {
            plugin.message(sender, "pets-loading");
            return;
        }
        // The player is looked up in this order: exact online name, the argument as a UUID, an
        // owner name in the pet records ignoring case, and last the stored names of the hatchery
        // rows.
        Player online = Bukkit.getPlayerExact(name);
        UUID id = online == null ? null : online.getUniqueId();
        if (id == null) {
            try {
                id = UUID.fromString(name);
            } catch (IllegalArgumentException notAnId) {
                // Known from the pet records?
                for (PetRecord record : pets.values()) {
                    if (record.ownerName().equalsIgnoreCase(name)) {
                        id = record.owner();
                        break;
                    }
                }
            }
        }
        if (id == null) {
            // Not in the records either: look through the hatcheries, whose name is stored as well.
            String wanted = name.toLowerCase(Locale.ROOT);
            // Only reached when nothing in memory matched; every hatchery row is read and its
            // 'name' field is compared in lowercase with the argument.
            store.readAllRows(NS_HATCH, rows -> {
                UUID found = null;
                for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
                    if (row.getValue().getOrDefault("name", "").toLowerCase(Locale.ROOT).equals(wanted)) {
                        try {
                            found = UUID.fromString(row.getKey());
                            break;
                        } catch (IllegalArgumentException ignored) {
                            // A row with a broken id - keep looking.
                        }
                    }
                }
                // A copy the reply lambda can capture, since found is reassigned in the loop.
                UUID hit = found;
                plugin.reply(sender, () -> {
                    if (hit == null) {
                        plugin.message(sender, "resetpets-unknown", Map.of("player", name));
                    } else {
                        wipe(sender, hit, name);
                    }
                });
            }, () -> plugin.reply(sender, () -> plugin.message(sender, "resetpets-unknown", Map.of("player", name))));
            return;
        }
        // For an online player their own spelling of the name is used in the reply.
        wipe(sender, id, online == null ? name : online.getName());
    }

    /** Deletes the pets and the hatchery of one player. */
    private void wipe(CommandSender sender, UUID id, String name) {
        int pets = 0;
        // Walks a copy because records are removed from the live map inside the loop.
        for (PetRecord record : List.copyOf(this.pets.values())) {
            if (!id.equals(record.owner())) {
                continue;
            }
            // The record leaves placed state under its lock before it is removed, so a click
            // working on the same record no longer sees it as placed.
            synchronized (record) {
                record.pickUp();
            }
            this.pets.remove(record.id());
            bodies.despawn(record.id());
            store.deleteRow(NS_PETS, record.id().toString());
            pets++;
        }
        HatchRecord hatchery = hatcheries.get(id);
        if (hatchery != null) {
            // A loaded hatchery is replaced by a fresh, empty one.
            HatchRecord fresh = new HatchRecord();
            fresh.name(name);
            fresh.ready(true);
            hatcheries.put(id, fresh);
        }
        // The stored row is deleted whether or not the hatchery was loaded, which also covers
        // offline players.
        store.deleteRow(NS_HATCH, id.toString());
        plugin.message(sender, "resetpets-done", Map.of("player", name, "pets", String.valueOf(pets)));
    }

    /**
     * Reissues the pet item of every pet of the player that is not placed. Placed pets stay untouched.
     */
    void restore(CommandSender sender, Player player) {
        // Runs on the caller's side first; the reissuing then happens in a task scheduled for the
        // player.
        if (!loaded) {
            plugin.message(sender, "pets-loading");
            return;
        }
        Scheduler.atEntity(plugin, player, () -> {
            if (!player.isOnline()) {
                return;
            }
            int given = 0;
            for (PetRecord record : List.copyOf(pets.values())) {
                if (!player.getUniqueId().equals(record.owner())) {
                    continue;
                }
                // The placed check and reissue share the record's lock, so a pet placed in the
                // meantime is skipped rather than reissued.
                synchronized (record) {
                    if (record.placed()) {
                        continue; // still standing in the world
                    }
                    record.reissue();
                }
                save(record);
                // The item is built from the record after reissue, so it carries the token the
                // record holds at that point; place accepts an item only when its token matches.
                give(player, petItem(record, types.get(record.type())));
                given++;
            }
            if (given > 0) {
                plugin.saves().mark(player);
            }
            final int issued = given;
            plugin.reply(sender, () -> plugin.message(sender, issued > 0 ? "petrestore-done" : "petrestore-none",
                    Map.of("player", player.getName(), "amount", String.valueOf(issued))));
        });
    }

    // ------------------------------------------------------------------
    // Helpers for items, display and the menus.
    // ------------------------------------------------------------------

    PetTag tag() {
        return tag;
    }

    PetBodies bodies() {
        return bodies;
    }

    PetTypes types() {
        return types;
    }

    SlotMenuFile petsFile() {
        return petsFile;
    }

    SlotMenuFile petFile() {
        return petFile;
    }

    double hologramHeight() {
        return hologramHeight;
    }

    boolean enabled() {
        return enabled;
    }

    boolean loaded() {
        return loaded;
    }

    PetRecord pet(UUID id) {
        // A null id gives null instead of being passed to the map.
        return id == null ? null : pets.get(id);
    }

    ItemStack eggItem(PetType type, int amount) {
        PetJob job = types.job(type.job());
        Map<String, String> values = new HashMap<>();
        values.put("name", type.name());
        values.put("type", type.id());
        // With an unknown job the raw job id from the type is shown instead of a job name.
        values.put("job", job == null ? type.job() : job.name());
        values.put("hatch-time", plugin.duration(type.hatchMillis() / 1000L));
        return tag.egg(type, amount, values);
    }

    ItemStack petItem(PetRecord record, PetType type) {
        // A missing type still gets an item, with a plain egg look.
        PetType look = type != null ? type : new PetType(record.type(), record.type(), EntityType.PIG, false,
                "", 0L, new PetType.Look(Material.EGG, "&f%name%", List.of(), false),
                new PetType.Look(Material.EGG, "&f%name%", List.of(), false));
        return tag.pet(look, record.id(), record.token(), petValues(record, plugin.now()));
    }

    private static void give(Player player, ItemStack item) {
        // addItem returns whatever did not fit, and that is dropped at the player's feet, so an
        // item is never lost to a full inventory.
        for (ItemStack overflow : player.getInventory().addItem(item).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), overflow);
        }
    }

    private static int freeSlots(Player player) {
        // Only fully empty storage slots count; partly filled stacks do not, since the pet item
        // needs a slot of its own.
        int free = 0;
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                free++;
            }
        }
        return free;
    }

    private static int room(Player player, Material material) {
        // Room for one material: 3 empty slots plus one stack of 50 cobblestone with a stack size
        // of 64 give 3*64 + 14 = 206. isSimilar also compares item meta, so renamed stacks of the
        // same material are not counted.
        ItemStack probe = new ItemStack(material);
        int maxStack = Math.max(1, material.getMaxStackSize());
        int total = 0;
        for (ItemStack slot : player.getInventory().getStorageContents()) {
            if (slot == null || slot.getType().isAir()) {
                total += maxStack;
            } else if (slot.isSimilar(probe)) {
                total += Math.max(0, maxStack - slot.getAmount());
            }
        }
        return total;
    }

    String petName(PetRecord record) {
        PetType type = types.get(record.type());
        return type == null ? record.type() : type.name();
    }

    private static String foods(PetJob job) {
        // Builds a list such as "Wheat (+10), Carrot (+5)" in the map's iteration order, or "-"
        // when the job has no food.
        List<String> parts = new ArrayList<>();
        for (Map.Entry<Material, Integer> entry : job.food().entrySet()) {
            parts.add(nice(entry.getKey().name()) + " (+" + entry.getValue() + ")");
        }
        return parts.isEmpty() ? "-" : String.join(", ", parts);
    }

    static String nice(String materialName) {
        // Turns a material name into words: DIAMOND_ORE becomes "Diamond Ore"; empty parts from
        // doubled underscores are skipped.
        StringBuilder out = new StringBuilder();
        for (String word : materialName.toLowerCase(Locale.ROOT).split("_")) {
            if (word.isEmpty()) {
                continue;
            }
            if (out.length() > 0) {
                out.append(' ');
            }
            out.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return out.toString();
    }

    /** A bar of segments - filled first, then the rest. */
    String bar(long value, long max) {
        // The value is clamped into 0..max and scaled to the bar length: length 10 with 37 of 100
        // rounds 3.7 to 4 filled and 6 empty segments. A max of zero or less shows an empty bar.
        int filled = max <= 0 ? 0 : (int) Math.round((double) Math.max(0L, Math.min(value, max)) * barLength / max);
        return barFull.repeat(filled) + barEmpty.repeat(barLength - filled);
    }

    /** The placeholder values of one pet; without a record every value is "-". */
    Map<String, String> petValues(PetRecord record, long now) {
        Map<String, String> values = new HashMap<>();
        // Without a record, every key a template may use gets "-", so no token is left unreplaced
        // and shown as written.
        if (record == null) {
            // Every key must exist: an unresolved token would show up verbatim.
            for (String key : List.of("pet", "name", "type", "owner", "job", "level", "xp", "next-xp", "hunger",
                    "hunger-bar", "progress", "progress-bar", "status", "stored", "storage", "world",
                    "x", "y", "z", "interval", "foods")) {
                values.put(key, "-");
            }
            values.put("hunger-max", String.valueOf(hungerMax));
            return values;
        }
        PetType type = types.get(record.type());
        PetJob job = type == null ? null : types.job(type.job());
        PetJob.Level level = job == null ? null : job.levelFor(record.xp());
        PetJob.Level next = job == null || level == null ? null : job.next(level);
        long progress = record.liveProgress(now, job);
        // With no job, the interval is 1 so that the divisions below never divide by zero.
        long interval = job == null ? 1L : job.intervalMillis();

        values.put("pet", type == null ? record.type() : type.name());
        values.put("name", type == null ? record.type() : type.name());
        values.put("type", record.type());
        values.put("owner", record.ownerName());
        values.put("job", job == null ? "-" : job.name());
        values.put("level", level == null ? "-" : String.valueOf(level.number()));
        values.put("xp", String.valueOf(record.xp()));
        values.put("next-xp", next == null ? "-" : String.valueOf(next.xp()));
        values.put("hunger", String.valueOf(record.hunger()));
        values.put("hunger-max", String.valueOf(hungerMax));
        values.put("hunger-bar", bar(record.hunger(), hungerMax));
        // Progress in whole percent: 30000 ms of a 60000 ms interval gives 50; without a job it is
        // 0.
        values.put("progress", String.valueOf(job == null ? 0 : (int) (progress * 100L / Math.max(1L, interval))));
        values.put("progress-bar", bar(progress, interval));
        // A pet that is not placed always shows the paused word, whatever status the record holds.
        values.put("status", statusWords.getOrDefault(record.placed() ? record.status() : PetRecord.Status.PAUSED, ""));
        values.put("stored", String.valueOf(record.stored()));
        values.put("storage", job == null ? "-" : String.valueOf(job.storage()));
        values.put("world", record.worldName());
        values.put("x", String.valueOf(record.x()));
        values.put("y", String.valueOf(record.y()));
        values.put("z", String.valueOf(record.z()));
        values.put("interval", job == null ? "-" : plugin.duration(job.intervalMillis() / 1000L));
        values.put("foods", job == null ? "-" : foods(job));
        return values;
    }

    private String hologramText(PetRecord record, PetType type, PetJob job, long now) {
        // Every hologram line is filled from the same values as the menus and colored on its own;
        // the lines are joined with newlines for the body to show.
        Map<String, String> values = petValues(record, now);
        StringBuilder out = new StringBuilder();
        List<String> lines = hologramLines;
        for (int i = 0; i < lines.size(); i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(Text.chat(Text.apply(lines.get(i), values)));
        }
        return out.toString();
    }

    /** A snapshot of a hatchery at one instant, for building a menu. */
    record HatchView(List<String> slots, int bought, int allowed, long now) {
    }

    /** The hatchery of a player as a snapshot; empty while it is not loaded. */
    HatchView hatchView(Player player) {
        // Without a loaded hatchery the snapshot has no slots and the allowance of zero bought
        // slots, so the menu can still be built.
        HatchRecord hatchery = hatchery(player);
        long now = plugin.now();
        if (hatchery == null) {
            return new HatchView(List.of(), 0, hatchAllowed(player, 0), now);
        }
        return new HatchView(hatchery.slotsCopy(), hatchery.bought(), hatchAllowed(player, hatchery.bought()), now);
    }

    /** Placeholder values of the hatchery side of the menu. */
    Map<String, String> hatchValues(Player player, HatchView view) {
        Map<String, String> values = new HashMap<>();
        int hatching = 0;
        int ready = 0;
        for (String token : view.slots()) {
            if (token == null) {
                continue;
            }
            // Every filled slot counts as hatching, including ready ones; ready also needs a known
            // type whose hatch time has passed at the snapshot's instant.
            hatching++;
            PetType type = types.get(HatchRecord.typeOf(token));
            if (type != null && HatchRecord.startOf(token) + type.hatchMillis() <= view.now()) {
                ready++;
            }
        }
        values.put("player", player.getName());
        values.put("hatch-slots", String.valueOf(view.allowed()));
        values.put("hatch-max", String.valueOf(hatchCapacity()));
        values.put("hatching", String.valueOf(hatching));
        values.put("hatch-ready", String.valueOf(ready));
        values.put("pets", String.valueOf(placedOf(player.getUniqueId()).size()));
        values.put("pets-limit", String.valueOf(petLimit(player)));
        values.put("price", EconomyHook.format(EggsPlugin.cents(hatchSlotPrice(view.bought()))));
        SlotMenuFile file = petsFile;
        // The buy line is filled with the values built above, so its template can use %price%,
        // %hatch-slots% and the other keys.
        values.put("buy-line", Text.apply(
                canBuyHatch(view.bought(), view.allowed()) ? file.line("buy-price") : file.line("buy-none"), values));
        return values;
    }

    /** The icon of one hatchery slot: "buy" is the first slot after the usable ones, if it can be bought. */
    ItemStack hatchIcon(SlotMenuFile file, int index, HatchView view, Map<String, String> values) {
        // Indexes past the end of the slot list count as empty slots.
        String token = index < view.slots().size() ? view.slots().get(index) : null;
        Map<String, String> extra = new HashMap<>(values);
        extra.put("slot", String.valueOf(index + 1));

        String state;
        Material baseMaterial = null;
        boolean baseGlow = false;
        if (token != null) {
            PetType type = types.get(HatchRecord.typeOf(token));
            long hatchTime = type == null ? 0L : type.hatchMillis();
            // Time left is clamped to zero, and an egg of an unknown type always shows as
            // hatching, since it can never be ready.
            long remaining = Math.max(0L, HatchRecord.startOf(token) + hatchTime - view.now());
            state = type == null || remaining > 0 ? "hatching" : "ready";
            if (type != null) {
                baseMaterial = type.egg().material();
                baseGlow = type.egg().glow();
            } else {
                // Unknown type: shown as a barrier.
                baseMaterial = Material.BARRIER;
            }
            PetJob job = type == null ? null : types.job(type.job());
            extra.put("egg", type == null ? HatchRecord.typeOf(token) : Text.apply(type.egg().name(), Map.of("name", type.name())));
            extra.put("pet", type == null ? HatchRecord.typeOf(token) : type.name());
            extra.put("type", String.valueOf(HatchRecord.typeOf(token)));
            extra.put("job", job == null ? "-" : job.name());
            extra.put("time", plugin.duration((remaining + 999L) / 1000L));
            extra.put("hatch-time", plugin.duration(hatchTime / 1000L));
            // The bar shows elapsed time over hatch time; a hatch time of 0 uses 1 as the max, so
            // the bar is never divided by zero.
            extra.put("progress-bar", bar(hatchTime - remaining, Math.max(1L, hatchTime)));
            // The take-out line only shows while the egg is still hatching and taking out is
            // enabled, which matches what hatchSlotClicked does.
            extra.put("take-out-line", hatchTakeOut && remaining > 0 ? file.line("take-out") : "");
        } else if (index < view.allowed()) {
            state = "empty";
        } else if (index == view.allowed() && canBuyHatch(view.bought(), view.allowed())) {
            state = "buy";
        } else {
            state = "locked";
        }
        return icon(file.decor(state), baseMaterial, baseGlow, extra, 1);
    }

    /** The icon of one placed pet in the pet list. */
    ItemStack petListIcon(SlotMenuFile file, PetRecord record) {
        PetType type = types.get(record.type());
        // An unknown type shows as a barrier, and the pet list icon only glows when the type's
        // item look glows.
        Material base = type == null ? Material.BARRIER : type.item().material();
        return icon(file.decor("pet"), base, type != null && type.item().glow(), petValues(record, plugin.now()), 1);
    }

    /** The status icon of the pet menu. */
    ItemStack petInfoIcon(SlotMenuFile file, PetRecord record, Map<String, String> values) {
        PetType type = record == null ? null : types.get(record.type());
        // Takes values the caller already built, and never glows from the type.
        Material base = type == null ? Material.BARRIER : type.item().material();
        return icon(file.decor("info"), base, false, values, 1);
    }

    /** One product of the storage. */
    ItemStack storageIcon(SlotMenuFile file, String material, int amount, Map<String, String> values) {
        Material m = Material.matchMaterial(material);
        Map<String, String> extra = new HashMap<>(values);
        extra.put("item", nice(material));
        extra.put("amount", String.valueOf(amount));
        // The stack shown is capped at the material's stack size: 200 cobblestone shows as 64, and
        // an unknown material shows as a barrier with amount 1.
        return icon(file.decor("item"), m == null || m.isAir() ? Material.BARRIER : m, false, extra,
                Math.max(1, Math.min(amount, m == null ? 1 : m.getMaxStackSize())));
    }

    /** The decor of a named slot. */
    ItemStack decorIcon(SlotMenuFile file, String key, Map<String, String> values) {
        // Named decor slots use a barrier only when the decor itself gives no material.
        return icon(file.decor(key), Material.BARRIER, false, values, 1);
    }

    /** An icon out of a decor, with a material fallback for the slot that shows content. */
    static ItemStack icon(SlotMenuFile.Decor decor, Material fallback, boolean fallbackGlow,
                          Map<String, String> values, int amount) {
        // The decor material wins, then the fallback, then a barrier, so an icon always has a
        // material.
        Material material = decor.material() != null ? decor.material() : fallback;
        ItemStack item = new ItemStack(material == null ? Material.BARRIER : material, amount);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            // An item without meta is returned as it is, without name, lore or flags.
            return item;
        }
        if (!decor.name().isEmpty()) {
            meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(decor.name(), values))));
        }
        List<String> lore = new ArrayList<>();
        for (String line : decor.lore()) {
            String shown = Text.apply(line, values);
            // A line holding only a token whose value is empty is dropped instead of leaving a gap.
            if (shown.isEmpty() && LONE_TOKEN.matcher(line).matches()) {
                continue;
            }
            lore.add(shown);
        }
        if (!lore.isEmpty()) {
            meta.setLore(Text.lore(Placeholders.imMenue(lore)));
        }
        if (decor.glow() || fallbackGlow) {
            // The glow is a hidden Unbreaking enchantment; the HIDE_ENCHANTS flag below keeps it
            // out of the tooltip.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        // The finished icon goes through Menu.displayOnly before it is returned.
        return Menu.displayOnly(item);
    }

    // ------------------------------------------------------------------
    // Placeholders.
    // ------------------------------------------------------------------

    /** @return null for keys that are not about pets or the hatchery, "" when there is no value. */
    String placeholder(OfflinePlayer player, String key) {
        switch (key) {
            case "pets", "pets_storage", "pets_limit", "hatchery_slots", "hatching", "hatch_ready" -> {
                // Keys that belong here but have no player or no loaded records give "", while
                // unknown keys give null from the default branch.
                if (player == null || !loaded) {
                    return "";
                }
                UUID id = player.getUniqueId();
                switch (key) {
                    // pets and pets_storage come from the records alone, so they also work for
                    // offline players, counting only pets in loaded worlds.
                    case "pets" -> {
                        return String.valueOf(placedOf(id).size());
                    }
                    case "pets_storage" -> {
                        int stored = 0;
                        for (PetRecord record : placedOf(id)) {
                            stored += record.stored();
                        }
                        return String.valueOf(stored);
                    }
                    default -> {
                    }
                }
                // The other keys need the online player, for permission ranks and the in-memory
                // hatchery.
                Player online = player.getPlayer();
                if (online == null) {
                    return "";
                }
                if (key.equals("pets_limit")) {
                    return String.valueOf(petLimit(online));
                }
                HatchRecord hatchery = hatchery(online);
                if (hatchery == null) {
                    return "";
                }
                if (key.equals("hatchery_slots")) {
                    return String.valueOf(hatchAllowed(online, hatchery.bought()));
                }
                // Counts the occupied and the ready hatch slots.
                HatchView view = new HatchView(hatchery.slotsCopy(), hatchery.bought(), 0, plugin.now());
                Map<String, String> values = new HashMap<>();
                int hatching = 0;
                int ready = 0;
                for (String token : view.slots()) {
                    if (token == null) {
                        continue;
                    }
                    hatching++;
                    PetType type = types.get(HatchRecord.typeOf(token));
                    if (type != null && HatchRecord.startOf(token) + type.hatchMillis() <= view.now()) {
                        ready++;
                    }
                }
                values.put("hatching", String.valueOf(hatching));
                values.put("hatch_ready", String.valueOf(ready));
                // Both counts go into the map and the requested key picks one of them.
                return values.get(key);
            }
            default -> {
                return null;
            }
        }
    }
}
