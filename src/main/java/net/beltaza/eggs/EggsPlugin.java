/*
 * Runs a per-player egg generator: eggs placed into numbered slots earn money at a per-interval
 * rate, and a repeating timer settles that income for every online player, then either credits it
 * or leaves it pending for a manual collect. Each player's EggRecord, cached by EggStore, is the
 * shared state; every change first settles income up to the current clock under that record's own
 * lock, and saves the record after the lock is released. Loading is asynchronous, so connect must
 * finish and afterLoad must mark the record ready before ticks, clicks, menus or placeholders act
 * on it. applySettings swaps all configuration into volatile fields, and reload re-runs it only
 * after settling every generator at the old rates.
 */
package net.beltaza.eggs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.file.Files;
import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import net.beltaza.eggs.lib.config.ConfigFile;
import net.beltaza.eggs.lib.economy.EconomyHook;
import net.beltaza.eggs.lib.gui.Menu;
import net.beltaza.eggs.lib.gui.MenuListener;
import net.beltaza.eggs.lib.gui.Menus;
import net.beltaza.eggs.lib.platform.Players;
import net.beltaza.eggs.lib.platform.Scheduler;
import net.beltaza.eggs.lib.sound.Sounds;
import net.beltaza.eggs.lib.storage.StorageFactory;
import net.beltaza.eggs.lib.text.Placeholders;
import net.beltaza.eggs.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * The plugin itself - egg type catalogue, block protection, the slot timer, the menu,
 * admin commands, PlaceholderAPI and the pet system ({@link PetService}).
 * <p>The mechanics:
 * <ul>
 *   <li>income ticks forward on wall-clock time and is accounted proportionally when it
 *       is settled, so it does not depend on server tick rate or scheduler timing;</li>
 *   <li>income is paid out automatically (default) or collected on demand, depending on
 *       {@code income.payout}.</li>
 * </ul>
 * State lives in {@link EggStore}: the cached record of an online player is what every
 * operation works on, and it is saved back after each change.
 */
public final class EggsPlugin extends EggsBase implements Listener {

    /**
     * A lore line that is nothing but one placeholder token, optionally surrounded by
     * spaces: when it renders empty, the line is dropped instead of leaving an empty line
     * behind.
     */
    private static final Pattern LONE_TOKEN = Pattern.compile("^\\s*%[a-z0-9_-]+%\\s*$");

    /** Delay of the offline-income message after a join. */
    private static final long JOIN_MESSAGE_DELAY_TICKS = 60L;

    /**
     * Cache and backend of the egg records; created in start and shut down last in stop, after
     * every ready record was saved.
     */
    private EggStore store;

    /**
     * Reads the egg type and charged flag from items and creates the egg items that eggItem hands
     * out.
     */
    private EggTag tag;

    /**
     * Marks players whose inventory changed so their data gets written; flushed in stop and
     * released on quit.
     */
    private PlayerSaves saves;

    /**
     * The pet system; it receives the same join generation as the egg load and is stopped before
     * the egg records are written in stop.
     */
    private PetService pets;

    /**
     * Handle of the repeating settlement task; startTimer cancels any previous one, so only one
     * timer runs after a reload.
     */
    private Scheduler.Task timer;

    /** How often the timer settles every online player. */
    private volatile long intervalMillis = 60_000L;

    /** Time source of all income accounting. */
    volatile Clock clock = Clock.systemUTC();

    /** True: income lands in the balance, false: it sits in the egg and is taken out with a click. */
    private volatile boolean autoPay = true;

    /**
     * Whether an automatic payout is announced in the action bar, read from income.actionbar.
     */
    private volatile boolean actionbar = true;

    /** Whether time away earns income, credited on the next join. */
    private volatile boolean offline = true;

    /** Share of offline time that is paid out, 0-100. */
    private volatile double offlinePercent = 50;

    /** Offline income is counted for at most this long (milliseconds). */
    private volatile long offlineCapMillis = 28_800_000L;

    /**
     * Slots every player gets without a rank; clamped to at least 0 and used as the floor by
     * rankSlots.
     */
    private volatile int defaultSlots = 3;

    /** permission-node -> slots; the rank with the most slots wins when several are held. */
    private volatile Map<String, Integer> rankSlots = Map.of();

    /** True: an entitlement only counts when the permission was explicitly granted to the player. */
    private volatile boolean strictSlots = true;

    /**
     * Master switch for slot buying; while it is off, buySlot answers with "slot-locked".
     */
    private volatile boolean buyEnabled = true;

    /**
     * Upper limit on bought slots; canBuy compares the bought count against it.
     */
    private volatile int buyMax = 10;

    /**
     * Price of the first bought slot, clamped to a finite value of at least 0.
     */
    private volatile double buyPrice = 5000;

    /**
     * Factor that each further slot's price is multiplied by; clamped to at least 1, so prices
     * never fall.
     */
    private volatile double buyGrowth = 1.5;

    /** May an egg be taken out of the generator back into the inventory? */
    private volatile boolean takeOutAllowed = true;

    /** Whether egg hatching is blocked. */
    private volatile boolean protectEggs = true;

    /** When a tap on an egg slot opens the choice menu. */
    private enum TapMode {
        /**
         * AUTO opens the choice menu for Bedrock players only, ALWAYS for everyone, NEVER for
         * nobody; see choiceMenuFor.
         */
        AUTO,
        ALWAYS,
        NEVER
    }

    /**
     * Parsed from tap-menu.mode; an unknown value falls back to AUTO with a warning.
     */
    private volatile TapMode tapMode = TapMode.AUTO;

    /** The types the plugin knows right now - swapped atomically by applySettings(). */
    private volatile EggTypes types;
    /**
     * Layout of the generator menu; its number of content slots is the hard cap on slots returned
     * by capacity.
     */
    private volatile MenuFile menuFile;
    /**
     * Formats second counts as text, using the configured time units.
     */
    private volatile TimeText timeText;

    /**
     * Sound effects; null until applySettings has run, which sound() checks for.
     */
    private volatile Sounds sounds;

    /**
     * Layout of the choice menu that opens when an egg slot is tapped.
     */
    private volatile SlotMenuFile choiceFile;

    /** Money could not be credited (no economy) - warn once instead of spamming. */
    private final AtomicBoolean warnedNoEconomy = new AtomicBoolean();

    /**
     * Builds the services, applies the settings and registers listeners and the command, then
     * connects players who are already online, and only afterwards starts the timer and the pets.
     * PetService and EggStore need tag, saves and the store to exist first.
     */
    @Override
    protected void start() {
        tag = new EggTag(this);
        saves = new PlayerSaves(this);
        // The storage section of the main config selects the backend; the store exists before
        // PetService, which receives it.
        store = new EggStore(this, StorageFactory.baue(this, config().yaml().getConfigurationSection("storage")));
        pets = new PetService(this, store);

        // Runs before any listener is registered, so no event can see null types, menu layouts or
        // time units.
        applySettings();

        getServer().getPluginManager().registerEvents(new MenuListener(this), this);
        getServer().getPluginManager().registerEvents(this, this);
        getServer().getPluginManager().registerEvents(new EggGuard(this), this);
        getServer().getPluginManager().registerEvents(new PetListener(this), this);
        // Some pet protections rely on Bukkit API that older servers may not have: degrade
        // instead of refusing to load.
        try {
            // Registered separately so that a missing class or method on an older server only
            // costs these protections instead of failing the whole start.
            getServer().getPluginManager().registerEvents(new PetShield(this), this);
        } catch (RuntimeException | LinkageError problem) {
            getLogger().warning("Some pet protections are not available on this server: " + problem);
        }

        // getCommand returns null when plugin.yml does not declare the command; the plugin then
        // keeps running without it.
        PluginCommand command = getCommand("eggs");
        if (command == null) {
            getLogger().warning("Command /eggs is missing from plugin.yml.");
        } else {
            EggsCommand executor = new EggsCommand(this);
            command.setExecutor(executor);
            command.setTabCompleter(executor);

            // Another plugin that registered /eggs first keeps the name - warn and point to
            // the aliases that always reach this plugin.
            PluginCommand lives = getServer().getPluginCommand("eggs");
            // getPluginCommand returns whichever plugin holds the plain name; owns checks whether
            // that is this plugin.
            if (lives != null && !owns(lives)) {
                getLogger().warning("/eggs belongs to " + lives.getPlugin().getName()
                        + " on this server - it registered the same command and loaded first. Use /skeggs or /skeggs:eggs, which always reach this plugin.");
            }
        }

        // The expansion is only registered when PlaceholderAPI is present, so its classes are
        // never touched otherwise.
        if (getServer().getPluginManager().getPlugin("PlaceholderAPI") != null) {
            if (EggsPlaceholders.register(this)) {
                getLogger().info("PlaceholderAPI hooked: %skeggs_...% is available.");
            } else {
                getLogger().warning("PlaceholderAPI is installed but refused the expansion.");
            }
        }

        // /reload reaches players that are already connected: get their egg data in, so
        // their income runs again right away.
        for (Player online : List.copyOf(Bukkit.getOnlinePlayers())) {
            // The copy keeps the loop independent of the live online-player collection while
            // connect starts a load for each player.
            connect(online);
        }
        // Started after the connections; a record that is still loading is skipped by tick in any
        // case.
        startTimer();
        pets.start();

        getLogger().info("SKEggs ready - " + types.size() + " egg types, income every "
                + timeText.format(intervalMillis / 1000) + ", "
                + (autoPay ? "paid out automatically" : "collected by hand") + ", "
                + pets.types().size() + " pet types"
                + (pets.enabled() ? "" : " (pets off)")
                + (Scheduler.folia() ? ", running on Folia." : "."));
    }

