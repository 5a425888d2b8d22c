/*
 * Implements every relic as one item class whose behaviour is selected by the RelicType given at
 * construction. The type sets the item properties, the tooltip and which ability use() dispatches
 * to on the server. Each active ability returns whether it took effect, and only then does use()
 * start the type's cooldown and, for limited types, take one point of durability. The Return relic
 * keeps its saved position in the stack's custom data, which both the tooltip and the ability
 * read.
 */
package com.peldalin;

import java.util.List;
import java.util.Set;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RelicItem extends Item {

    /**
     * Fixed for the item's lifetime; the name, tooltip, durability and the ability chosen in use()
     * are all derived from it.
     */
    private final RelicType type;

    public RelicItem(RelicType type) {
        super(relicProps(type));
        this.type = type;
    }

    /**
     * Durability and stack size are exclusive here: THOR with 12 uses becomes a damageable item
     * with max damage 12, while PHOENIX with 0 uses is not damageable and stacks to 1.
     */
    private static Properties relicProps(RelicType type) {
        Properties p = new Properties().rarity(Rarity.EPIC).fireResistant();
        if (type.uses > 0) p.durability(type.uses);
        else p.stacksTo(1);
        return p;
    }

    public RelicType getRelicType() { return type; }

    @Override
    public Component getName(ItemStack stack) { return Component.translatable(type.nameKey()); }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, List<Component> tooltip,
                                TooltipFlag flag) {
        tooltip.add(Component.translatable(type.loreKey()));
        // Remaining uses are derived from damage: a THOR stack with damage 5 shows 12 - 5 = 7 of
        // 12.
        if (type.uses > 0) {
            tooltip.add(Component.translatable("relic.peldalin.uses",
                    type.uses - stack.getDamageValue(), type.uses));
        }
        tooltip.add(Component.translatable("relic.peldalin.legendary"));
        if (type == RelicType.RETURN) {
            // A stack without custom data falls back to the empty default, so contains() is false
            // and the no-save line is shown.
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            // Only relic_x is tested; useReturn always writes x, y, z and the dimension together,
            // so the other keys are read on that basis.
            if (tag.contains("relic_x")) {
                tooltip.add(Component.translatable("relic.peldalin.return.saved",
                        tag.getInt("relic_x"), tag.getInt("relic_y"), tag.getInt("relic_z")));
            } else {
                tooltip.add(Component.translatable("relic.peldalin.return.nosave"));
            }
        }
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // PHOENIX has no active ability: a click only shows a message on the server, with no
        // cooldown and no durability cost.
        if (type == RelicType.PHOENIX) {
            if (level.isClientSide) return InteractionResultHolder.success(stack);
            player.displayClientMessage(
                    Component.literal("§6🔥 Il Cuore di Fenice ti proteggerà... si attiva da solo quando muori."),
                    true);
            return InteractionResultHolder.success(stack);
        }
        // The client reports success without acting; every ability below runs on the server only.
        if (level.isClientSide) return InteractionResultHolder.success(stack);
        // Minecraft keys cooldowns by Item, so all stacks of this item held by the player share
        // one cooldown.
        if (player.getCooldowns().isOnCooldown(this)) return InteractionResultHolder.fail(stack);
        // The pattern casts bind sp and sw for the ability helpers; if either cast fails the click
        // passes.
        if (!(player instanceof ServerPlayer sp) || !(level instanceof ServerLevel sw)) {
            return InteractionResultHolder.pass(stack);
        }
        // PHOENIX has already returned above, so default only yields false, which leads to fail
        // with no cooldown.
        boolean used = switch (type) {
            case THOR   -> useThor(sw, sp);
            case HERMES -> useHermes(sw, sp);
            case SEEKER -> useSeeker(sw, sp);
            case FROST  -> useFrost(sw, sp);
            case RETURN -> useReturn(sw, sp, stack);
            case MOUNT  -> useMount(sw, sp);
            default     -> false;
        };
        // Cooldown and wear are applied only after an ability reports success; useMount returns
        // false when the horse cannot be created, leaving the relic unspent.
        if (used) {
            player.getCooldowns().addCooldown(this, type.cooldownTicks);
            if (type.uses > 0)
                stack.hurtAndBreak(1, sp, hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
            return InteractionResultHolder.success(stack);
        }
        return InteractionResultHolder.fail(stack);
    }

    // ── Thor: fulmine nel punto sotto il mirino ───────────────────────────────
    private boolean useThor(ServerLevel w, ServerPlayer p) {
        // The ray reaches 50 blocks and ignores fluids; on a miss the hit location is the end of
        // the ray, so a bolt still strikes 50 blocks along the view.
        HitResult hit = p.pick(50.0D, 1.0F, false);
        Vec3 loc = hit.getLocation();
        LightningBolt bolt = new LightningBolt(EntityType.LIGHTNING_BOLT, w);
        bolt.moveTo(loc.x, loc.y, loc.z);
        w.addFreshEntity(bolt);
        p.displayClientMessage(Component.literal("§e⚡ FULMINE!"), true);
        return true;
    }

    // ── Hermes: scatto lampo in avanti ────────────────────────────────────────
    private boolean useHermes(ServerLevel w, ServerPlayer p) {
        Vec3 look = p.getLookAngle();
        // Only the horizontal look components are scaled by 2.2, with a fixed upward push of 0.4,
        // so looking straight down still dashes level.
        p.setDeltaMovement(look.x * 2.2, 0.4, look.z * 2.2);
        // Flags the new velocity to be sent to the player's client; without it the dash would not
        // be applied client-side.
        p.hurtMarked = true;
        // Speed II (amplifier 1) for 100 ticks, i.e. 5 seconds.
        p.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SPEED, 100, 1, false, true));
        w.playSound(null, p.blockPosition(), SoundEvents.PHANTOM_FLAP, SoundSource.PLAYERS, 1.0f, 1.5f);
        p.displayClientMessage(Component.literal("§b👟 SCATTO!"), true);
        return true;
    }

    // ── Seeker: evidenzia tutte le creature vive nei 30 blocchi ──────────────
    private boolean useSeeker(ServerLevel w, ServerPlayer p) {
        int n = 0;
        for (LivingEntity e : w.getEntitiesOfClass(LivingEntity.class,
                new AABB(p.blockPosition()).inflate(30.0))) {
            if (e == p) continue;
            // Glowing lasts 300 ticks (15 s); every living entity in the box except the user is
            // counted, other players included.
            e.addEffect(new MobEffectInstance(MobEffects.GLOWING, 300, 0, false, false));
            n++;
        }
        p.displayClientMessage(Component.literal("§5👁 Cercatore: §f" + n + " creature evidenziate"), true);
        return true;
    }

    // ── Frost: congela tutti i mob ostili raggio 10 ───────────────────────────
    private boolean useFrost(ServerLevel w, ServerPlayer p) {
        int n = 0;
        for (Mob e : w.getEntitiesOfClass(Mob.class, new AABB(p.blockPosition()).inflate(10.0))) {
            // Only mobs implementing Enemy are frozen; neutral and passive mobs in the box are
            // skipped and not counted.
            if (!(e instanceof Enemy)) continue;
            // Amplifier 9 is level 10 of each effect for 120 ticks (6 s); the 140 frozen ticks
            // slightly outlast them.
            e.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,  120,  9, false, false));
            e.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN,        120,  9, false, false));
            e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,            120,  9, false, false));
            e.setTicksFrozen(140);
            w.sendParticles(ParticleTypes.SNOWFLAKE,
                    e.getX(), e.getY() + 1.0, e.getZ(), 10, 0.4, 0.6, 0.4, 0.02);
            n++;
        }
        w.playSound(null, p.blockPosition(), SoundEvents.GLASS_BREAK, SoundSource.PLAYERS, 1.0f, 1.4f);
        p.displayClientMessage(Component.literal("§3❄ GELO! §f" + n + " nemici congelati"), true);
        return true;
    }

    // ── Return: salva/teletrasporto punto salvato ─────────────────────────────
    private boolean useReturn(ServerLevel w, ServerPlayer p, ItemStack stack) {
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Clicco senza shift e punto salvato → teletrasporta
        if (!p.isShiftKeyDown() && tag.contains("relic_x")) {
            int x = tag.getInt("relic_x"), y = tag.getInt("relic_y"), z = tag.getInt("relic_z");
            String dimStr = tag.getString("relic_dim");
            ServerLevel target = w;
            // The dimension is matched by its resource location string; if no loaded level
            // matches, target stays the current level and the player lands at the saved
            // coordinates there.
            for (ServerLevel lvl : w.getServer().getAllLevels()) {
                if (lvl.dimension().location().toString().equals(dimStr)) { target = lvl; break; }
            }
            // The saved values are block coordinates, so +0.5 centres the player on the block; the
            // empty relative set makes the position absolute, and the current rotation is kept.
            p.teleportTo(target, x + 0.5, y, z + 0.5, Set.of(), p.getYRot(), p.getXRot());
            w.playSound(null, p.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0f, 1.0f);
            p.displayClientMessage(Component.literal("§a🌀 Teletrasportato al punto salvato!"), true);
            return true;
        }
        // Prima volta (o shift): salva posizione corrente
        tag.putInt("relic_x", p.getBlockX());
        tag.putInt("relic_y", p.getBlockY());
        tag.putInt("relic_z", p.getBlockZ());
        tag.putString("relic_dim", p.level().dimension().location().toString());
        // Edits to tag reach the stack only through this set, which is what persists the save.
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        w.playSound(null, p.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.PLAYERS, 1.0f, 1.0f);
        p.displayClientMessage(Component.literal("§a🌀 Punto salvato! Click destro per tornarci (Shift = risalva)"), true);
        return true;
    }

    // ── Mount: cavallo volante ────────────────────────────────────────────────
    private boolean useMount(ServerLevel w, ServerPlayer p) {
        Horse h = EntityType.HORSE.create(w);
        if (h == null) return false;
        // Taming and the saddle are applied by loading a small NBT tag, before owner, position and
        // attributes are set.
        CompoundTag nbt = new CompoundTag();
        nbt.putByte("Tame", (byte) 1);
        CompoundTag saddle = new CompoundTag();
        saddle.putString("id", "minecraft:saddle");
        saddle.putInt("count", 1);
        nbt.put("SaddleItem", saddle);
        h.load(nbt);
        h.setOwnerUUID(p.getUUID());
        h.moveTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), 0f);
        // Each attribute is null-checked because getAttribute may return null; health is set after
        // max health because setHealth clamps to the current maximum.
        var mh = h.getAttribute(Attributes.MAX_HEALTH);
        if (mh != null) mh.setBaseValue(60.0);
        var ms = h.getAttribute(Attributes.MOVEMENT_SPEED);
        if (ms != null) ms.setBaseValue(0.30);
        var js = h.getAttribute(Attributes.JUMP_STRENGTH);
        if (js != null) js.setBaseValue(0.9);
        h.setHealth(60.0f);
        h.setInvulnerable(true);
        // Persistence keeps the horse from despawning, and with invulnerability it survives both
        // damage and distance from players.
        h.setPersistenceRequired();
        h.setCustomName(Component.literal("§6🐉 Cavalcatura di " + p.getName().getString()));
        h.setCustomNameVisible(true);
        h.addTag("xoxo_flying_mount");
        w.addFreshEntity(h);
        p.startRiding(h);
        PeldaLin.registerFlyingMount(h.getUUID());
        w.playSound(null, p.blockPosition(), SoundEvents.HORSE_GALLOP, SoundSource.PLAYERS, 1.5f, 0.9f);
        p.displayClientMessage(
                Component.literal("§6🐉 Cavalcatura! §eSalta guardando in alto per volare§7, Shift per smontare"), true);
        return true;
    }
}
