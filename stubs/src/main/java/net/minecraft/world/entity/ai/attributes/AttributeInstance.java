// Stand-in for the game's class (Minecraft 1.21.1): an entity's value of one attribute: base value plus modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<ResourceLocation> permanent = new java.util.HashSet<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute) {
        this.attribute = attribute;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }

    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double value) { this.baseValue = value; }

    /**
     * This stub returns a read-only live view, so it changes as modifiers are added or removed;
     * the game returns a new immutable copy taken at the time of the call.
     */
    public Collection<AttributeModifier> getModifiers() { return Collections.unmodifiableCollection(modifiers.values()); }

    public AttributeModifier getModifier(ResourceLocation id) { return modifiers.get(id); }

    public boolean hasModifier(ResourceLocation id) { return modifiers.containsKey(id); }

    /** Throws if a modifier with the same id is already there, as the game does. */
    public void addTransientModifier(AttributeModifier m) {
        if (modifiers.putIfAbsent(m.id(), m) != null) throw new IllegalArgumentException("Modifier is already applied on this attribute!");
    }

    public void addOrUpdateTransientModifier(AttributeModifier m) {
        modifiers.put(m.id(), m);
        permanent.remove(m.id());
    }

    public void addPermanentModifier(AttributeModifier m) {
        addTransientModifier(m);
        permanent.add(m.id());
    }

    public void addOrReplacePermanentModifier(AttributeModifier m) {
        modifiers.put(m.id(), m);
        permanent.add(m.id());
    }

    /** The modifiers that are saved with the entity (the others are dropped on reload). */
    public Collection<AttributeModifier> getPermanentModifiers() {
        return modifiers.values().stream().filter(m -> permanent.contains(m.id())).toList();
    }

    public boolean removeModifier(ResourceLocation id) {
        permanent.remove(id);
        return modifiers.remove(id) != null;
    }

    public void removeModifier(AttributeModifier m) { removeModifier(m.id()); }

    public void removeModifiers() {
        modifiers.clear();
        permanent.clear();
    }

    /** base + ADD_VALUE sum, plus that times each ADD_MULTIPLIED_BASE, times (1 + each ADD_MULTIPLIED_TOTAL); then clamped. */
    public double getValue() {
        // This stub recomputes the value on every call. The game caches it and marks it dirty
        // whenever the base value or a modifier changes, so the result is the same.
        double base = baseValue;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_VALUE) base += m.amount();
        double value = base;
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_BASE) value += base * m.amount();
        for (AttributeModifier m : modifiers.values()) if (m.operation() == AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL) value *= 1.0 + m.amount();
        return attribute.value().sanitizeValue(value);
    }

    @Override public String toString() { return attribute.getRegisteredName() + "=" + getValue() + " (base " + baseValue + ", " + modifiers.size() + " modifiers)"; }
}