    /**
     * Shuts down in a fixed order: menus closed, timer cancelled, pets stopped, every ready egg
     * record settled to the same moment and saved, then the backend shut down and pending player
     * saves flushed.
     */
    @Override
    protected void stop() {
        // Close what THIS plugin opened - see closeAll().
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        // Cancelled before the final settlement, so no tick can pay out or save while the shutdown
        // writes run.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        // start may have failed before the store existed; then there is nothing to write.
        if (store == null) {
            return;
        }
        // Pets stop before the egg generators are written back.
        if (pets != null) {
            pets.stop();
        }
        // Write every loaded egg generator back first, close the backend afterwards.
        long now = now();
        // One shared now gives every record the same settlement moment. Records that never
        // finished loading are skipped, because their since and rate are not known.
        for (Map.Entry<UUID, EggRecord> entry : store.cachedEntries()) {
            EggRecord record = entry.getValue();
            if (!record.ready()) {
                continue;
            }
            // Settle under the record lock, write OUTSIDE it: the backend must not keep
            // the record blocked.
            synchronized (record) {
                settle(record, now);
            }
            // A blank record without a stored row would only create an empty row.
            if (!record.stored() && record.blank()) {
                continue;
            }
            store.save(entry.getKey(), record);
        }
        // Called only after every save was handed to the store, so the shutdown can complete them
        // before the backend closes.
        store.shutdown();
        if (saves != null) {
            saves.flushAll();
        }
    }

    // ------------------------------------------------------------------
    // Settings
    // ------------------------------------------------------------------

    /**
     * Applies the settings and the egg catalogue from disk. Runs on enable AND on reload -
     * everything reachable through it is swapped: money format, time units, sounds, slots,
     * timing, protections and the types the menu and tooltips use.
     */
    private void applySettings() {
        // Every value is validated and clamped before it reaches its field, so a bad config
        // degrades with a warning instead of breaking the timer or the income math.
        YamlConfiguration yaml = config().yaml();

        // Sounds first: every hot-path call below can already need it.
        sounds = new Sounds(yaml.getConfigurationSection("sounds"));
        MenuListener.useSounds(this, sounds);

        timeText = new TimeText(yaml.getConfigurationSection("time-units"));

        // Example: 30 gives intervalMillis 30,000. Zero or a negative value is raised to 1 second,
        // so neither the division in settle nor the timer period can become zero.
        long seconds = yaml.getLong("income.interval-seconds", 60);
        if (seconds < 1) {
            getLogger().warning("income.interval-seconds " + seconds + " is too short - using 1.");
            seconds = 1;
        }
        intervalMillis = seconds * 1000;

        String payout = yaml.getString("income.payout", "auto").trim().toLowerCase(Locale.ROOT);
        if (!payout.equals("auto") && !payout.equals("collect")) {
            getLogger().warning("income.payout '" + payout + "' is neither auto nor collect - using auto.");
        }
        // Anything other than exactly "collect" means auto-pay, so a typo keeps the automatic
        // payout that the warning above announces.
        autoPay = !payout.equals("collect");
        actionbar = yaml.getBoolean("income.actionbar", true);
        // Hands the configured money decimals to the economy hook before any amount is formatted.
        EconomyHook.nachkomma(yaml.getInt("income.money-decimals", 0));

        offline = yaml.getBoolean("offline.enabled", true);
        double percent = yaml.getDouble("offline.percent", 50);
        // The negated comparison also catches NaN, which fails every comparison: NaN and negative
        // values become 0, values above 100 become 100.
        if (!(percent >= 0) || percent > 100) {
            // Out of range: warn and clamp to a bound.
            getLogger().warning("offline.percent " + percent + " is not between 0 and 100 - using " + (percent > 100 ? "100." : "0."));
            percent = percent > 100 ? 100 : 0;
        }
        offlinePercent = percent;
        double cap = yaml.getDouble("offline.max-hours", 8);
        // A zero, negative, NaN or infinite cap would leave offline time unbounded or undefined,
        // so offline income is switched off instead; the warning only appears if it was meant to
        // be on.
        if (!(cap > 0) || !Double.isFinite(cap)) {
            if (offline) {
                getLogger().warning("offline.max-hours is " + cap + " - offline income needs a cap, so it is off.");
            }
            offline = false;
            cap = 0;
        }
        // Hours to milliseconds: the default of 8 hours gives 28,800,000.
        offlineCapMillis = (long) (cap * 3_600_000);

        defaultSlots = Math.max(0, yaml.getInt("slots.default", 3));
        // Must come after defaultSlots: readRankSlots drops every rank that does not exceed the
        // freshly read default.
        rankSlots = readRankSlots(yaml.getConfigurationSection("slots.permissions"));
        strictSlots = yaml.getBoolean("slots.strict-permission-check", true);

        buyEnabled = yaml.getBoolean("slots.buy.enabled", true);
        buyMax = Math.max(0, yaml.getInt("slots.buy.max", 10));
        // finite turns NaN or infinity into 0 before clamping, so the price formula never sees a
        // non-finite base.
        buyPrice = Math.max(0, finite(yaml.getDouble("slots.buy.price", 5000)));
        // With price 5000 and growth 1.5 the slots cost 5000, 7500, 11,250 and so on; a growth
        // below 1 is raised to 1, which gives a flat price.
        buyGrowth = Math.max(1, finite(yaml.getDouble("slots.buy.price-growth", 1.5)));
        takeOutAllowed = yaml.getBoolean("take-out.enabled", true);
        protectEggs = yaml.getBoolean("protect.block-hatching", true);
        // trim and lowercasing let values such as "Always" or " never " match.
        String mode = yaml.getString("tap-menu.mode", "auto").trim().toLowerCase(Locale.ROOT);
        switch (mode) {
            case "always" -> tapMode = TapMode.ALWAYS;
            case "never" -> tapMode = TapMode.NEVER;
            case "auto" -> tapMode = TapMode.AUTO;
            default -> {
                getLogger().warning("tap-menu.mode '" + mode + "' is not auto, always or never - using auto.");
                tapMode = TapMode.AUTO;
            }
        }

        // Read into a fresh catalogue and swapped in with one assignment.
        types = EggTypes.read(eggsFile().yaml(), yaml.getConfigurationSection("charged"), getLogger());
        menuFile = new MenuFile(this, "menu-eggs.yml");
        choiceFile = new SlotMenuFile(this, "menu-egg-choice.yml",
                Map.of("egg", Character.valueOf('e')), List.of("egg", "none"));

        // A menu that can hold fewer slots than someone may have would clip entitlements
        // onto it - warn about the gap.
        int maxSlots = defaultSlots;
        for (int value : rankSlots.values()) {
            maxSlots = Math.max(maxSlots, value);
        }
        if (maxSlots > menuFile.contentSlots().size()) {
            getLogger().warning("A rank in settings.yml gets " + maxSlots + " slots, but menu-eggs.yml"
                    + " only has " + menuFile.contentSlots().size() + " - nobody gets more than "
                    + menuFile.contentSlots().size() + ".");
        }

        // Pet settings come from the same YAML, so they are re-read together with the egg
        // settings; on reload this happens before pets.afterReload.
        if (pets != null) {
            pets.applySettings(yaml);
        }
    }

