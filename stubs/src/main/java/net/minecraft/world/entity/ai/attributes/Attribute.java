// Stand-in for the game's class (Minecraft 1.21.1): a numeric entity property with a default value.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
    private final String descriptionId;
    private final double defaultValue;

    protected Attribute(String descriptionId, double defaultValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
    }

    public double getDefaultValue() { return defaultValue; }

    public String getDescriptionId() { return descriptionId; }

    /** Keeps a computed value in the attribute's allowed range. */
    public double sanitizeValue(double value) { return value; }

    @Override public String toString() { return descriptionId; }
}
