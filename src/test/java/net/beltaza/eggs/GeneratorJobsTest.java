/*
 * Plays whole features through Harness. Each run line is a scripted action such as join, click,
 * give, money or reload, and its output lines are collected. advance moves the clock by seconds
 * and ticks runs server ticks. seen checks the output for each expected line, which msg builds
 * from a message key and its placeholders. With these defaults a chicken egg earns 10 a minute and
 * a new player has 3 slots.
 */
package net.beltaza.eggs;

import static net.beltaza.eggs.Harness.msg;
import static net.beltaza.eggs.Harness.seen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The egg generator, played through the stand-in host. */
class GeneratorJobsTest {

    /**
     * In collect mode, income waits as pending until the player collects it instead of being paid
     * on the timer.
     */
    private static final String COLLECT = "income:\n  payout: collect\n";

    @TempDir
    Path dir;

    @Test
    void offlineIncomeOnJoinAndSaveOnQuit() {
        try (Harness h = Harness.start(dir, COLLECT)) {
            h.run("join Steve");
            h.eggs("Steve", "chicken");
            h.advance(1800); // 300 online, settled by the quit
            h.run("quit Steve");
            h.advance(36_000); // 10 h away: 8 h count, half of it is paid
            // Eight hours are 480 minutes × 10 = 4,800, and half of that is 2,400; the message is
            // looked for after 60 more ticks.
            seen(h.run("join Steve") + h.ticks(60), "[Steve] " + msg("offline-earned", "time", "8h", "money", "2,400"));
            // Collect pays both parts: 300 online plus 2,400 offline.
            seen(h.run("Steve: /eggs collect"), "[Steve] " + msg("collected", "money", "2,700"));
        }
    }

    @Test
    void eggsOpensTheMenu() {
        try (Harness h = Harness.start(dir)) {
            seen(h.run("join Steve", "Steve: /eggs"), "[Steve view] opened: Eggs (0/3)");
            seen(h.run("console: eggs"), "[console] " + msg("usage-console"));
            // With skeggs.use denied, /eggs only answers no-permission.
            String denied = h.run("close Steve", "perm Steve skeggs.use false", "Steve: /eggs");
            seen(denied, "[Steve] " + msg("no-permission"));
            assertFalse(denied.contains("opened"), denied);
        }
    }

    @Test
    void insertPlacesEggs() {
        try (Harness h = Harness.start(dir)) {
            // The inventory ends up with 5 generator chicken eggs in slot 0, a pet egg in 1, a
            // plain cow spawn egg in 2 and a generator cow egg in 3.
            h.run("join Steve", "console: eggs give Steve chicken 5", "console: eggs givepet Steve chicken",
                    "give Steve COW_SPAWN_EGG", "console: eggs give Steve cow", "Steve: /eggs");
            seen(h.run("click Steve inv 0"),
                    "[Steve] " + msg("placed", "amount", "1", "egg", "Chicken Egg", "income", "10", "interval", "1m"));
            // Shift-click places as many eggs as free slots allow: 2 more, so 3 eggs earn 30 and 2
            // of the 5 stay in the inventory.
            seen(h.run("click Steve inv 0 shift_left", "inv Steve", "view Steve"),
                    "[Steve] " + msg("placed", "amount", "2", "egg", "Chicken Egg", "income", "30", "interval", "1m"),
                    "[inv] 0: CHICKEN_SPAWN_EGG x2", "[view] Eggs (3/3)");
            seen(h.run("click Steve inv 0"), "[Steve] " + msg("no-free-slot", "slots", "3"));
            seen(h.run("click Steve inv 1"), "[Steve] " + msg("pet-egg-not-generator"));
            seen(h.run("click Steve inv 2"), "[Steve] " + msg("not-an-egg"));
            // Removing the cow type and reloading leaves the cow egg with a type that is no longer
            // known.
            h.set("eggs.yml", "types.cow", null);
            seen(h.run("console: eggs reload", "Steve: /eggs", "click Steve inv 3"),
                    "[Steve] " + msg("unknown-type", "type", "cow"));
        }
    }