    /**
     * Maps NaN and both infinities to 0 and leaves finite values untouched, so the Math.max clamps
     * that follow behave as intended.
     */
    private static double finite(double value) {
        return Double.isFinite(value) ? value : 0;
    }

    private ConfigFile eggsFile() {
        return sharedTemplateFile("eggs.yml");
    }

    /**
     * Copies the bundled default in the active server language (falling back to EN) to
     * disk if no copy exists, and loads the file.
     */
    ConfigFile sharedTemplateFile(String name) {
        // A copy is only made when the file does not exist yet; an existing file, edited or not,
        // is never overwritten.
        File file = new File(getDataFolder(), name);
        if (!file.exists()) {
            String language = ConfigFile.language(this);
            String resource = "lang/" + language + "/" + name;
            // A language without its own bundled copy falls back to the EN resource; if that is
            // absent too, nothing is copied.
            if (getClass().getClassLoader().getResource(resource) == null) {
                resource = "lang/EN/" + name;
            }
            try (InputStream in = getResource(resource)) {
                if (in != null) {
                    getDataFolder().mkdirs();
                    Files.copy(in, file.toPath());
                }
            } catch (IOException e) {
                getLogger().warning("Could not create " + name + ": " + e);
            }
        }
        // A failed copy is only logged, and the load still runs.
        return ConfigFile.shared(this, name).load(false);
    }

    // ------------------------------------------------------------------
    // Slots
    // ------------------------------------------------------------------

    /**
     * Reads the pairs of the yml-section {@code permission -> slots}. The key may be a
     * bare rank ("vip"), which automatically lives in the namespace skeggs.slots.* - a key
     * with a dot is taken as the full permission node.
     */
    private Map<String, Integer> readRankSlots(ConfigurationSection section) {
        // Insertion order is kept, so rankSlots checks the ranks in config order; ties cannot
        // matter, because only a strictly larger value replaces the best.
        Map<String, Integer> result = new LinkedHashMap<>();
        if (section == null) {
            return result;
        }
        // getKeys(true) also returns nested paths, so "group: {vip: 5}" yields the key
        // "group.vip"; section entries themselves are skipped, and only leaf values count.
        for (String key : section.getKeys(true)) {
            if (section.isConfigurationSection(key)) {
                continue;
            }
            int slots = section.getInt(key, 0);
            // Example: "vip" becomes "skeggs.slots.vip", while "group.vip" contains a dot and is
            // used as it is; both are lowercased.
            String node = (key.contains(".") ? key : "skeggs.slots." + key).toLowerCase(Locale.ROOT);
            // With a default of 3, a rank of 3 or less could never win in rankSlots, which starts
            // from the default.
            if (slots <= defaultSlots) {
                // A rank that does not exceed the default changes nothing.
                getLogger().warning("slots.permissions." + key + " is " + slots + " - not more than"
                        + " slots.default (" + defaultSlots + "), so this rank changes nothing and"
                        + " is ignored.");
                continue;
            }
            result.put(node, slots);
        }
        return result;
    }

    /**
     * The period in ticks is derived from intervalMillis and is at least 1: 60,000 ms gives 1,200
     * ticks, 1,000 ms gives 20.
     */
    private void startTimer() {
        if (timer != null) {
            timer.cancel();
        }
        // One server tick is 50 ms.
        long ticks = Math.max(1, intervalMillis / 50);
        // Each run walks the online players through Players.each and settles each one with tick;
        // the first run comes one full period after the start.
        timer = Scheduler.timer(this, () -> Players.each(this, this::tick), ticks, ticks);
    }

    // ------------------------------------------------------------------
    // Clock, income, entitlement
    // ------------------------------------------------------------------

    long now() {
        // All income math reads this one clock, so replacing the field changes every elapsed-time
        // computation at once.
        return clock.millis();
    }

    long intervalMillis() {
        return intervalMillis;
    }

    /** The number of slots the menu layout offers. */
    int capacity() {
        // The hard upper limit on a player's slots, whatever their rank or purchases.
        return menuFile.contentSlots().size();
    }

    /** The best rank-bound slot number among the player's effective permissions, at least the default. */
    int rankSlots(Player player) {
        // Starts from the default, so the result is never below it; a rank only counts when its
        // value beats the best so far and the player holds it.
        int best = defaultSlots;
        for (Map.Entry<String, Integer> entry : rankSlots.entrySet()) {
            if (entry.getValue() > best && hasRank(player, entry.getKey())) {
                best = entry.getValue();
            }
        }
        return best;
    }

    /**
     * In strict mode only a rank whose permission the player explicitly HOLDS counts - an
     * op does not get every rank's slots just by being op.
     */
    private boolean hasRank(Player player, String node) {
        // isPermissionSet is only true when the node is set for the player, so in strict mode a
        // permission that merely defaults to true, as it does for operators, is ignored.
        if (strictSlots && !player.isPermissionSet(node)) {
            return false;
        }
        return player.hasPermission(node);
    }

    /** The slots {@code player} may currently use: rank (best match), bought bonus, menu-clamped. */
    int allowedSlots(Player player, int bought) {
        // Example: rank 5, bought 3 and capacity 7 give min(7, 8) = 7; a negative bought count is
        // treated as 0.
        return Math.max(0, Math.min(capacity(), rankSlots(player) + Math.max(0, bought)));
    }

    /**
     * Sums the income of the placed eggs within the allowed slots - eggs beyond the
     * entitlement earn nothing.
     */
    private double rateOf(EggRecord record, int allowed) {
        EggTypes types = this.types; // snapshot - formulas and multipliers of one settlement stay consistent
        double rate = 0;
        List<String> slots = record.slotsCopy();
        // Only slots below allowed count: with allowed 3, an egg in slot index 4 adds nothing.
        // Slots holding a type missing from the catalogue are skipped.
        for (int slot = 0; slot < Math.min(allowed, slots.size()); slot++) {
            String token = slots.get(slot);
            EggType type = types.get(EggRecord.typeOf(token));
            if (type != null) {
                rate += types.income(type, record.level(type.id()), EggRecord.isCharged(token));
            }
        }
        return rate;
    }

    /** Settles due income into 'pending'. Caller holds the record lock. */
    private void settle(EggRecord record, long now) {
        // Adds rate times the elapsed share of one interval: rate 10 over 30,000 ms with a 60,000
        // ms interval adds 5. since then moves to now, so the same span is never counted twice.
        long since = record.since();
        // When the clock is not past since, nothing is added and since stays where it is, so a
        // clock that went back never produces negative income.
        if (now > since) {
            double earned = record.rate() * (now - since) / intervalMillis;
            if (earned > 0) {
                record.addPending(earned);
            }
            // Moves even when nothing was earned, as for an empty generator, so time without eggs
            // is never paid out later at a new rate.
            record.since(now);
        }
    }

    /** Settles income for {@code player} and re-reads capacity, under the record lock. */
    private void refresh(EggRecord record, Player player, long now) {
        // Settling before the new rate is set pays the elapsed time at the rate that was in force;
        // the entitlement then follows current permissions and purchases.
        synchronized (record) {
            settle(record, now);
            int allowed = allowedSlots(player, record.bought());
            record.allowed(allowed);
            record.rate(rateOf(record, allowed));
        }
    }

    /**
     * The displayable value: 'pending' plus what has accrued since the last settlement -
     * accrued income is only written into the record when it is settled, screens must tick
     * smoothly between.
     */
    private double livePending(EggRecord record, long now) {
        synchronized (record) {
            // Same formula as settle, but nothing is written back, so displays can show a running
            // total between timer runs; a negative span counts as 0.
            double unsettled = now > record.since() ? record.rate() * (now - record.since()) / intervalMillis : 0;
            return record.pending() + Math.max(0, unsettled);
        }
    }

