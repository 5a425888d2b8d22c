// Stand-in for the game's class (Minecraft 1.21.1): one hit: its damage type and the entities behind it.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;

public class DamageSource {
    private static final Set<String> FIRE = Set.of("inFire", "onFire", "lava", "hotFloor", "campfire", "fireball");

    private final DamageType type;
    private final Entity directEntity;
    private final Entity causingEntity;

    public DamageSource(DamageType type, Entity directEntity, Entity causingEntity) {
        this.type = type;
        this.directEntity = directEntity;
        this.causingEntity = causingEntity;
    }

    public DamageSource(DamageType type) { this(type, null, null); }

    public DamageType type() { return type; }

    public String getMsgId() { return type.msgId(); }

    /** The entity responsible (the shooter of an arrow, the attacker). */
    public Entity getEntity() { return causingEntity; }

    public Entity getDirectEntity() { return directEntity; }

    /** The stand-in knows the members of the two tags the mod tests. */
    public boolean is(TagKey<DamageType> tag) {
        if (tag.equals(DamageTypeTags.IS_FALL)) return type.msgId().equals("fall");
        if (tag.equals(DamageTypeTags.IS_FIRE)) return FIRE.contains(type.msgId());
        return false;
    }

    @Override public String toString() { return "DamageSource (" + type.msgId() + ")"; }
}
