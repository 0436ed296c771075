// Sustituto del juego (NeoForge 21.1): solo lo que KeroCraft llama.
package net.neoforged.neoforge.attachment;

import java.util.function.Supplier;

// Entity la implementa: sin dato guardado, getData da (y guarda) AttachmentType.defaultValue()
public interface IAttachmentHolder {
    <T> T getData(Supplier<AttachmentType<T>> type);

    <T> T setData(Supplier<AttachmentType<T>> type, T data);
}