    /**
     * Cut to full cents (floor). A payout rounded UP would promise money that is not
     * behind it - the rounding cent stays in the egg instead.
     */
    static double cents(double amount) {
        // Zero, negative amounts, NaN and infinities all give 0.
        if (!(amount > 0) || !Double.isFinite(amount)) {
            return 0;
        }
        // Example: 12.349 becomes 1234.9, floored to 1234, giving 12.34; 1.15, stored as slightly
        // less than 1.15, still gives 1.15 thanks to the tolerance.
        return Math.floor(amount * 100 + 1e-6) / 100; // 1e-6 tolerates float representation noise
    }

    /** Price of the next bought slot for a player that already bought {@code bought}. */
    double slotPrice(int bought) {
        // Example with price 5000 and growth 1.5: at bought 0 the slot costs 5000, at bought 2 it
        // costs 5000 × 2.25 = 11,250.
        return buyPrice * Math.pow(buyGrowth, Math.max(0, bought));
    }

    /**
     * May another slot be bought: buying is enabled, the buy limit is not reached and the
     * menu has room for one more slot.
     */
    boolean canBuy(int bought, int allowed) {
        // All three must hold; allowed equal to capacity means the menu has no room left, even
        // when the buy limit is not reached.
        return buyEnabled && bought < buyMax && allowed < capacity();
    }

    // ------------------------------------------------------------------
    // Load and save per player
    // ------------------------------------------------------------------

    @EventHandler(priority = EventPriority.MONITOR)
    public void onJoin(PlayerJoinEvent event) {
        // At MONITOR priority the load starts after other plugins have handled the join.
        connect(event.getPlayer());
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        // Also at MONITOR priority, so the record is saved and released after other handlers have
        // seen the quit.
        disconnect(event.getPlayer());
    }

    /**
     * Loads the egg data for {@code player} from the backend and connects their pets.
     * If the load does not complete, it is tried again after 200 ticks, as long as the
     * player is still online and this join is still the current one.
     */
    void connect(Player player) {
        // The generation returned by store.joined identifies this join; pets and the egg load both
        // carry it, so results belonging to an older join can be recognised and dropped.
        UUID id = player.getUniqueId();
        long generation = store.joined(id);
        pets.connect(player, generation);
        store.load(id, generation,
                record -> {
                    // The player may be gone by the time the data arrives - then there is
                    // nothing to open.
                    try {
                        // The success callback hands the work to the player's scheduler; if
                        // scheduling throws, the failure is only logged at fine level.
                        Scheduler.atEntity(this, player, () -> afterLoad(player, record, generation));
                    } catch (RuntimeException e) {
                        getLogger().fine("Egg generator of " + player.getName() + " not opened: " + e);
                    }
                },
                () -> {
                    try {
                        Scheduler.later(this, () -> {
                            // The retry calls connect again, which registers the join with the
                            // store once more; it only runs while the original join is still
                            // current and the player is online.
                            if (store.current(id, generation) && player.isOnline()) {
                                connect(player);
                            }
                        }, 200L);
                    } catch (RuntimeException e) {
                        getLogger().fine("No second try for the egg generator of " + player.getName() + ": " + e);
                    }
                });
    }

    private void afterLoad(Player player, EggRecord record, long generation) {
        UUID id = player.getUniqueId();
        // Generation check: a load completion meant for an earlier join must not account
        // offline income onto the record of the current one.
        if (!store.current(id, generation) || store.cached(id) != record) {
            return;
        }
        long now = now();
        double earned = 0;
        long offlineSpan = 0;
        synchronized (record) {
            // Entitlement and rate are computed from current permissions before offline income, so
            // time away is paid at today's slot count.
            int allowed = allowedSlots(player, record.bought());
            record.allowed(allowed);
            record.rate(rateOf(record, allowed));

            // Offline income: a share of the capped time away goes into pending.
            if (offline && record.since() > 0 && now > record.since() && record.rate() > 0) {
                long elapsed = Math.min(now - record.since(), offlineCapMillis);
                // Example: rate 10 per 60,000 ms and 10 hours away, capped at 8 hours (28,800,000
                // ms), make 480 intervals or 4,800, of which 50 percent adds 2,400 to pending.
                earned = record.rate() * elapsed / intervalMillis * offlinePercent / 100;
                offlineSpan = elapsed;
                record.addPending(earned);
            }
            // since restarts at the join, so the next settle counts only online time; ready is set
            // last inside the lock, so no other thread sees a ready record with a stale rate or
            // since.
            record.since(now);
            // The name for OfflinePlayer placeholders, refreshed on every join.
            record.name(player.getName());
            // From now on the timer and the interactions work on this record.
            record.ready(true);
        }
        // A blank record that was never stored gets no row.
        if (record.stored() || !record.blank()) {
            // Written after the lock is released, like every other backend write.
            store.save(id, record);
        }
        // Amounts below one cent are not announced.
        if (earned >= 0.01) {
            Map<String, String> withVars = Map.of("money", EconomyHook.format(earned),
                    "time", timeText.format(offlineSpan / 1000));
            // A moment after the join - the join message first, then the news.
            Scheduler.later(this, () -> Scheduler.atEntity(this, player, () -> {
                if (player.isOnline()) {
                    message(player, "offline-earned", withVars);
                }
            }), JOIN_MESSAGE_DELAY_TICKS);
        }
    }

    /** Settles up to the quit moment and writes everything down - eggs and pets. */
    void disconnect(Player player) {
        UUID id = player.getUniqueId();
        EggRecord record = store.cached(id);
        // A record that never finished loading is not saved, because its since and rate are not
        // known.
        if (record != null && record.ready()) {
            synchronized (record) {
                settle(record, now());
            }
            // Blank, never-persisted records get no empty row.
            if (record.stored() || !record.blank()) {
                store.save(id, record);
            }
        }
        // Pets, the store's join and the inventory marks are released even when no egg record was
        // ready.
        pets.disconnect(player);
        store.quit(id);
        saves.forget(player);
    }

    // ------------------------------------------------------------------
    // Timer
    // ------------------------------------------------------------------

    /**
     * The record if it has finished loading - otherwise {@code null}: until then capacity
     * and 'since' are unknown and every computed interim answer is wrong.
     */
    EggRecord ready(Player player) {
        EggRecord record = store.cached(player.getUniqueId());
        return record != null && record.ready() ? record : null;
    }

    /**
     * {@code true} if the player's loaded generator holds an egg in that slot. A record
     * that has not loaded yet reports the slot as free.
     */
    boolean hasEgg(Player player, int slot) {
        EggRecord record = ready(player);
        return record != null && record.slot(slot) != null;
    }

    /**
     * Returns null after telling the player that the data is still loading, so callers only need
     * to return.
     */
    private EggRecord readyOrSay(Player player) {
        EggRecord record = ready(player);
        if (record == null) {
            message(player, "loading");
            sound(player, "deny");
        }
        return record;
    }

    /**
     * Runs once per online player per timer period.
     */
    void tick(Player player) {
        EggRecord record = ready(player);
        if (record == null) {
            return;
        }
        double payout = 0;
        boolean changed;
        synchronized (record) {
            // Settles and re-reads entitlement and rate in one step, so permission changes take
            // effect on the next tick.
            refresh(record, player, now());
            // Whether the record needs saving is decided from record.length(); a successful payout
            // below also forces a save.
            changed = record.length() > 0;

            // Auto-pay, unless an earlier refusal put the generator on hold until the
            // player collects by hand.
            if (autoPay && !record.held()) {
                payout = cents(record.pending());
            }
        }

        boolean moved = false;
        if (payout >= 0.01) {
            // The monetary write stays OUTSIDE the record lock: a third-party plugin
            // blocking there would otherwise freeze every click and placement of the
            // player behind it.
            EconomyHook.Booking paying = economy().credit(player, payout);
            // Pending is only reduced after the credit succeeded, so a failed credit loses
            // nothing.
            if (paying.done()) {
                record.addPending(-payout);
                moved = true;
                if (actionbar) {
                    // An empty paid-actionbar text means: stay silent.
                    String text = text("paid-actionbar", Map.of("money", EconomyHook.format(payout)));
                    if (!text.isEmpty()) {
                        Text.actionBar(player, text);
                    }
                }
            } else if (paying.refused()) {
                // The income keeps accruing, but auto-pay holds off until the player
                // collects; the reason is part of the message.
                record.held(true);
                message(player, "auto-refused",
                        Map.of("money", EconomyHook.format(payout), "reason", paying.reason()));
                sound(player, "deny");
            } else if (paying.outcome() == EconomyHook.Outcome.NO_ECONOMY && warnedNoEconomy.compareAndSet(false, true)) {
                getLogger().warning("No Vault economy is installed - egg income is kept in"
                        + " the generators and paid out once an economy is there.");
            }
        }
        if (changed || moved) {
            store.save(player.getUniqueId(), record);
        }
        // Redrawn on every tick, so an open menu shows the new pending value.
        redrawIfOpen(player);
    }

