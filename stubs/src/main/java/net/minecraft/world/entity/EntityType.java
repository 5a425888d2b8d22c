// Stand-in for the game's class (Minecraft 1.21.1): a kind of entity and its factory, registered as minecraft:<name>.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Arrow;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.level.Level;

/** Monsters are plain Mobs here: the mod only creates them and keeps them in arrays of types. */
public class EntityType<T extends Entity> {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new);
    public static final EntityType<FallingBlockEntity> FALLING_BLOCK = register("falling_block", FallingBlockEntity::new);
    public static final EntityType<FireworkRocketEntity> FIREWORK_ROCKET = register("firework_rocket", FireworkRocketEntity::new);
    public static final EntityType<Wolf> WOLF = register("wolf", Wolf::new);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new);
    public static final EntityType<PrimedTnt> TNT = register("tnt", PrimedTnt::new);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new);
    /** Players are made by the server when they log in, never by create(). */
    public static final EntityType<Player> PLAYER = register("player", null);
    public static final EntityType<Mob> BAT = mob("bat");
    public static final EntityType<Mob> CAVE_SPIDER = mob("cave_spider");
    public static final EntityType<Mob> CREEPER = mob("creeper");
    public static final EntityType<Mob> DROWNED = mob("drowned");
    public static final EntityType<Mob> ENDERMAN = mob("enderman");
    public static final EntityType<Mob> HORSE = mob("horse");
    public static final EntityType<Mob> HUSK = mob("husk");
    public static final EntityType<Mob> IRON_GOLEM = mob("iron_golem");
    public static final EntityType<Mob> PHANTOM = mob("phantom");
    public static final EntityType<Mob> PIGLIN = mob("piglin");
    public static final EntityType<Mob> PILLAGER = mob("pillager");
    public static final EntityType<Mob> SILVERFISH = mob("silverfish");
    public static final EntityType<Mob> SKELETON = mob("skeleton");
    public static final EntityType<Mob> SLIME = mob("slime");
    public static final EntityType<Mob> SPIDER = mob("spider");
    public static final EntityType<Mob> STRAY = mob("stray");
    public static final EntityType<Mob> VINDICATOR = mob("vindicator");
    public static final EntityType<Mob> WARDEN = mob("warden");
    public static final EntityType<Mob> WITCH = mob("witch");
    public static final EntityType<Mob> ZOMBIE = mob("zombie");
    public static final EntityType<Mob> ZOMBIE_VILLAGER = mob("zombie_villager");

    private final String name;
    private final EntityFactory<T> factory;

    public EntityType(String name, EntityFactory<T> factory) {
        this.name = name;
        this.factory = factory;
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name),
                new EntityType<>(name, factory));
    }

    private static EntityType<Mob> mob(String name) { return register(name, Mob::new); }

    /** A new entity of this type in the level, not yet added to it (addFreshEntity does that). */
    public T create(Level level) { return factory == null ? null : factory.create(this, level); }

    /**
     * Gives a literal holding the registry path, so a zombie's name reads "zombie". The game gives
     * a translatable component keyed entity.minecraft.<name>, which reads "Zombie" in English.
     */
    public Component getDescription() { return Component.literal(name); }

    @Override public String toString() { return "minecraft:" + name; }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
