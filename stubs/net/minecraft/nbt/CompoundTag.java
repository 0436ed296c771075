// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new HashMap<>();

    public void putString(String clave, String valor) {
        tags.put(clave, StringTag.valueOf(valor));
    }

    public Tag put(String clave, Tag valor) {
        return tags.put(clave, valor);
    }

    // lo que falta o es de otro tipo sale vacio, como en el real
    public CompoundTag getCompound(String clave) {
        return tags.get(clave) instanceof CompoundTag c ? c : new CompoundTag();
    }

    public String getString(String clave) {
        return tags.get(clave) instanceof StringTag s ? s.getAsString() : "";
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }
}
