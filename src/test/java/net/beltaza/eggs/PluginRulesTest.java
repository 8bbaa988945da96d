/*
 * Runs the enabled plugin in the Host with a fixed settings.yml and replaces its clock with a
 * fixed Clock that only at() moves, so income, offline pay, slot prices and rank limits can be
 * checked exactly. Each test gets a fresh data folder and starts at T0. set() edits settings.yml
 * on disk and then reloads the plugin through the console command.
 */
package net.beltaza.eggs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Clock;
import java.time.Instant;
import java.time.ZoneOffset;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/** The income, offline, slot and hatchery rules of the enabled plugin, on a hand-set clock. */
class PluginRulesTest {

    private static final String SETTINGS = """
            income: {interval-seconds: 60, payout: collect, money-decimals: 2}
            offline: {percent: 150, max-hours: 1}
            slots:
              default: 1
              permissions: {vip: 3, gold: 1, group: {king: 5}}
              buy: {max: 2, price: 10.999, price-growth: 0.5}
            pets:
              limit: {default: 1, permissions: {vip: 3}}
              hatchery: {default: 1, buy: {max: 2, price: 100, price-growth: 2}}
            """;
    /**
     * An arbitrary epoch millisecond value; every later time is written as an offset from it.
     */
    private static final long T0 = 1_000_000_000L;

    @TempDir
    Path dir;
    private Host host;
    private EggsPlugin plugin;
    private File settings;

    @BeforeEach
    void enable() throws Exception {
        // settings.yml is written before enable, so the plugin reads these rules on its first
        // load.
        Path data = Files.createDirectories(dir.resolve("plugins/SKEggs"));
        settings = data.resolve("settings.yml").toFile();
        Files.writeString(settings.toPath(), SETTINGS);
        host = new Host(dir.toFile());
        host.enable(getClass().getClassLoader());
        plugin = (EggsPlugin) host.plugin();
        at(T0);
    }

    @AfterEach
    void disable() {
        host.disable();
    }

    private void at(long millis) {
        // Time only moves when a test calls at(), so every elapsed span below is exact.
        plugin.clock = Clock.fixed(Instant.ofEpochMilli(millis), ZoneOffset.UTC);
    }

    private Player join(String line) {
        host.run("join " + line);
        Player player = host.player(line.split(" ")[0]);
        // Player data becomes ready later than the join, so this waits until ready() returns a
        // record.
        host.await(() -> plugin.ready(player) != null);
        return player;
    }

    /** A chicken egg (income 10 a minute) in slot 0, its rate set at the current clock. */
    private EggRecord chicken(Player player) {
        EggRecord record = plugin.ready(player);
        record.place(0, "chicken");
        // Collecting at the current clock sets the point that the chicken's income accrues from.
        plugin.collect(player);
        return record;
    }

    private double balance(Player player) {
        return host.economy().getBalance(player);
    }

    private void set(String path, Object value) throws Exception {
        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(settings);
        yaml.set(path, value);
        yaml.save(settings);
        host.run("console: eggs reload");
    }

    @Test
    void incomeIsTheElapsedShareAndAClockStepBackPaysNothing() {
        Player steve = join("Steve");
        EggRecord record = chicken(steve);
        record.place(4, "cow");
        at(T0 + 30_000);
        plugin.collect(steve);
        // 30 s is half a minute of the chicken's 10 a minute, so 5.0.
        assertEquals(5.0, balance(steve), 1e-9);
        at(T0);
        // Collecting after the clock steps back to T0 pays nothing, and the last paid time stays
        // at T0 + 30 s.
        plugin.collect(steve);
        at(T0 + 36_000);
        plugin.collect(steve);
        // Counting from T0 + 30 s, the 6 s to T0 + 36 s adds 1.0, for a total of 6.0.
        assertEquals(6.0, balance(steve), 1e-9);
    }

