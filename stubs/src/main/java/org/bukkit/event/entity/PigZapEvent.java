/* Stand-in for the Spigot 1.21 API class org.bukkit.event.entity.PigZapEvent: lightning is about to turn a pig into a zombified piglin. */
package org.bukkit.event.entity;

import java.util.List;

import org.bukkit.entity.LightningStrike;
import org.bukkit.entity.Pig;
import org.bukkit.entity.PigZombie;

public class PigZapEvent extends EntityTransformEvent {

    public PigZapEvent(Pig pig, LightningStrike bolt, PigZombie pigzombie) {
        super(pig, List.of(pigzombie), TransformReason.LIGHTNING);
    }

    @Override
    public Pig getEntity() {
        return (Pig) entity;
    }
}
