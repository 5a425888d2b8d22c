// Stand-in for the game's class (Minecraft 1.21.1): a thing in a level with position, rotation and flags.
package net.minecraft.world.entity;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** No physics: the delta movement is only stored, and an entity moves only when told to. */
public abstract class Entity {
    private final EntityType<?> type;
    private Level level;
    private UUID uuid = UUID.randomUUID();
    private double x, y, z;
    private float yRot, xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed, invulnerable, noGravity, glowing, shiftKeyDown, sprinting, customNameVisible;
    private Component customName;
    private int remainingFireTicks;
    private final Set<String> tags = new HashSet<>();
    public boolean hurtMarked;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public EntityType<?> getType() { return type; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    public RegistryAccess registryAccess() { return level.registryAccess(); }
    public DamageSources damageSources() { return level.damageSources(); }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }

    // ── Position ──────────────────────────────────────────────────────────

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return new BlockPos(getBlockX(), getBlockY(), getBlockZ()); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float yRot) { this.yRot = yRot; }
    public void setXRot(float xRot) { this.xRot = xRot; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z) { setPos(x, y, z); }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    /** Moves the entity, into another level if {@code target} is not its own. */
    public boolean teleportTo(ServerLevel target, double x, double y, double z, Set<RelativeMovement> relative,
                              float yRot, float xRot) {
        if (relative.contains(RelativeMovement.X)) x += this.x;
        if (relative.contains(RelativeMovement.Y)) y += this.y;
        if (relative.contains(RelativeMovement.Z)) z += this.z;
        if (relative.contains(RelativeMovement.Y_ROT)) yRot += this.yRot;
        if (relative.contains(RelativeMovement.X_ROT)) xRot += this.xRot;
        // On a change of level, this same object moves into the target level. The game instead
        // creates a new entity in the target level, copies this one's data into it and removes the
        // original, so references held to the old object no longer point at the live entity.
        if (level != target) {
            if (level != null) level.removeEntity(this);
            target.addFreshEntity(this);
        }
        moveTo(x, y, z, yRot, xRot);
        return true;
    }

    public double distanceToSqr(double ox, double oy, double oz) { return position().distanceToSqr(ox, oy, oz); }
    public double distanceToSqr(Entity other) { return distanceToSqr(other.x, other.y, other.z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 motion) { deltaMovement = motion; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    /** No physics: standing on a block that is not air counts as being on the ground. */
    public boolean onGround() { return level != null && !level.getBlockState(BlockPos.containing(x, y - 0.01, z)).isAir(); }

    // ── Flags and names ───────────────────────────────────────────────────

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean noGravity) { this.noGravity = noGravity; }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean glowing) { this.glowing = glowing; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public Set<String> getTags() { return tags; }
    /**
     * There is no cap on tags here. The game refuses to add a tag once an entity already has 1024.
     */
    public boolean addTag(String tag) { return tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    public Component getCustomName() { return customName; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomName(Component name) { customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean visible) { customNameVisible = visible; }
    public Component getName() { return customName != null ? customName : type.getDescription(); }
    /**
     * Returns the bare name. The game also formats the name with the entity's team colours and
     * attaches a hover event and the UUID as insertion text.
     */
    public Component getDisplayName() { return getName(); }

    /** Only players receive messages; other entities ignore them, as in the game. */
    public void sendSystemMessage(Component message) {}

    // ── Life ──────────────────────────────────────────────────────────────

    public boolean hurt(DamageSource source, float amount) { return false; }

    public void kill() { discard(); }

    public void discard() {
        removed = true;
        if (level != null) level.removeEntity(this);
    }

    public boolean isRemoved() { return removed; }

    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int ticks) { remainingFireTicks = ticks; }
    /** Sets on fire for at least that long; living entities lose health while it burns. */
    public void igniteForSeconds(float seconds) { remainingFireTicks = Math.max(remainingFireTicks, (int) (seconds * 20)); }
    public boolean isAlive() { return !removed; }

    /** One game tick; plain entities do nothing on their own. */
    public void tick() {}

    @Override
    public String toString() { return getClass().getSimpleName() + "['" + getName().getString() + "' " + position() + "]"; }
}
