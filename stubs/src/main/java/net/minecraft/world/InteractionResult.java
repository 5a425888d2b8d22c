// Stand-in for the game's enum (Minecraft 1.21.1): the outcome of using a block or item.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, SUCCESS_NO_ITEM_USED, CONSUME, CONSUME_PARTIAL, PASS, FAIL;

    public boolean consumesAction() { return this == SUCCESS || this == CONSUME || this == CONSUME_PARTIAL || this == SUCCESS_NO_ITEM_USED; }

    public boolean shouldSwing() { return this == SUCCESS || this == SUCCESS_NO_ITEM_USED; }

    /** SUCCESS on the client (the hand swings), CONSUME on the server. */
    public static InteractionResult sidedSuccess(boolean isClientSide) { return isClientSide ? SUCCESS : CONSUME; }
}