    @Test
    void timerPaysOrKeepsIncome() {
        try (Harness h = Harness.start(dir)) {
            h.run("join Steve");
            h.eggs("Steve", "chicken");
            h.advance(60);
            // A minute on the clock and 1,200 ticks let the timer pay one minute of income, 10.
            seen(h.ticks(1200) + h.run("money Steve"), "[Steve actionbar] " + msg("paid-actionbar", "money", "10"),
                    "[money] Steve 10.00");
            // This balance is 0.01 below the cap, so the next 10 would exceed it and is refused.
            h.run("money Steve 9999999999999.99");
            h.advance(60);
            seen(h.ticks(1200), "[Steve] " + msg("auto-refused", "money", "10",
                    "reason", "The balance may not exceed 10,000,000,000,000.00"));
            h.run("money Steve 0");
            h.advance(60);
            // After a refused payout the timer keeps the income, even once the balance is back at
            // 0, until a collect pays both minutes, 20.
            String held = h.ticks(1200);
            assertFalse(held.contains("actionbar"), held);
            seen(h.run("Steve: /eggs collect"), "[Steve] " + msg("collected", "money", "20"));
            h.advance(60);
            // After that collect the timer pays again.
            seen(h.ticks(1200), "[Steve actionbar] " + msg("paid-actionbar", "money", "10"));

            h.set("settings.yml", "income.payout", "collect");
            h.run("console: eggs reload");
            h.advance(60);
            // In collect mode the balance stays at 30 (20 collected plus 10 paid), and the new 10
            // is pending.
            seen(h.ticks(1200) + h.run("money Steve", "papi Steve %skeggs_pending%"), "[money] Steve 30.00", "[papi] 10");

            h.set("settings.yml", "income.payout", "auto");
            h.disable("SKEggs");
            h.disable("Vault");
            h.enable("SKEggs");
            h.advance(60);
            // With the economy plugin off, the re-enabled plugin warns and keeps income pending
            // even in auto mode: 10 left from before plus 10 more.
            seen(h.ticks(1200) + h.run("papi Steve %skeggs_pending%"), "[log] WARNING No Vault economy is installed", "[papi] 20");
        }
    }

    @Test
    void collectPaysPending() {
        try (Harness h = Harness.start(dir, COLLECT)) {
            h.run("join Steve");
            h.eggs("Steve", "chicken");
            seen(h.run("Steve: /eggs collect"), "[Steve] " + msg("nothing-to-collect"));
            h.advance(60);
            seen(h.run("Steve: /eggs collect", "money Steve"), "[Steve] " + msg("collected", "money", "10"), "[money] Steve 10.00");
            h.advance(90);
            // Ninety seconds pay 15, so a part minute counts pro rata; top slot 46 collects like
            // the command and brings the balance to 25.
            seen(h.run("click Steve top 46", "money Steve"), "[Steve] " + msg("collected", "money", "15"), "[money] Steve 25.00");
        }
    }

    @Test
    void leftClickTakesAnEggOut() {
        try (Harness h = Harness.start(dir)) {
            // The plain egg goes to menu slot 10 and the charged one to 11.
            h.run("join Steve", "console: eggs give Steve chicken", "console: eggs give Steve chicken 1 charged",
                    "Steve: /eggs", "click Steve inv 0", "click Steve inv 1");
            seen(h.run("click Steve top 10 left", "inv Steve"), "[Steve] " + msg("taken", "egg", "Chicken Egg"),
                    "[inv] 0: CHICKEN_SPAWN_EGG \"Chicken Egg\"");
            // 2,240 stone fill 35 stacks of 64, which with the returned egg take all 36 inventory
            // slots, so the charged egg has no room.
            h.run("give Steve STONE 2240");
            seen(h.run("click Steve top 11 left"), "[Steve] " + msg("inventory-full"));
            h.set("settings.yml", "take-out.enabled", false);
            seen(h.run("console: eggs reload", "Steve: /eggs", "click Steve top 11 left"), "[Steve] " + msg("take-out-disabled"));
        }
    }