    /**
     * Redraws the generator menu in place - but ONLY when the player is looking at this
     * plugin's generator menu.
     */
    private void redrawIfOpen(Player player) {
        // Only an EggsMenu owned by this plugin is refreshed; any other open inventory is left
        // alone.
        if (player.getOpenInventory().getTopInventory().getHolder() instanceof EggsMenu open && open.isOwnedBy(this)) {
            open.refresh();
        }
    }

    // ------------------------------------------------------------------
    // Interactions
    // ------------------------------------------------------------------

    /**
     * Tries to place the egg in the given inventory slot into the generator.
     *
     * @param all {@code true}: insert as many as possible instead of exactly one
     */
    void insert(Player player, int inventorySlot, boolean all) {
        // An empty or air slot does nothing.
        ItemStack item = player.getInventory().getItem(inventorySlot);
        if (item == null || item.getType().isAir()) {
            return;
        }
        // A null type means the item carries no egg tag; pet items and plain spawn eggs get their
        // own message, anything else only the deny sound.
        String typeId = tag.typeOf(item);
        if (typeId == null) {
            if (pets.tag().isPetThing(item)) {
                message(player, "pet-egg-not-generator");
            } else if (EggTag.isSpawnEgg(item)) {
                message(player, "not-an-egg");
            }
            sound(player, "deny");
            return;
        }
        boolean charged = tag.charged(item);
        // The item can name a type that is no longer in the current catalogue.
        EggType type = types.get(typeId);
        if (type == null) {
            message(player, "unknown-type", Map.of("type", typeId));
            sound(player, "deny");
            return;
        }

        EggRecord record = readyOrSay(player);
        if (record == null) {
            return;
        }
        long now = now();
        refresh(record, player, now); // settle and re-read the allowed slots before placing

        // Free slots are searched only below the refreshed entitlement, so eggs never go into
        // locked slots.
        List<Integer> free = record.freeBelow(record.allowed());
        if (free.isEmpty()) {
            message(player, "no-free-slot", values(player, record, now));
            sound(player, "deny");
            return;
        }

        // Example: a stack of 5 with 2 free slots and all set places 2 and leaves 3 in the slot;
        // without all exactly one is placed.
        int amount = all ? Math.min(item.getAmount(), free.size()) : 1;

        // Take the item away first - only then is there something to place.
        if (item.getAmount() > amount) {
            ItemStack remaining = item.clone();
            remaining.setAmount(item.getAmount() - amount);
            player.getInventory().setItem(inventorySlot, remaining);
        } else {
            player.getInventory().setItem(inventorySlot, null);
        }
        // Persist the inventory right away, so the removed eggs do not come back from an
        // older save.
        player.saveData();

        // Place and recompute the rate under the record lock.
        synchronized (record) {
            // Eggs go into the free slots in the order returned above; the rate is recomputed so
            // the new eggs earn from this moment.
            for (int i = 0; i < amount; i++) {
                record.place(free.get(i), EggRecord.token(type.id(), charged));
            }
            record.rate(rateOf(record, record.allowed()));
        }
        // Saved after the lock is released, keeping backend writes outside the record lock.
        store.save(player.getUniqueId(), record);

        // Uses the same now as the refresh, so the message matches the settled state.
        Map<String, String> values = values(player, record, now);
        values.put("amount", String.valueOf(amount));
        values.put("egg", eggName(type, charged));
        message(player, "placed", values);
        sound(player, "placed");
    }

    /** Takes the egg from a slot back to inventory (drops if full). */
    void takeOut(Player player, int slot) {
        // Checked first, before the record is needed at all.
        if (!takeOutAllowed) {
            message(player, "take-out-disabled");
            sound(player, "deny");
            return;
        }
        EggRecord record = readyOrSay(player);
        if (record == null) {
            return;
        }
        String token = record.slot(slot);
        if (token == null) {
            return; // an empty slot reaches here at a delayed click as well
        }
        String typeId = EggRecord.typeOf(token);
        boolean charged = EggRecord.isCharged(token);
        // The type must still exist in the catalogue to rebuild the item.
        EggType type = types.get(typeId);
        if (type == null) {
            message(player, "unknown-type", Map.of("type", typeId));
            sound(player, "deny");
            return;
        }

        ItemStack out = eggItem(type, charged, 1);
        // Checked before anything changes, so a full inventory leaves the egg in its slot.
        if (!Fit.fits(player.getInventory().getStorageContents(), out)) {
            message(player, "inventory-full");
            sound(player, "deny");
            return;
        }
        long now = now();
        synchronized (record) {
            refresh(record, player, now); // settle first, so the income this egg earned is kept
            record.clear(slot);
            // Recomputed after clearing, so the slot stops earning from this moment.
            record.rate(rateOf(record, record.allowed()));
        }
        // The generator is saved before the item is handed out.
        store.save(player.getUniqueId(), record);
        // Whatever addItem could not place is dropped at the player's position.
        for (ItemStack overflow : player.getInventory().addItem(out).values()) {
            player.getWorld().dropItemNaturally(player.getLocation(), overflow);
        }
        // Marks the player so the changed inventory gets written.
        saves.mark(player);

        Map<String, String> values = values(player, record, now);
        values.put("egg", eggName(type, charged));
        message(player, "taken", values);
        sound(player, "taken");
    }

    /** One upgrade step for the type in {@code slot}, if the player can afford it and has not maxed it. */
    void upgrade(Player player, int slot) {
        EggTypes types = this.types; // snapshot - cost, maximum and income come from the same catalogue
        if (!types.upgrades()) {
            message(player, "upgrades-disabled");
            sound(player, "deny");
            return;
        }
        EggRecord record = readyOrSay(player);
        if (record == null) {
            return;
        }
        // A null typeId means an empty slot and gets no message; a known id that is absent from
        // the catalogue gets unknown-type.
        String token = record.slot(slot);
        String typeId = EggRecord.typeOf(token);
        boolean charged = EggRecord.isCharged(token);
        EggType type = types.get(typeId);
        if (type == null) {
            if (typeId != null) {
                message(player, "unknown-type", Map.of("type", typeId));
                sound(player, "deny");
            }
            return; // empty slot: nothing to upgrade
        }
        int level = record.level(type.id());
        // Levels are stored per type id, not per slot, so all eggs of one type share a level.
        if (level >= types.maxLevel()) {
            message(player, "max-level", Map.of("egg", eggName(type, charged), "level", String.valueOf(level)));
            sound(player, "deny");
            return;
        }
        // The cost is floored to whole cents before debiting, matching the cost the slot icon
        // shows.
        double cost = cents(types.upgradeCost(type, level));
        // pay already messages every failure, so returning is enough.
        if (!pay(player, cost)) {
            return;
        }
        long now = now();
        synchronized (record) {
            refresh(record, player, now); // settle at the old rate before the level changes
            record.level(type.id(), level + 1);
            record.rate(rateOf(record, record.allowed()));
        }
        store.save(player.getUniqueId(), record);

        message(player, "upgraded", Map.of(
                "egg", eggName(type, charged),
                "level", String.valueOf(level + 1),
                "income", EconomyHook.format(types.income(type, level + 1, charged)),
                "interval", interval(),
                "cost", EconomyHook.format(cost)));
        sound(player, "upgraded");
    }

