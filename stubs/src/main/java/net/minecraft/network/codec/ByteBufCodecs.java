// Stand-in for the game's interface (Minecraft 1.21.1): the stream codecs for plain values.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Integer> INT = new StreamCodec<>() {
        public Integer decode(ByteBuf buffer) { return buffer.readInt(); }
        public void encode(ByteBuf buffer, Integer value) { buffer.writeInt(value); }
    };

    /** A string as its UTF-8 byte length (an int) followed by the bytes. */
    StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        public String decode(ByteBuf buffer) {
            byte[] b = new byte[buffer.readInt()];
            buffer.readBytes(b);
            return new String(b, StandardCharsets.UTF_8);
        }
        public void encode(ByteBuf buffer, String value) {
            byte[] b = value.getBytes(StandardCharsets.UTF_8);
            buffer.writeInt(b.length);
            buffer.writeBytes(b);
        }
    };
}