    @Test
    void rightClickUpgrades() {
        try (Harness h = Harness.start(dir)) {
            h.run("join Steve", "money Steve 1500");
            h.eggs("Steve", "chicken");
            // The first level costs 1,000 of the 1,500 and lifts income from 10 to 12.
            seen(h.run("click Steve top 10 right", "money Steve"), "[Steve] " + msg("upgraded", "egg", "Chicken Egg",
                    "level", "1", "income", "12", "interval", "1m", "cost", "1,000"), "[money] Steve 500.00");
            // The next level costs 2,000, double the first and more than the 500 left.
            seen(h.run("click Steve top 10 right"), "[Steve] " + msg("not-enough-money", "price", "2,000"));
            h.set("eggs.yml", "upgrades.max-level", 1);
            seen(h.run("console: eggs reload", "Steve: /eggs", "click Steve top 10 right"),
                    "[Steve] " + msg("max-level", "egg", "Chicken Egg", "level", "1"));
            h.set("eggs.yml", "upgrades.enabled", false);
            seen(h.run("console: eggs reload", "Steve: /eggs", "click Steve top 10 right"),
                    "[Steve] " + msg("upgrades-disabled"));
        }
    }

    @Test
    void buySlot() {
        try (Harness h = Harness.start(dir, "slots:\n  buy:\n    max: 2\n")) {
            h.run("join Steve", "money Steve 12000", "Steve: /eggs");
            seen(h.run("click Steve top 14"), "[Steve] " + msg("slot-locked"));
            // Menu slot 13 is slot 4, the first locked one, and buying it for 5,000 leaves 7,000;
            // slot 14 beyond it stays locked.
            seen(h.run("click Steve top 13"), "[Steve] " + msg("slot-bought", "price", "5,000", "slot", "4"));
            // The buy button at 49 asks 7,500 for the next slot, more than the 7,000 left.
            seen(h.run("click Steve top 49"), "[Steve] " + msg("not-enough-money", "price", "7,500"));
            seen(h.run("money Steve 7500", "click Steve top 49", "money Steve"),
                    "[Steve] " + msg("slot-bought", "price", "7,500", "slot", "5"), "[money] Steve 0.00");
            seen(h.run("click Steve top 49"), "[Steve] " + msg("slot-buy-max"));
            h.set("settings.yml", "slots.buy.max", 10);
            h.set("settings.yml", "slots.buy.enabled", false);
            // With buying off, the button only reports the slot as locked.
            seen(h.run("console: eggs reload", "Steve: /eggs", "click Steve top 49"), "[Steve] " + msg("slot-locked"));
        }
    }

    @Test
    void rankNodesRaiseSlots() {
        try (Harness h = Harness.start(dir)) {
            seen(h.run("join Steve op", "Steve: /eggs"), "opened: Eggs (0/3)"); // an op holds no rank by default
            // The vip rank node raises the limit from 3 to 6, so only 6 of 9 eggs are placed,
            // earning 60.
            seen(h.run("close Steve", "perm Steve skeggs.slots.vip true", "Steve: /eggs"), "opened: Eggs (0/6)");
            seen(h.eggs("Steve", "chicken 9"), msg("placed", "amount", "6", "egg", "Chicken Egg", "income", "60", "interval", "1m"));
        }
    }

