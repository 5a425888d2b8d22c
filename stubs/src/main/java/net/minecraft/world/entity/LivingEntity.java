// Stand-in for the game's class (Minecraft 1.21.1): an entity with health, attributes, effects and equipment.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Damage and death post NeoForge's LivingIncomingDamageEvent, LivingDeathEvent and LivingDropsEvent
 * as the game does. Effects count down each tick; their only built-in action is Resistance's cut of
 * damage. Equipped items' attribute modifiers are applied each tick, as the game does.
 */
public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes = new AttributeMap();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final List<ItemAttributeModifiers.Entry> equipmentModifiers = new ArrayList<>();
    private float health;
    protected boolean dead;
    /** Ticks left of the red flash after a hit, as in the game: 10 on damage, down by one each tick. */
    public int hurtTime;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        health = getMaxHealth();
    }

    // ── Attributes and health ─────────────────────────────────────────────

    public AttributeMap getAttributes() { return attributes; }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }

    public double getAttributeValue(Holder<Attribute> attribute) { return getAttribute(attribute).getValue(); }

    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0, Math.min(health, getMaxHealth())); }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public boolean isDeadOrDying() { return health <= 0; }

    public boolean isBaby() { return false; }

    @Override
    public boolean isAlive() { return super.isAlive() && !isDeadOrDying(); }

    protected boolean isInvulnerableTo(DamageSource source) {
        // The game's /kill source passes through invulnerability; it is the one the mod uses to kill.
        return isInvulnerable() && source != damageSources().genericKill();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide || isRemoved() || isDeadOrDying() || isInvulnerableTo(source)) return false;
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, source, amount)).isCanceled()) return false;
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && amount < Float.MAX_VALUE) {
            amount *= Math.max(0f, 1f - 0.2f * (resistance.getAmplifier() + 1));
        }
        setHealth(health - amount);
        hurtTime = 10;
        if (isDeadOrDying()) die(source);
        return true;
    }

    @Override
    public void kill() { hurt(damageSources().genericKill(), Float.MAX_VALUE); }

    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        dropAllDeathLoot(drops);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) {
            for (ItemEntity drop : drops) level().addFreshEntity(drop);
        }
        onDeathDone();
    }

    /** What the body leaves behind; plain mobs have no loot tables here. */
    protected void dropAllDeathLoot(List<ItemEntity> drops) {}

    /** Mobs vanish once dead; players stay until they respawn. */
    protected void onDeathDone() { discard(); }

    // ── Effects ───────────────────────────────────────────────────────────

    /** An effect of a kind already active is merged into it (stronger or longer wins). */
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null) return old.update(effect);
        activeEffects.put(effect.getEffect(), new MobEffectInstance(effect));
        return true;
    }

    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return new ArrayList<>(activeEffects.values()); }
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    private void tickEffects() { activeEffects.values().removeIf(fx -> !fx.tick()); }

    // ── Equipment ─────────────────────────────────────────────────────────

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) { equipment.put(slot, stack); }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    /** Re-applies the attribute modifiers of what is worn or held in the slots they name. */
    private void updateEquipmentModifiers() {
        for (ItemAttributeModifiers.Entry e : equipmentModifiers) getAttribute(e.attribute()).removeModifier(e.modifier().id());
        equipmentModifiers.clear();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (stack.isEmpty()) continue;
            for (ItemAttributeModifiers.Entry e : stack.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
                AttributeInstance attribute = getAttribute(e.attribute());
                if (!e.slot().test(slot) || attribute.hasModifier(e.modifier().id())) continue;
                attribute.addTransientModifier(e.modifier());
                equipmentModifiers.add(e);
            }
        }
    }

    @Override
    public void tick() {
        if (isDeadOrDying()) return;
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        // Burning costs one health a second until the fire goes out.
        if (getRemainingFireTicks() > 0) {
            if (getRemainingFireTicks() % 20 == 0) hurt(damageSources().onFire(), 1.0F);
            setRemainingFireTicks(getRemainingFireTicks() - 1);
        }
        updateEquipmentModifiers();
        if (health > getMaxHealth()) health = getMaxHealth();
    }
}