    /** Buys one more slot. */
    void buySlot(Player player) {
        EggRecord record = readyOrSay(player);
        if (record == null) {
            return;
        }
        refresh(record, player, now()); // capacity up to date before comparing
        int bought = record.bought();
        if (!buyEnabled) {
            message(player, "slot-locked");
            sound(player, "deny");
            return;
        }
        // Checked after the refresh, so allowed reflects current permissions.
        if (!canBuy(bought, record.allowed())) {
            // Buy limit reached, or the menu has no room for another slot.
            message(player, "slot-buy-max");
            sound(player, "deny");
            return;
        }
        // Floored to cents, the same value that values() shows as price.
        double price = cents(slotPrice(bought));
        if (!pay(player, price)) {
            return;
        }
        // A second refresh inside the lock settles up to the purchase at the old slot count, and
        // the new count is applied right after it.
        synchronized (record) {
            refresh(record, player, now()); // settle at the old rate before the slots change
            record.bought(bought + 1);
            int allowed = allowedSlots(player, record.bought());
            record.allowed(allowed);
            record.rate(rateOf(record, allowed));
        }
        store.save(player.getUniqueId(), record);
        message(player, "slot-bought", Map.of("slot", String.valueOf(record.allowed()),
                "price", EconomyHook.format(price)));
        sound(player, "bought");
    }

    /** Debits {@code amount} and messages every failure path by name. */
    boolean pay(Player player, double amount) {
        // Zero or negative amounts succeed without touching the economy.
        if (amount <= 0) {
            return true;
        }
        EconomyHook.Booking paying = economy().debit(player, amount);
        if (paying.done()) {
            return true;
        }
        // NOT_ENOUGH and REFUSED have their own messages; every other outcome is reported as no
        // economy.
        switch (paying.outcome()) {
            case NOT_ENOUGH -> message(player, "not-enough-money", Map.of("price", EconomyHook.format(amount)));
            case REFUSED -> message(player, "economy-refused", Map.of("reason", paying.reason()));
            default -> message(player, "no-economy");
        }
        sound(player, "deny");
        return false;
    }

    /** Pays out the pending income. */
    void collect(Player player) {
        EggRecord record = readyOrSay(player);
        if (record == null) {
            return;
        }
        long now = now();
        double accrued;
        synchronized (record) {
            refresh(record, player, now);
            // Floored to cents, so the sub-cent remainder stays pending.
            accrued = cents(record.pending());
        }
        // Below one cent nothing is credited.
        if (accrued < 0.01) {
            message(player, "nothing-to-collect", values(player, record, now));
            sound(player, "deny");
            return;
        }
        // Pending is only reduced once the credit went through.
        EconomyHook.Booking paying = economy().credit(player, accrued);
        // A refused credit shows its reason; any other failure is reported as no economy, and
        // pending stays untouched.
        if (!paying.done()) {
            if (paying.refused()) {
                message(player, "collect-refused", Map.of("money", EconomyHook.format(accrued), "reason", paying.reason()));
            } else {
                message(player, "no-economy");
            }
            sound(player, "deny");
            return;
        }
        // The credit ran outside the lock, so the amount is subtracted instead of pending being
        // set to 0; income settled by a tick in between is kept.
        synchronized (record) {
            record.addPending(-accrued);
            // Collecting confirms the economy - an earlier auto-pay stand-off is over.
            record.held(false);
        }
        store.save(player.getUniqueId(), record);

        message(player, "collected", Map.of("money", EconomyHook.format(accrued)));
        sound(player, "collected");
    }

    // ------------------------------------------------------------------
    // Menu
    // ------------------------------------------------------------------

    /** A click on a slot: take out or upgrade a filled slot, buy the next one, otherwise explain. */
    void slotClicked(Player player, int slot, boolean left) {
        EggRecord record = readyOrSay(player);
        if (record == null) {
            return;
        }
        // A filled slot goes to takeOut on a left click and to upgrade otherwise, even when the
        // slot lies beyond the entitlement.
        if (record.slot(slot) != null) {
            // Both functions check again with the state of THIS record that an egg is
            // actually in there.
            if (left) {
                takeOut(player, slot);
            } else {
                upgrade(player, slot);
            }
            return;
        }
        // Refreshed so allowed reflects current permissions before choosing between empty, buy and
        // locked.
        refresh(record, player, now());
        int allowed = record.allowed();
        if (slot < allowed) {
            message(player, "slot-empty");
        } else if (slot == allowed && canBuy(record.bought(), allowed)) {
            buySlot(player);
        } else {
            message(player, "slot-locked");
            sound(player, "deny");
        }
    }

    // ------------------------------------------------------------------
    // Commands
    // ------------------------------------------------------------------

    /** Hands out eggs stack by stack; what does not fit in the inventory drops. */
    void give(CommandSender sender, Player player, EggType type, int amount, boolean charged) {
        // Runs on the player's own scheduler - they may have left by then.
        Scheduler.atEntity(this, player, () -> {
            // The sender is answered through reply, so a player sender is addressed on their own
            // scheduler.
            if (!player.isOnline()) {
                reply(sender, () -> message(sender, "player-offline", Map.of("player", player.getName())));
                return;
            }
            int remaining = amount;
            int dropped = 0;
            // Example: 100 eggs with a max stack size of 64 are given as 64 and then 36; the
            // Math.max keeps a stack size of 0 from looping forever.
            while (remaining > 0) {
                ItemStack stack = eggItem(type, charged, 1); // fresh item per stack, never share one
                int stackSize = Math.min(remaining, Math.max(1, stack.getMaxStackSize()));
                stack.setAmount(stackSize);
                remaining -= stackSize;
                // dropped adds up everything that did not fit, for the dropped message.
                for (ItemStack overflow : player.getInventory().addItem(stack).values()) {
                    player.getWorld().dropItemNaturally(player.getLocation(), overflow);
                    dropped += overflow.getAmount();
                }
            }
            saves.mark(player);
            Map<String, String> values = Map.of(
                    "amount", String.valueOf(amount),
                    "egg", eggName(type, charged),
                    "player", player.getName(),
                    "dropped", String.valueOf(dropped));
            message(player, "received", values);
            if (dropped > 0) {
                message(player, "received-dropped", values);
            }
            // A player giving to themselves only gets the received message.
            if (sender != player) {
                reply(sender, () -> message(sender, "given", values));
            }
        });
    }

    /** Wipes the egg data of an online player, or a stored one by UUID or name. */
    void reset(CommandSender sender, String who) {
        // Lookup order: exact online name, then a UUID string whether online or not, then a stored
        // name in the backend.
        Player online = Bukkit.getPlayerExact(who);
        UUID id = null;
        if (online == null) {
            try {
                id = UUID.fromString(who);
                online = Bukkit.getPlayer(id);
            } catch (IllegalArgumentException notAUuid) {
                // a name that is not online - resolved against the database below
            }
        }
        if (online != null) {
            Player target = online;
            // An online player is reset through the live record, on their own scheduler.
            Scheduler.atEntity(this, target, () -> {
                // An online player whose record has not loaded yet cannot be reset; the sender is
                // told to wait.
                EggRecord live = ready(target);
                if (live == null) {
                    reply(sender, () -> message(sender, "reset-loading", Map.of("player", target.getName())));
                    return;
                }
                // The live record is wiped and saved rather than the row deleted, because
                // disconnect would otherwise save the cached record back.
                live.wipe(now());
                refresh(live, target, now()); // the bought slots are gone from the entitlement
                store.save(target.getUniqueId(), live);
                redrawIfOpen(target);
                reply(sender, () -> message(sender, "reset-done", Map.of("player", target.getName())));
            });
            return;
        }
        // A UUID of a player who is not online deletes the stored row directly.
        if (id != null) {
            store.delete(id, () -> reply(sender, () -> message(sender, "reset-done", Map.of("player", who))));
            return;
        }
        // Name of an offline player: look it up in the backend.
        store.findByName(who, found -> {
            // null means no stored player has that name.
            if (found == null) {
                reply(sender, () -> message(sender, "reset-unknown", Map.of("player", who)));
            } else {
                store.delete(found, () -> reply(sender, () -> message(sender, "reset-done", Map.of("player", who))));
            }
        });
    }

