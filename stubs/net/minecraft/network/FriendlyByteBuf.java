// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.SwappedByteBuf;

import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

// delega todo (contenido e indices) en la fuente, como el real: dos vueltas de orden dejan los bytes como estan
@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends SwappedByteBuf {

    public FriendlyByteBuf(ByteBuf source) {
        super(source.order(source.order() == ByteOrder.BIG_ENDIAN ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN));
    }

    public int readVarInt() {
        int valor = 0;
        for (int n = 0; ; n += 7) {
            byte b = readByte();
            valor |= (b & 0x7F) << n;
            if ((b & 0x80) == 0) return valor;
            if (n >= 28) throw new IllegalStateException("VarInt too big");
        }
    }

    public FriendlyByteBuf writeVarInt(int valor) {
        while ((valor & ~0x7F) != 0) {
            writeByte(valor & 0x7F | 0x80);
            valor >>>= 7;
        }
        writeByte(valor);
        return this;
    }

    /**
     * readUtf and readByteArray accept any length the VarInt gives, while the game's versions
     * reject strings over 32767 characters and arrays longer than the bytes still readable.
     */
    public String readUtf() {
        return readCharSequence(readVarInt(), StandardCharsets.UTF_8).toString();
    }

    public FriendlyByteBuf writeUtf(String texto) {
        return writeByteArray(texto.getBytes(StandardCharsets.UTF_8));
    }

    public byte[] readByteArray() {
        byte[] datos = new byte[readVarInt()];
        readBytes(datos);
        return datos;
    }

    public FriendlyByteBuf writeByteArray(byte[] datos) {
        writeVarInt(datos.length);
        writeBytes(datos);
        return this;
    }

    public UUID readUUID() {
        return new UUID(readLong(), readLong());
    }

    public FriendlyByteBuf writeUUID(UUID id) {
        writeLong(id.getMostSignificantBits());
        writeLong(id.getLeastSignificantBits());
        return this;
    }
}
