// Stand-in for the game's class (Minecraft 1.21.1): what every block shares (properties, click handling).
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected abstract MapCodec<? extends Block> codec();

    /** Right-click with an empty hand or an item that does nothing on the block. */
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player,
                                               BlockHitResult hit) {
        return InteractionResult.PASS;
    }

    protected RenderShape getRenderShape(BlockState state) { return RenderShape.MODEL; }

    /** Codecs serve data-driven block loading, which the stand-in does not do, so there is none. */
    public static <B extends Block> MapCodec<B> simpleCodec(Function<Properties, B> factory) {
        return null;
    }

    public static class Properties {
        float destroyTime;
        float explosionResistance;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        SoundType soundType = SoundType.STONE;

        public static Properties of() { return new Properties(); }

        public Properties lightLevel(ToIntFunction<BlockState> light) { lightEmission = light; return this; }
        /**
         * noOcclusion and requiresCorrectToolForDrops are ignored here, where the game stops the
         * block occluding and makes its drops need the right tool.
         */
        public Properties noOcclusion() { return this; }
        public Properties requiresCorrectToolForDrops() { return this; }
        public Properties sound(SoundType sound) { soundType = sound; return this; }
        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }
    }

    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values,
                                 Map<Map<Property<?>, Comparable<?>>, BlockState> table) {
            super(owner, values, table);
        }

        public Block getBlock() { return owner; }
        public boolean is(Block block) { return owner == block; }
        /**
         * True only for Blocks.AIR here; in the game cave air and void air count as air too.
         */
        public boolean isAir() { return owner == Blocks.AIR; }
        public float getDestroySpeed() { return owner.properties.destroyTime; }
        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt((BlockState) this); }
        public RenderShape getRenderShape() { return owner.getRenderShape((BlockState) this); }

        /** What the game runs when a player right-clicks the block. */
        public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
            return owner.useWithoutItem((BlockState) this, level, hit.getBlockPos(), player, hit);
        }
    }
}