    /**
     * Settles all running income, re-reads the YAML files and restarts the timer with the
     * new interval - slots are re-derived live from permissions anyway.
     */
    void reload(CommandSender sender) {
        // Our own menus only.
        Menus.closeAll(this, holder -> holder instanceof Menu menu && menu.isOwnedBy(this));
        // Settle the running generators against the OLD rates first.
        long now = now();
        // Settled at the old rates before the new catalogue can change them; rates are recomputed
        // under the new settings further down.
        for (Map.Entry<UUID, EggRecord> entry : store.cachedEntries()) {
            EggRecord record = entry.getValue();
            if (record.ready()) {
                synchronized (record) {
                    settle(record, now);
                }
            }
        }
        // The same for the pets - then the new settings become effective.
        pets.settleAll();
        // Order: re-read the file, apply settings, let pets adapt, then restart the timer with the
        // possibly changed interval.
        reloadConfigFile();
        applySettings();
        pets.afterReload();
        startTimer();
        // The income rates may have changed with the new types.
        Players.each(this, player -> {
            // Each online player's entitlement and rate are recomputed with the new types and
            // ranks.
            EggRecord record = ready(player);
            if (record != null) {
                // At the moment settled above: the time since is paid at the new rates.
                refresh(record, player, now);
            }
        });
        message(sender, "reloaded", Map.of("types", String.valueOf(types.size()),
                "pets", String.valueOf(pets.types().size())));
    }

    /**
     * Replies to the {@code sender} - a player is spoken to on their own scheduler,
     * because they stand in their own region.
     */
    void reply(CommandSender sender, Runnable action) {
        // Console and other non-player senders are answered on the global scheduler.
        if (sender instanceof Player player) {
            Scheduler.atEntity(this, player, action);
        } else {
            Scheduler.global(this, action);
        }
    }

    // ------------------------------------------------------------------
    // Item creation
    // ------------------------------------------------------------------

    /** The current catalogue - changes atomically, read it ONCE per operation. */
    EggTypes types() {
        // Callers should copy it into a local once per operation, so one operation never mixes two
        // catalogues.
        return types;
    }

    EggTag tag() {
        return tag;
    }

    PetService pets() {
        return pets;
    }

    PlayerSaves saves() {
        return saves;
    }

    /** Seconds as displayable text, units read from the settings.yml time units. */
    String duration(long seconds) {
        return timeText.format(seconds);
    }

    MenuFile menuFile() {
        return menuFile;
    }

    SlotMenuFile choiceFile() {
        return choiceFile;
    }

    boolean takeOutAllowed() {
        return takeOutAllowed;
    }

    String interval() {
        return timeText.format(intervalMillis / 1000);
    }

    /** An egg item of {@code type}, with its lore placeholders filled. */
    ItemStack eggItem(EggType type, boolean charged, int amount) {
        // One catalogue snapshot serves income, lore and multiplier.
        EggTypes types = this.types;
        Map<String, String> values = new HashMap<>();
        // Income is shown at level 0, the level of a type that has never been upgraded.
        values.put("income", EconomyHook.format(types.income(type, 0, charged)));
        values.put("interval", interval());
        // "name" is always the BASE egg name.
        values.put("name", type.name());
        values.put("type", type.id());
        values.put("multiplier", EggTypes.plain(type.charged().multiplier()));
        // Charged eggs carry the charged lore, others the catalogue's lore for the type.
        return tag.create(type, charged, charged ? type.charged().lore() : types.loreOf(type), amount, values);
    }

    /** The name a slot content is talked about with - the special name for an actual charged egg. */
    static String eggName(EggType type, boolean charged) {
        return charged ? type.charged().name() : type.name();
    }

    /** Plays a sound of the settings.yml sound effects - a no-op before the sounds are loaded. */
    void sound(Player player, String event) {
        // Copied into a local, so a reload between the check and the call cannot lead to a call on
        // null.
        Sounds sounds = this.sounds;
        if (sounds != null) {
            sounds.play(player, event);
        }
    }

    // ------------------------------------------------------------------
    // Menus
    // ------------------------------------------------------------------

    /**
     * Whether a tap on an egg slot opens the choice menu: never without upgrades or in
     * mode never, always in mode always, and in mode auto for Bedrock players.
     */
    boolean choiceMenuFor(Player player) {
        // Without upgrades the choice menu offers nothing, so it never opens then.
        if (tapMode != TapMode.NEVER && types.upgrades()) {
            return tapMode == TapMode.ALWAYS || Bedrock.is(player);
        }
        return false;
    }

    /** Whether hatching is blocked ({@code protect.block-hatching}). */
    boolean protectEggs() {
        return protectEggs;
    }

    void openMenu(Player player) {
        EggRecord record = readyOrSay(player);
        if (record == null) {
            return;
        }
        // Refreshed so the menu opens with the current entitlement and rate.
        refresh(record, player, now());
        sound(player, "menu-open");
        new EggsMenu(player, this).open();
    }

    /** Opens the choice menu for an occupied slot; an empty slot opens the generator menu instead. */
    void openChoice(Player player, int slot) {
        EggRecord record = readyOrSay(player);
        if (record == null) {
            return;
        }
        if (record.slot(slot) == null) {
            // The egg was taken in the meantime - the generator is then the right menu,
            // not a dead-end screen.
            openMenu(player);
            return;
        }
        sound(player, "menu-open");
        new EggChoiceMenu(player, this, slot).open();
    }

    // ------------------------------------------------------------------
    // State image
    // ------------------------------------------------------------------

    /**
     * Display values of one loaded egg generator - what the menus paint, collected at one
     * moment, while income and pending can move on right afterwards.
     */
    record View(List<String> slots, Map<String, Integer> levels, int bought, int allowed,
        double rate, double pending, int placed) {}

    /** The display values of the player's egg generator; an empty view while it is loading. */
    View view(Player player) {
        EggRecord record = ready(player);
        if (record == null) {
            // While loading, the view shows no eggs and the entitlement as if nothing had been
            // bought.
            return new View(List.of(), Map.of(), 0, allowedSlots(player, 0), 0, 0, 0);
        }
        long now = now();
        // All fields are copied under one lock, so the view cannot mix two states.
        synchronized (record) {
            return new View(record.slotsCopy(), record.levelsCopy(), record.bought(),
                    record.allowed(), record.rate(), livePending(record, now), record.placed());
        }
    }

    /** Display values for menus and messages, from one snapshot. */
    Map<String, String> values(Player player, View view) {
        Map<String, String> values = new HashMap<>();
        int used = 0;
        // Only eggs within the entitlement count as used; eggs in locked slots appear in placed
        // but not in slots-used.
        for (int index = 0; index < Math.min(view.allowed(), view.slots().size()); index++) {
            if (view.slots().get(index) != null) {
                used++;
            }
        }
        values.put("player", player.getName());
        values.put("eggs", String.valueOf(view.placed()));
        values.put("slots", String.valueOf(view.allowed()));
        values.put("slots-used", String.valueOf(used));
        values.put("slots-free", String.valueOf(Math.max(0, view.allowed() - used)));
        values.put("slots-max", String.valueOf(capacity()));
        values.put("bought", String.valueOf(view.bought()));
        values.put("income", EconomyHook.format(view.rate()));
        // Converts the per-interval rate to a per-hour rate: rate 10 with a 60,000 ms interval
        // gives 600.
        values.put("income-hour", EconomyHook.format(view.rate() * 3_600_000 / intervalMillis));
        values.put("interval", interval());
        values.put("pending", EconomyHook.format(view.pending()));
        // The next slot's price, floored to cents as buySlot charges it.
        values.put("price", EconomyHook.format(cents(slotPrice(view.bought()))));

        // Composite lines, rendered with the values above.
        MenuFile menu = this.menuFile;               // one snapshot for both lines
        // The composite lines are rendered with the values collected so far, so they can use
        // price, pending and the rest.
        values.put("buy-line", Text.apply(canBuy(view.bought(), view.allowed())
                ? menu.line("buy-price") : menu.line("buy-none"), values));
        values.put("payout-line", Text.apply(
                autoPay ? menu.line("payout-auto") : menu.line("payout-collect"), values));
        return values;
    }

