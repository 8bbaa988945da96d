/*
 * Handles the /skeggs command and its tab completion. onCommand picks a subcommand from the
 * lower-cased first argument, checks the sender type and the skeggs.use or skeggs.admin
 * permission, and hands the work to EggsPlugin or its pets part. The give and givepet subcommands
 * first parse the target, type and amount here. onTabComplete follows the same split and suggests
 * admin subcommands and their arguments only to senders holding skeggs.admin. All feedback is sent
 * as a message key through plugin.message, with an optional map of placeholder values.
 */
package net.beltaza.eggs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.eggs.lib.economy.EconomyHook;
import net.beltaza.eggs.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class EggsCommand implements CommandExecutor, TabCompleter {

    /** The biggest amount a give command accepts. */
    private static final int MAX_GIVE = 2304;

    /** The optional give argument for charged eggs. */
    private static final String CHARGED = "charged";

    private final EggsPlugin plugin;

    EggsCommand(EggsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Every path returns true, so Bukkit never falls back to printing the command's usage line.
     * Bad or unknown input is answered with the plugin's own usage messages instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // No arguments map to the "" case, so a bare command opens the menu. Locale.ROOT keeps
        // lower-casing independent of the server locale, so "GIVE" still matches "give" under a
        // Turkish default locale.
        switch (args.length == 0 ? "" : args[0].toLowerCase(Locale.ROOT)) {
            // Bare /skeggs opens the menu -- players only, there is no menu for the console.
            case "" -> {
                if (!(sender instanceof Player player)) {
                    plugin.message(sender, "usage-console");
                    return true;
                }
                if (!player.hasPermission("skeggs.use")) {
                    plugin.message(player, "no-permission");
                    return true;
                }
                plugin.openMenu(player);
            }

            case "collect" -> {
                if (!(sender instanceof Player player)) {
                    plugin.message(sender, "players-only");
                    return true;
                }
                if (!player.hasPermission("skeggs.use")) {
                    plugin.message(player, "no-permission");
                    return true;
                }
                plugin.collect(player);
            }

            case "types" -> {
                if (!sender.hasPermission("skeggs.use")) {
                    plugin.message(sender, "no-permission");
                    return true;
                }
                types(sender);
            }

            case "give" -> {
                if (!admin(sender)) {
                    return true;
                }
                give(sender, args);
            }

            case "reset" -> {
                if (!admin(sender)) {
                    return true;
                }
                if (args.length < 2) {
                    plugin.message(sender, "reset-usage");
                    return true;
                }
                // The second argument is passed on exactly as typed, and any further arguments are
                // ignored.
                plugin.reset(sender, args[1]);
            }

            case "reload" -> {
                if (!admin(sender)) {
                    return true;
                }
                plugin.reload(sender);
            }

            // From here on: the pet subcommands.
            case "pets" -> {
                if (!(sender instanceof Player player)) {
                    plugin.message(sender, "players-only");
                    return true;
                }
                plugin.pets().openMenu(player);
            }

            case "givepet" -> {
                if (!admin(sender)) {
                    return true;
                }
                givePet(sender, args);
            }

            case "resetpets" -> {
                if (!admin(sender)) {
                    return true;
                }
                if (args.length < 2) {
                    plugin.message(sender, "resetpets-usage");
                    return true;
                }
                plugin.pets().reset(sender, args[1]);
            }

            case "petrestore" -> {
                if (!admin(sender)) {
                    return true;
                }
                // The target is found by exact online name only, with no UUID fallback as in give.
                // The null placeholder when there is no second argument keeps the lookup from
                // indexing past the array.
                Player target = args.length < 2 ? null : Bukkit.getPlayerExact(args[1]);
                if (args.length < 2) {
                    plugin.message(sender, "petrestore-usage");
                } else if (target == null) {
                    plugin.message(sender, "player-offline", Map.of("player", args[1]));
                } else {
                    plugin.pets().restore(sender, target);
                }
            }

            // Catches unknown subcommands. Everyone gets the usage and pet usage lines, and
            // senders with skeggs.admin also get both admin usage lines.
            default -> {
                plugin.message(sender, "usage");
                plugin.message(sender, "usage-pets");
                if (sender.hasPermission("skeggs.admin")) {
                    plugin.message(sender, "usage-admin");
                    plugin.message(sender, "usage-admin-pets");
                }
            }
        }
        return true;
    }

    /** Checks the admin permission and tells the sender when it is missing. */
    private boolean admin(CommandSender sender) {
        // Returns false only after telling the sender, so each caller just returns without sending
        // a second message.
        if (sender.hasPermission("skeggs.admin")) {
            return true;
        }
        plugin.message(sender, "no-permission");
        return false;
    }

    /** Lists the egg types with their current income values. */
    private void types(CommandSender sender) {
        // The header gets the type count and the interval. Each line shows the base income next to
        // the figure types.income returns with the charged flag set, plus the multiplier as plain
        // text.
        EggTypes types = plugin.types();
        plugin.message(sender, "types-header", Map.of(
                "types", String.valueOf(types.size()),
                "interval", plugin.interval()));
        for (EggType type : types.all()) {
            plugin.message(sender, "types-line", Map.of(
                    "egg", type.name(),
                    "type", type.id(),
                    "income", EconomyHook.format(type.income()),
                    "charged-income", EconomyHook.format(types.income(type, 0, true)),
                    "multiplier", EggTypes.plain(type.charged().multiplier()),
                    "interval", plugin.interval()));
        }
    }

    /** {@code /skeggs give <player> <type> [amount] [charged]}. */
    private void give(CommandSender sender, String[] args) {
        // At least three arguments are required: the subcommand, the player and the type.
        if (args.length < 3) {
            plugin.message(sender, "give-usage");
            return;
        }

        // Exact name first, then a UUID.
        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            try {
                // UUID.fromString throws IllegalArgumentException for anything that is not UUID
                // text. Swallowing it leaves target null, so the player-offline reply follows.
                target = Bukkit.getPlayer(UUID.fromString(args[1]));
            } catch (IllegalArgumentException ignored) {
                // Not a UUID either.
            }
        }
        if (target == null) {
            plugin.message(sender, "player-offline", Map.of("player", args[1]));
            return;
        }

        // The type is looked up by id.
        EggType type = plugin.types().get(args[2]);
        // An unknown id is answered with every known id joined by ", ", so the sender can see what
        // to type.
        if (type == null) {
            List<String> ids = new ArrayList<>();
            for (EggType known : plugin.types().all()) {
                ids.add(known.id());
            }
            plugin.message(sender, "give-unknown-type", Map.of("type", args[2], "types", String.join(", ", ids)));
            return;
        }

        // After the type: an optional amount and/or the charged switch, in any order.
        int amount = 1;
        // Allows at most one amount. A second number is a usage error rather than overriding the
        // first.
        boolean amountGiven = false;
        boolean charged = false;
        for (int i = 3; i < args.length; i++) {
            String argument = args[i];
            // Only the first "charged" is consumed. A repeated one falls through to the number
            // check and fails it, so "give Steve basic charged charged" gets give-usage.
            if (!charged && argument.equalsIgnoreCase(CHARGED)) {
                charged = true;
                continue;
            }
            // Traced: "give Steve basic 16 charged" sets amount 16 and then charged. "give Steve
            // basic 16 32" fails here on 32 because an amount was already given.
            if (amountGiven || !isInteger(argument)) {
                plugin.message(sender, "give-usage");
                return;
            }
            amountGiven = true;
            try {
                amount = Integer.parseInt(argument);
            } catch (NumberFormatException tooLong) {
                // isInteger accepts any length of digits, so "99999999999" passes it but overflows
                // parseInt. Setting 0 makes it fail the range check below, giving give-amount
                // instead of give-usage.
                amount = 0;
            }
            // Zero, negatives such as "-5" and the overflow case all land here.
            if (amount < 1 || amount > MAX_GIVE) {
                plugin.message(sender, "give-amount", Map.of("max", String.valueOf(MAX_GIVE)));
                return;
            }
        }

        // With nothing after the type, this gives one uncharged egg.
        plugin.give(sender, target, type, amount, charged);
    }

    /** {@code /skeggs givepet <player> <type> [amount]}. */
    private void givePet(CommandSender sender, String[] args) {
        if (args.length < 3) {
            plugin.message(sender, "givepet-usage");
            return;
        }

        Player target = Bukkit.getPlayerExact(args[1]);
        if (target == null) {
            try {
                target = Bukkit.getPlayer(UUID.fromString(args[1]));
            } catch (IllegalArgumentException ignored) {
                // Not a UUID either.
            }
        }
        if (target == null) {
            plugin.message(sender, "player-offline", Map.of("player", args[1]));
            return;
        }

        PetType type = plugin.pets().types().get(args[2]);
        if (type == null) {
            List<String> ids = new ArrayList<>();
            for (PetType known : plugin.pets().types().all()) {
                ids.add(known.id());
            }
            plugin.message(sender, "givepet-unknown",
                    Map.of("type", args[2], "types", String.join(", ", ids)));
            return;
        }

        int amount = 1;
        if (args.length >= 4) {
            // givepet is stricter than give: at most one extra argument, and it must be numeric.
            // "givepet Steve cat 5 extra" gets givepet-usage.
            if (args.length > 4 || !isInteger(args[3])) {
                plugin.message(sender, "givepet-usage");
                return;
            }
            try {
                amount = Integer.parseInt(args[3]);
            } catch (NumberFormatException tooLong) {
                amount = 0;
            }
            if (amount < 1 || amount > MAX_GIVE) {
                plugin.message(sender, "give-amount", Map.of("max", String.valueOf(MAX_GIVE)));
                return;
            }
        }

        plugin.pets().give(sender, target, type, amount);
    }

    private static boolean isInteger(String argument) {
        // matches tests the whole string, so "16", "+16" and "-3" pass, while "1.5", " 16" and ""
        // do not. Integer.parseInt accepts the leading plus, so "+16" becomes 16.
        return argument.matches("[+-]?\\d+");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Admin subcommands and their arguments are only suggested to admins.
        boolean admin = sender.hasPermission("skeggs.admin");

        // The first argument offers the full list to admins and only collect, types and pets to
        // everyone else.
        if (args.length == 1) {
            return startingWith(admin
                    ? List.of("collect", "types", "pets", "give", "givepet", "reset",
                              "resetpets", "petrestore", "reload")
                    : List.of("collect", "types", "pets"), args[0]);
        }
        // Non-admins get no suggestions past the first argument, since every later branch serves
        // an admin subcommand.
        if (!admin) {
            return List.of();
        }

        String sub = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 2 && List.of("give", "reset", "givepet", "resetpets", "petrestore")
                .contains(sub)) {
            // Player-name arguments are completed from Players.visibleNames for this sender.
            return startingWith(Players.visibleNames(sender), args[1]);
        }
        if (args.length == 3 && sub.equals("givepet")) {
            List<String> ids = new ArrayList<>();
            for (PetType type : plugin.pets().types().all()) {
                ids.add(type.id());
            }
            return startingWith(ids, args[2]);
        }
        if (args.length == 4 && sub.equals("givepet")) {
            return startingWith(List.of("1", "16", "64"), args[3]);
        }
        if (args.length == 3 && sub.equals("give")) {
            List<String> ids = new ArrayList<>();
            for (EggType type : plugin.types().all()) {
                ids.add(type.id());
            }
            return startingWith(ids, args[2]);
        }
        if (args.length == 4 && sub.equals("give")) {
            return startingWith(List.of("1", "16", "64", CHARGED), args[3]);
        }
        if (args.length == 5 && sub.equals("give")) {
            // The fifth give argument offers whatever the fourth did not use. After "charged" it
            // suggests amounts, and after an amount such as "16" it suggests "charged".
            return startingWith(args[3].equalsIgnoreCase(CHARGED)
                    ? List.of("1", "16", "64") : List.of(CHARGED), args[4]);
        }
        return List.of();
    }

    /** The options that start with the typed text, ignoring case. */
    private static List<String> startingWith(List<String> options, String typed) {
        // Only the comparison is lower-cased; the options keep their own case in the result. An
        // empty typed text matches everything, so all options come back in their given order.
        String prefix = typed.toLowerCase(Locale.ROOT);
        List<String> result = new ArrayList<>();
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) {
                result.add(option);
            }
        }
        return result;
    }
}
