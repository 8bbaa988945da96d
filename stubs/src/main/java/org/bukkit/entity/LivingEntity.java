/* Stand-in for the Spigot 1.21 API interface org.bukkit.entity.LivingEntity: an entity with health, AI and equipment. */
package org.bukkit.entity;

import org.bukkit.inventory.EntityEquipment;

public interface LivingEntity extends Entity {

    void setAI(boolean ai);

    void setRemoveWhenFarAway(boolean remove);

    void setCollidable(boolean collidable);

    void setCanPickupItems(boolean pickup);

    EntityEquipment getEquipment();
}