    @Test
    void payoutsAreCutToCentsAndTheRestStays() {
        // cents cuts rather than rounds, so 12.349 becomes 12.34, while 1.15 stays 1.15. Negative,
        // NaN and infinite amounts all give 0.
        assertEquals(12.34, EggsPlugin.cents(12.349));
        assertEquals(1.15, EggsPlugin.cents(1.15));
        assertEquals(0, EggsPlugin.cents(-1));
        assertEquals(0, EggsPlugin.cents(Double.NaN));
        assertEquals(0, EggsPlugin.cents(Double.POSITIVE_INFINITY));
        Player steve = join("Steve");
        EggRecord record = chicken(steve);
        at(T0 + 7_434);
        plugin.collect(steve);
        // 7434 ms at 10 per 60,000 ms is 1.239: 1.23 is paid and 0.009 stays pending.
        assertEquals(1.23, balance(steve), 1e-9);
        assertEquals(0.009, record.pending(), 1e-9);
        // Collecting again at the same moment pays nothing, because 0.009 is under one cent.
        plugin.collect(steve);
        assertEquals(1.23, balance(steve), 1e-9);
        assertEquals(0.009, record.pending(), 1e-9);
    }

    @Test
    void offlineShareIsClampedToAllAndNoCapSwitchesItOff() throws Exception {
        Player steve = join("Steve");
        chicken(steve);
        host.run("quit Steve");
        at(T0 + 7_200_000);
        // Two hours away, with percent 150 clamped to 100 and max-hours 1, pays one hour at 10 a
        // minute: 600.
        assertEquals(600, plugin.ready(join("Steve")).pending(), 1e-9);
        set("offline.max-hours", 0);
        host.run("quit Steve");
        at(T0 + 14_400_000);
        // With max-hours 0, the second two-hour absence adds nothing, so the 600 from the first
        // absence is all that is pending.
        assertEquals(600, plugin.ready(join("Steve")).pending(), 1e-9);
    }

    @Test
    void slotPricesAreCutToCentsNeverFallAndStopAtAFullMenu() {
        Player steve = join("Steve");
        host.run("money Steve 1000");
        plugin.buySlot(steve);
        plugin.buySlot(steve);
        // 10.999 is cut to 10.99, and the growth of 0.5 would lower the second price, yet both
        // purchases cost 10.99.
        assertEquals(1000 - 2 * 10.99, balance(steve), 1e-9);
        // Once the count reaches the menu's capacity, no more slots can be bought.
        assertFalse(plugin.canBuy(0, plugin.capacity()));
    }

    @Test
    void strictRanksCountOnlyPermissionsSetOnThePlayer() throws Exception {
        Player op = join("Op op");
        // The player is an op, but the strict check ignores what op status grants, so only the
        // default of 1 counts.
        assertEquals(1, plugin.rankSlots(op));
        host.run("perm Op skeggs.slots.vip true");
        assertEquals(3, plugin.rankSlots(op));
        host.run("perm Op group.king true");
        // The highest matching rank wins, and a permission set to false no longer counts.
        assertEquals(5, plugin.rankSlots(op));
        host.run("perm Op group.king false");
        assertEquals(3, plugin.rankSlots(op));
        host.run("perm Op skeggs.slots.vip unset");
        host.run("perm Op skeggs.slots.gold true");
        // gold on its own gives 1, the same as the default.
        assertEquals(1, plugin.rankSlots(op));
        set("slots.strict-permission-check", false);
        host.run("perm Op group.king unset");
        // With strict checking off, the op passes every rank permission check, so king's 5 counts
        // even after it is unset.
        assertEquals(5, plugin.rankSlots(op));
        // A request above the menu's capacity is clamped to that capacity.
        assertEquals(plugin.capacity(), plugin.allowedSlots(op, 999));
    }

    @Test
    void hatchSlotPricesGrowAndPetLimitsFollowStrictRanks() {
        Player op = join("Op op");
        host.tick(5);
        PetService pets = plugin.pets();
        assertEquals(1, pets.petLimit(op));
        host.run("perm Op skeggs.petlimit.vip true");
        assertEquals(3, pets.petLimit(op));
        // A negative request gives the default of 1 hatch slot, and a huge one gives the hatchery
        // capacity.
        assertEquals(1, pets.hatchAllowed(op, -5));
        assertEquals(pets.hatchCapacity(), pets.hatchAllowed(op, 999));
        host.run("money Op 1000");
        pets.buyHatchSlot(op);
        pets.buyHatchSlot(op);
        // The first hatch slot costs 100 and growth 2 makes the second cost 200, so 1000 - 300 =
        // 700.
        assertEquals(700, balance(op), 1e-9);
        pets.buyHatchSlot(op);
        // max 2 refuses the third purchase with a message and no charge.
        assertTrue(host.tick(1).contains("[Op] You cannot buy any more hatch slots."));
        assertEquals(700, balance(op), 1e-9);
    }
}
