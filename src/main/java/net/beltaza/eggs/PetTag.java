/*
 * Writes and reads pet identity on item stacks through the item's persistent data, under three
 * keys namespaced to the plugin. Egg stacks carry a type id; pet item stacks carry the pet's UUID
 * and its token. egg() and pet() both start from build(), which renders a PetType.Look with
 * placeholder tokens applied, then add their keys. The readers return null or -1 for stacks
 * without meta, air, or missing or malformed data.
 */
package net.beltaza.eggs;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.eggs.lib.text.Text;

import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

/**
 * The pet identity an item stack carries.
 *
 * <p>The egg type, the pet id and the pet's token are stored in the item's
 * PersistentDataContainer.</p>
 */
final class PetTag {

    /**
     * Namespaced to the plugin; changing a key's name leaves existing items unrecognised.
     */
    private final NamespacedKey eggKey;
    private final NamespacedKey petKey;
    private final NamespacedKey tokenKey;

    PetTag(Plugin plugin) {
        this.eggKey = new NamespacedKey(plugin, "pet-egg");
        this.petKey = new NamespacedKey(plugin, "pet");
        this.tokenKey = new NamespacedKey(plugin, "pet-token");
    }

    private static PersistentDataContainer data(ItemStack stack) {
        // Air and stacks without meta carry no pet data.
        if (stack == null || stack.getType().isAir() || !stack.hasItemMeta()) {
            return null;
        }

        ItemMeta meta = stack.getItemMeta();
        return meta == null ? null : meta.getPersistentDataContainer();
    }

    /** The pet type a stack is an egg of, or null when it is not a pet egg. */
    String eggType(ItemStack stack) {
        PersistentDataContainer data = data(stack);
        if (data == null || !data.has(eggKey, PersistentDataType.STRING)) {
            return null;
        }

        String type = data.get(eggKey, PersistentDataType.STRING);
        // Lower-cased to match the lower-case type PetRecord.fromFields keeps; a blank value
        // counts as not an egg.
        return type == null || type.isBlank() ? null : type.toLowerCase(Locale.ROOT);
    }

    /** The pet a stack represents, or null when it is not one. Says nothing about its token. */
    UUID petId(ItemStack stack) {
        PersistentDataContainer data = data(stack);
        if (data == null || !data.has(petKey, PersistentDataType.STRING)) {
            return null;
        }

        try {
            // A malformed id string, or a missing value, yields null rather than an exception.
            return UUID.fromString(data.get(petKey, PersistentDataType.STRING));
        } catch (IllegalArgumentException | NullPointerException ignored) {
            return null;
        }
    }

    /** The token a stack carries, or {@code -1} when it carries none. */
    long token(ItemStack stack) {
        PersistentDataContainer data = data(stack);
        // -1 never equals a real token, which PetRecord keeps at 1 or above.
        if (data == null || !data.has(tokenKey, PersistentDataType.LONG)) return -1L;

        Long token = data.get(tokenKey, PersistentDataType.LONG);
        return token == null ? -1L : token;
    }

    /** Does this stack belong to the pet system at all? */
    boolean isPetThing(ItemStack stack) {
        return eggType(stack) != null || petId(stack) != null;
    }

    /** A stack of eggs of the given type. */
    ItemStack egg(PetType type, int count, Map<String, String> tokens) {
        // A count below 1 still yields a single egg, as build() clamps it.
        ItemStack stack = build(type.egg(), count, tokens);

        ItemMeta meta = stack.getItemMeta();
        meta.getPersistentDataContainer().set(eggKey, PersistentDataType.STRING, type.id());
        stack.setItemMeta(meta);

        return stack;
    }

    /** The pet's item form, carrying the pet's id and the given token. */
    ItemStack pet(PetType type, UUID petId, long token, Map<String, String> tokens) {
        // A pet item is always a single stack of one.
        ItemStack stack = build(type.item(), 1, tokens);

        ItemMeta meta = stack.getItemMeta();
        PersistentDataContainer data = meta.getPersistentDataContainer();
        data.set(petKey, PersistentDataType.STRING, petId.toString());
        data.set(tokenKey, PersistentDataType.LONG, token);

        stack.setItemMeta(meta);
        return stack;
    }

    private static ItemStack build(PetType.Look look, int count, Map<String, String> tokens) {
        // Count is clamped, so 0 or a negative count gives one item.
        ItemStack stack = new ItemStack(look.material(), Math.max(1, count));
        ItemMeta meta = stack.getItemMeta();

        if (meta == null) {
            // A material with no item meta cannot hold pet data, so it is rejected outright.
            throw new IllegalStateException(look.material() + " has no item meta - it cannot be a pet item");
        }

        // Placeholder tokens are filled into the name and lore before formatting.
        meta.setDisplayName(Text.item(Text.apply(look.name(), tokens)));

        if (!look.lore().isEmpty()) {
            meta.setLore(Text.lore(Text.apply(look.lore(), tokens)));
        }

        if (look.glow()) {
            // An Unbreaking enchant with its line hidden gives the item a glint without a visible
            // enchantment.
            meta.addEnchant(Enchantment.UNBREAKING, 1, true);
            meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
        }

        meta.addItemFlags(ItemFlag.HIDE_ADDITIONAL_TOOLTIP);

        stack.setItemMeta(meta);
        return stack;
    }
}
