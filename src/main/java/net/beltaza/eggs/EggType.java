/*
 * Holds one configured egg generator type, with the separate look and income multiplier it uses
 * when charged.
 */
package net.beltaza.eggs;

import java.util.List;

import org.bukkit.Material;

record EggType(String id, Material material, String name, List<String> lore, double income, double upgradeCost, boolean glow, EggType.Charged charged) {

   record Charged(Material material, String name, List<String> lore, boolean glow, double multiplier) {
   }
}