    @Test
    void choiceMenu() {
        try (Harness h = Harness.start(dir)) {
            h.run("join Bedrock bedrock", "money Bedrock 1000");
            h.eggs("Bedrock", "chicken 2");
            // A player joined with the bedrock flag gets a choice menu for the egg instead of an
            // instant action.
            seen(h.run("click Bedrock top 10"), "[Bedrock view] opened: Egg in slot 1");
            h.advance(1);
            // In the choice menu, 16 upgrades, 10 takes the egg out and returns to the main menu,
            // 18 goes back and 26 closes.
            seen(h.run("click Bedrock top 16"), "[Bedrock] " + msg("upgraded", "egg", "Chicken Egg",
                    "level", "1", "income", "12", "interval", "1m", "cost", "1,000"));
            seen(h.run("click Bedrock top 10"), "[Bedrock] " + msg("taken", "egg", "Chicken Egg"), "opened: Eggs (1/3)");
            seen(h.run("click Bedrock top 11", "click Bedrock top 18"), "opened: Egg in slot 2", "opened: Eggs (1/3)");
            seen(h.run("click Bedrock top 11", "click Bedrock top 26"), "opened: Egg in slot 2", "[Bedrock view] closed");
            // a Java player takes the egg out at once in mode auto, and gets the menu in mode always
            h.run("join Steve");
            h.eggs("Steve", "chicken");
            seen(h.run("click Steve top 10"), "[Steve] " + msg("taken", "egg", "Chicken Egg"));
            h.set("settings.yml", "tap-menu.mode", "always");
            h.run("console: eggs reload");
            h.eggs("Steve", "chicken");
            seen(h.run("click Steve top 10"), "[Steve view] opened: Egg in slot 1");
        }
    }

    @Test
    void typesListsIncome() {
        try (Harness h = Harness.start(dir)) {
            String out = h.run("console: eggs types");
            // Each line shows income, charged income and the charged multiplier: 10 to 30 and 25
            // to 75 at ×3, and 50 to 200 for the pig at ×4.
            seen(out, "[console] " + msg("types-header", "types", "3", "interval", "1m"));
            for (String[] v : new String[][] {{"Chicken Egg", "chicken", "10", "30", "3"}, {"Cow Egg", "cow", "25", "75", "3"},
                    {"Pig Egg", "pig", "50", "200", "4"}}) {
                seen(out, "[console] " + msg("types-line", "egg", v[0], "type", v[1], "income", v[2],
                        "charged-income", v[3], "multiplier", v[4]));
            }
        }
    }

    @Test
    void giveHandsOutEggs() {
        try (Harness h = Harness.start(dir)) {
            h.run("join Steve");
            seen(h.run("console: eggs give Steve pig 2 charged", "inv Steve"),
                    "[Steve] " + msg("received", "amount", "2", "egg", "Charged Pig Egg"),
                    "[console] " + msg("given", "amount", "2", "egg", "Charged Pig Egg", "player", "Steve"),
                    "[inv] 0: PIG_SPAWN_EGG x2 \"Charged Pig Egg\"");
            h.run("give Steve STONE 2176"); // one free slot left
            // The 100 chicken eggs fill the one free slot with 64 and drop the other 36 as an item
            // entity.
            seen(h.run("console: eggs give Steve chicken 100", "entities"),
                    "[Steve] " + msg("received-dropped", "dropped", "36"), "CHICKEN_SPAWN_EGG x36");
            seen(h.run("console: eggs give Steve"), "[console] " + msg("give-usage"));
            seen(h.run("console: eggs give Steve dragon"),
                    "[console] " + msg("give-unknown-type", "type", "dragon", "types", "chicken, cow, pig"));
            // Amounts run from 1 to 2,304, which is 36 slots of 64.
            seen(h.run("console: eggs give Steve chicken 0"), "[console] " + msg("give-amount", "max", "2304"));
            seen(h.run("console: eggs give Nobody chicken"), "[console] " + msg("player-offline", "player", "Nobody"));
        }
    }

