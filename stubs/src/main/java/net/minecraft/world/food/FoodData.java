// Stand-in for the game's class (Minecraft 1.21.1): a player's hunger (food level 0..20) and saturation.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;

    public int getFoodLevel() { return foodLevel; }

    public void setFoodLevel(int level) { this.foodLevel = level; }

    public float getSaturationLevel() { return saturationLevel; }

    public void setSaturation(float saturation) { this.saturationLevel = saturation; }

    public boolean needsFood() { return foodLevel < 20; }

    /** Eating: nutrition fills the food level (max 20); saturation grows by nutrition * modifier * 2, at most up to the food level. */
    public void eat(int nutrition, float saturationModifier) {
        foodLevel = Math.min(foodLevel + nutrition, 20);
        saturationLevel = Math.min(saturationLevel + nutrition * saturationModifier * 2.0f, foodLevel);
    }
}