    /** The display values from one stable record snapshot - menu and command cannot tear. */
    Map<String, String> values(Player player, EggRecord record, long now) {
        View view;
        synchronized (record) {
            view = new View(record.slotsCopy(), record.levelsCopy(), record.bought(),
                    record.allowed(), record.rate(), livePending(record, now), record.placed());
        }
        return values(player, view);
    }

    /**
     * Builds the item for one slot. {@code choosing} is set by the choice menu: the egg
     * then shows the "choose" hint instead of the take-out hint and no upgrade-click hint.
     */
    ItemStack slotIcon(Player player, MenuFile menu, int slot, View view, Map<String, String> shared,
            boolean choosing) {
        // Slots past the end of the list count as empty.
        String token = slot < view.slots().size() ? view.slots().get(slot) : null;
        String typeId = EggRecord.typeOf(token);
        boolean egg = typeId != null;
        boolean enabled = slot < view.allowed();
        MenuFile.State state;
        // Example with allowed 3: an egg in index 4 is IDLE, empty index 1 is EMPTY, empty index 3
        // is BUY when canBuy holds, and anything else is LOCKED.
        if (egg) {
            state = enabled ? MenuFile.State.EGG : MenuFile.State.IDLE;
        } else if (slot < view.allowed()) {
            state = MenuFile.State.EMPTY;
        } else if (slot == view.allowed() && canBuy(view.bought(), view.allowed())) {
            state = MenuFile.State.BUY;
        } else {
            state = MenuFile.State.LOCKED;
        }

        MenuFile.Decor decor = menu.decor(state);
        boolean charged = EggRecord.isCharged(token);
        EggTypes types = this.types; // one snapshot for lore, formulas and money
        EggType type = types.get(typeId);
        // The decor material wins; otherwise the egg's own or charged material is used, and a
        // barrier for slots without a known type.
        Material material = decor.material() != null ? decor.material()
                : type != null ? (charged ? type.charged().material() : type.material())
                : Material.BARRIER;

        // A copy of the shared values, so per-slot entries do not leak into other slots.
        Map<String, String> values = new HashMap<>(shared);
        values.put("slot", String.valueOf(slot + 1));
        if (egg) {
            int level = view.levels().getOrDefault(typeId, 0);
            // canUpgrade decides both the upgrade-line variant and whether the click hint appears.
            boolean canUpgrade = type != null && types.upgrades() && level < types.maxLevel();
            values.put("egg", type != null ? eggName(type, charged) : typeId);
            values.put("type", typeId);
            values.put("level", String.valueOf(level));
            values.put("max-level", String.valueOf(types.maxLevel()));
            values.put("income", EconomyHook.format(type == null ? 0 : types.income(type, level, charged)));
            // The next level's income - the upgrade line promises exactly this.
            values.put("next-income", EconomyHook.format(type == null ? 0 : types.income(type, level + 1, charged)));
            values.put("multiplier", type == null ? "" : EggTypes.plain(type.charged().multiplier()));
            // Only for charged eggs.
            values.put("charged-line", charged && type != null ? Text.apply(menu.line("charged"), values) : "");
            // Floored to cents like in upgrade, so the shown cost and the charged amount agree.
            values.put("cost", EconomyHook.format(type == null ? 0 : cents(types.upgradeCost(type, level))));
            values.put("upgrade-line", types.upgrades() && type != null
                    ? Text.apply(menu.line(canUpgrade ? "upgrade" : "max-level"), values) : "");
            // No click hint inside the choice menu.
            values.put("upgrade-click-line", canUpgrade && !choosing ? Text.apply(menu.line("upgrade-click"), values) : "");
            values.put("take-out-line", type == null ? "" : choosing ? Text.apply(menu.line("choose"), values)
                    : takeOutAllowed ? Text.apply(menu.line("take-out"), values) : "");
        }

        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return item;
        }
        // An empty decor name leaves the item's default name.
        if (!decor.name().isEmpty()) {
            meta.setDisplayName(Text.item(Placeholders.imMenue(Text.apply(decor.name(), values))));
        }
        List<String> lore = new ArrayList<>();
        for (String line : decor.lore()) {
            String rendered = Text.apply(line, values);
            // Lines without a source are dropped: a "click to upgrade" hint on a maxed egg
            // promises something the click will not do.
            if (rendered.isEmpty() && LONE_TOKEN.matcher(line).matches()) {
                continue;
            }
            lore.add(rendered);
        }
        if (!lore.isEmpty()) {
            meta.setLore(Text.lore(Placeholders.imMenue(lore)));
        }

        // Glow comes from the decor or, for charged eggs, from the type's charged glow setting;
        // the enchantment itself is hidden by the flags below.
        boolean glow = decor.glow() || (charged && type != null && type.charged().glow());
        if (glow) {
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
        }
        meta.addItemFlags(ItemFlag.HIDE_ATTRIBUTES, ItemFlag.HIDE_ENCHANTS, ItemFlag.HIDE_ADDITIONAL_TOOLTIP);
        item.setItemMeta(meta);
        return Menu.displayOnly(item);
    }

    // ------------------------------------------------------------------
    // PlaceholderAPI
    // ------------------------------------------------------------------

    /** Resolves a PlaceholderAPI request; {@code null} for keys this plugin does not know. */
    String placeholder(OfflinePlayer who, String param) {
        // Matched in lowercase; types, interval and interval_seconds need no player.
        return switch (param.toLowerCase(Locale.ROOT)) {
            case "types" -> String.valueOf(types.size());
            case "interval" -> interval();
            case "interval_seconds" -> String.valueOf(intervalMillis / 1000);
            default -> {
                // Pet placeholders first.
                String value = pets.placeholder(who, param.toLowerCase(Locale.ROOT));
                if (value != null) {
                    yield value;
                }
                // Everything below needs the loaded egg generator of the player.
                String key = param.toLowerCase(Locale.ROOT);
                // Unknown keys give null, while known egg keys for a player without a loaded
                // record give "".
                if (!(List.of("eggs", "charged", "slots", "slots_used", "slots_free", "slots_max",
                        "slots_bought", "income", "income_raw", "income_hour", "pending", "pending_raw").contains(key)
                        || key.startsWith("level_") || key.startsWith("count_"))) {
                    // null instead of empty: PlaceholderAPI then leaves the token intact.
                    yield null;
                }
                // Only the cache is consulted, so a player who is not online always gets "".
                EggRecord record = who == null ? null : store.cached(who.getUniqueId());
                if (record == null || !record.ready()) {
                    yield "";
                }
                long now = now();
                synchronized (record) {
                    // allowed is the value stored by the last refresh; placeholders do not
                    // re-derive it.
                    int allowed = record.allowed();
                    int used = record.placedBelow(allowed);
                    yield switch (key) {
                        case "eggs" -> String.valueOf(record.placed());
                        case "charged" -> String.valueOf(record.charged());
                        case "slots" -> String.valueOf(allowed);
                        case "slots_used" -> String.valueOf(used);
                        case "slots_free" -> String.valueOf(Math.max(0, allowed - used));
                        case "slots_max" -> String.valueOf(capacity());
                        case "slots_bought" -> String.valueOf(record.bought());
                        case "income" -> EconomyHook.format(record.rate());
                        // Raw number for calculations in other plugins.
                        case "income_raw" -> plain(record.rate());
                        case "income_hour" -> EconomyHook.format(record.rate() * 3_600_000 / intervalMillis);
                        // Includes income not yet settled and is floored to cents, the amount a
                        // collect would pay.
                        case "pending" -> EconomyHook.format(cents(livePending(record, now)));
                        case "pending_raw" -> plain(cents(livePending(record, now)));
                        // Example: level_gold returns the level stored for the id "gold", and
                        // count_gold the record's count for "gold".
                        default -> key.startsWith("level_")
                                ? String.valueOf(record.level(key.substring("level_".length())))
                                : String.valueOf(record.count(key.substring("count_".length())));
                    };
                }
            }
        };
    }

    /** Cut down to two decimals, without trailing zeros, as a plain number. */
    private static String plain(double amount) {
        // Example: 12.349 gives "12.34", 5.10 gives "5.1" and 5.0 gives "5"; DOWN truncates, like
        // cents.
        return BigDecimal.valueOf(amount).setScale(2, RoundingMode.DOWN)
                .stripTrailingZeros().toPlainString();
    }
}
