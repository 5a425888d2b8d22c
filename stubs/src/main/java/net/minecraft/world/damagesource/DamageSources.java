// Stand-in for the game's class (Minecraft 1.21.1): makes the common damage sources (entities and levels hand one out).
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    private static final DamageSource GENERIC = new DamageSource(new DamageType("generic"));
    private static final DamageSource GENERIC_KILL = new DamageSource(new DamageType("genericKill"));
    private static final DamageSource MAGIC = new DamageSource(new DamageType("magic"));
    private static final DamageSource FALL = new DamageSource(new DamageType("fall"));
    private static final DamageSource IN_FIRE = new DamageSource(new DamageType("inFire"));
    private static final DamageSource ON_FIRE = new DamageSource(new DamageType("onFire"));
    private static final DamageSource LAVA = new DamageSource(new DamageType("lava"));
    private static final DamageSource HOT_FLOOR = new DamageSource(new DamageType("hotFloor"));
    private static final DamageType PLAYER_ATTACK = new DamageType("player");
    private static final DamageType MOB_ATTACK = new DamageType("mob");
    private static final DamageType EXPLOSION = new DamageType("explosion");
    private static final DamageType ANVIL = new DamageType("anvil");

    public DamageSources() {}

    public DamageSource generic() { return GENERIC; }

    /** Kills through everything (used by /kill). */
    public DamageSource genericKill() { return GENERIC_KILL; }

    public DamageSource magic() { return MAGIC; }

    public DamageSource fall() { return FALL; }

    public DamageSource inFire() { return IN_FIRE; }

    public DamageSource onFire() { return ON_FIRE; }

    public DamageSource lava() { return LAVA; }

    public DamageSource hotFloor() { return HOT_FLOOR; }

    public DamageSource playerAttack(Player attacker) { return new DamageSource(PLAYER_ATTACK, attacker, attacker); }

    public DamageSource mobAttack(LivingEntity attacker) { return new DamageSource(MOB_ATTACK, attacker, attacker); }

    /**
     * This leaves the causing entity null, while the game's anvil source gives the anvil as both
     * direct and causing entity.
     */
    public DamageSource anvil(Entity anvil) { return new DamageSource(ANVIL, anvil, null); }

    /**
     * This always uses the explosion type, while the game picks the player-explosion type when
     * both entities are given.
     */
    public DamageSource explosion(Entity direct, Entity causing) { return new DamageSource(EXPLOSION, direct, causing); }
}