    @Test
    void resetWipesAGenerator() {
        try (Harness h = Harness.start(dir)) {
            for (String name : new String[] {"Steve", "Alex", "Bob"}) {
                h.run("join " + name);
                h.eggs(name, "chicken");
            }
            h.run("quit Alex", "quit Bob");
            // Steve's bought slot goes with the reset, while his menu stays open
            h.run("money Steve 5000", "Steve: /eggs", "click Steve top 13");
            // Resetting with the menu open refreshes it and removes the bought slot, back to 3
            // slots with 0 bought.
            seen(h.run("console: eggs reset Steve", "view Steve", "papi Steve %skeggs_slots% %skeggs_slots_bought%"),
                    "[view] Eggs (0/3)", "[papi] 3 0");
            String alex = h.host.player("Alex").getUniqueId().toString();
            seen(h.run("console: eggs reset Steve", "papi Steve %skeggs_eggs%"),
                    "[console] " + msg("reset-done", "player", "Steve"), "[papi] 0");
            // Offline players are reset by UUID, or by name in any letter case as the lowercase
            // name below shows; an unknown name is refused.
            seen(h.run("console: eggs reset " + alex), "[console] " + msg("reset-done", "player", alex));
            seen(h.run("console: eggs reset bob"), "[console] " + msg("reset-done", "player", "bob"));
            seen(h.run("console: eggs reset Nobody"), "[console] " + msg("reset-unknown", "player", "Nobody"));
            // The reset of offline players holds when they join again.
            seen(h.run("join Alex", "join Bob", "papi Alex %skeggs_eggs%", "papi Bob %skeggs_eggs%"), "[papi] 0\n[papi] 0");
        }
    }

    @Test
    void taggedEggsCannotHatch() {
        try (Harness h = Harness.start(dir)) {
            // Slot 0 holds 3 tagged chicken eggs and slot 1 a plain chicken spawn egg, which is
            // held first.
            h.run("join Steve", "console: eggs give Steve chicken 3", "give Steve CHICKEN_SPAWN_EGG", "hold Steve 1");
            // The plain egg hatches, and the regex pulls the new mob's number out of the output
            // for the interact step.
            String mob = h.run("use Steve 3 64 3 up").replaceAll("(?s).*CHICKEN #(\\d+) hatched.*", "$1");
            // While a tagged egg is held, using it in the air, on a block or on that mob, placing
            // it and dispensing it are all stopped.
            String out = h.run("hold Steve 0", "use Steve air", "use Steve 3 64 3 up", "interact Steve " + mob,
                    "place Steve 4 65 4", "dispense Steve");
            seen(out, "[Steve] " + msg("egg-protected"), "[use] item use denied", "[interact] cancelled",
                    "[place] cancelled", "[dispense] cancelled");
            assertFalse(out.contains("hatched from"), out);
            assertEquals(1, out.split(msg("egg-protected"), -1).length - 1, out); // told once in 3 s
            h.set("settings.yml", "protect.block-hatching", false);
            // With protection off, the tagged egg hatches again.
            seen(h.run("console: eggs reload", "use Steve 3 64 3 up"), "hatched from CHICKEN_SPAWN_EGG");
        }
    }

    @Test
    void usageAndTabCompletion() {
        try (Harness h = Harness.start(dir)) {
            String out = h.run("join Steve", "join Ann op", "Steve: /eggs what");
            // A player without op sees only the user usage, while an op also sees the admin lines.
            seen(out, "[Steve] " + msg("usage"), "[Steve] " + msg("usage-pets"));
            assertFalse(out.contains(msg("usage-admin")), out);
            seen(h.run("Ann: /eggs what"), "[Ann] " + msg("usage-admin"), "[Ann] " + msg("usage-admin-pets"));
            // Tab offers collect, types and pets to a player, online player names after give, type
            // ids after a player, and 1, 16, 64 and charged after a type.
            seen(h.run("tab Steve eggs "), "[tab] collect, types, pets\n");
            seen(h.run("tab Ann eggs give "), "[tab] Steve, Ann\n");
            seen(h.run("tab Ann eggs give Steve "), "[tab] chicken, cow, pig\n");
            seen(h.run("tab Ann eggs give Steve chicken "), "[tab] 1, 16, 64, charged\n");
        }
    }
}
