// Stand-in for the game's class (Minecraft 1.21.1): the position of a block.
package net.minecraft.core;

public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    public BlockPos(Vec3i v) { this(v.getX(), v.getY(), v.getZ()); }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    /** Packs x and z into 26 bits each and y into 12, as the game does; of(long) unpacks. */
    public long asLong() {
        return ((long) getX() & 0x3FFFFFFL) << 38 | ((long) getZ() & 0x3FFFFFFL) << 12 | ((long) getY() & 0xFFFL);
    }

    public static BlockPos of(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos relative(Direction d) { return relative(d, 1); }

    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    public BlockPos above() { return above(1); }

    public BlockPos above(int n) { return relative(Direction.UP, n); }

    public BlockPos below() { return below(1); }

    public BlockPos below(int n) { return relative(Direction.DOWN, n); }

    public BlockPos north() { return relative(Direction.NORTH); }

    public BlockPos south() { return relative(Direction.SOUTH); }

    public BlockPos west() { return relative(Direction.WEST); }

    public BlockPos east() { return relative(Direction.EAST); }

    public BlockPos immutable() { return this; }
}
