/*
 * Marks items as generator eggs by storing the type id, and for charged eggs a flag byte, in their
 * persistent data, and reads those marks back. New egg items are built from an EggType with either
 * its normal or its charged material, name, lore and glow. Only the data container is checked, so
 * the display name and lore play no part in recognising an egg.
 */
package net.beltaza.eggs;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.beltaza.eggs.lib.text.Text;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemFlag;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.Plugin;

final class EggTag {

   private final NamespacedKey key;
   private final NamespacedKey chargedKey;

   EggTag(Plugin plugin) {
      this.key = new NamespacedKey(plugin, "egg");
      this.chargedKey = new NamespacedKey(plugin, "charged");
   }

   /**
    * A missing flag and a stored 0 both mean not charged; only a non-zero byte counts.
    */
   boolean charged(ItemStack item) {
      if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
         return false;
      }
      ItemMeta meta = item.getItemMeta();
      if (meta == null) {
         return false;
      }
      PersistentDataContainer data = meta.getPersistentDataContainer();
      if (!data.has(chargedKey, PersistentDataType.BYTE)) {
         return false;
      }
      Byte flag = data.get(chargedKey, PersistentDataType.BYTE);
      return flag != null && flag != 0;
   }

   /**
    * Returns the id in lower case, e.g. GOLD as gold, matching how EggTypes keys its map; null for
    * unmarked items or a blank id.
    */
   String typeOf(ItemStack item) {
      if (item == null || item.getType().isAir() || !item.hasItemMeta()) {
         return null;
      }
      ItemMeta meta = item.getItemMeta();
      if (meta == null) {
         return null;
      }
      String id = meta.getPersistentDataContainer().get(key, PersistentDataType.STRING);
      return id == null || id.isBlank() ? null : id.toLowerCase(Locale.ROOT);
   }

   ItemStack create(EggType type, boolean charged, List<String> lore, int amount, Map<String, String> placeholders) {
      Material material = charged ? type.charged().material() : type.material();
      // An amount of 0 or below still gives one item.
      ItemStack item = new ItemStack(material, Math.max(1, amount));
      ItemMeta meta = item.getItemMeta();
      if (meta == null) {
         throw new IllegalStateException(material + " has no item meta - it cannot be a generator egg");
      }
      // Placeholders are filled in before the text is formatted for the item.
      String name = Text.apply(charged ? type.charged().name() : type.name(), placeholders);
      meta.setDisplayName(Text.item(name));
      if (!lore.isEmpty()) {
         meta.setLore(Text.lore(Text.apply(lore, placeholders)));
      }
      // The glow comes from an enchantment whose line is hidden from the tooltip.
      if (charged ? type.charged().glow() : type.glow()) {
         meta.addEnchant(Enchantment.UNBREAKING, 1, true);
         meta.addItemFlags(ItemFlag.HIDE_ENCHANTS);
      }
      PersistentDataContainer data = meta.getPersistentDataContainer();
      data.set(key, PersistentDataType.STRING, type.id());
      // Uncharged eggs get no flag at all, which charged reads as false.
      if (charged) {
         data.set(chargedKey, PersistentDataType.BYTE, (byte) 1);
      }
      item.setItemMeta(meta);
      return item;
   }

   /**
    * Matches by material name only, so any spawn egg counts whether or not it carries an egg mark.
    */
   static boolean isSpawnEgg(ItemStack item) {
      return item != null && item.getType().name().endsWith("_SPAWN_EGG");
   }
}
