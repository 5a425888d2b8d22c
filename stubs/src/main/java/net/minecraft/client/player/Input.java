// Stand-in for the game's class (Minecraft 1.21.1): the movement keys' state for this tick.
package net.minecraft.client.player;

public class Input {
    /** +1 forward, -1 backward. */
    public float forwardImpulse;
    /** +1 left, -1 right. */
    public float leftImpulse;
    public boolean jumping;
    public boolean shiftKeyDown;
}
