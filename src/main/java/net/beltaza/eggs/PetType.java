package net.beltaza.eggs;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.entity.EntityType;

/**
 * A configured pet: what it hatches as, what its egg and item look like,
 * and the id of its job.
 */
record PetType(
        String id,
        String name,
        EntityType entity,
        boolean baby,
        String job,
        long hatchMillis,
        Look egg,
        Look item) {

    /** How an item renders - the shape shared by a pet's egg and its item. */
    record Look(Material material, String name, List<String> lore, boolean glow) {}
}
