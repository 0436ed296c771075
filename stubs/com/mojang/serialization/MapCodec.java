// Sustituto del juego (DataFixerUpper): solo lo que KeroCraft llama; los campos van a un Map en memoria.
package com.mojang.serialization;

import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

public abstract class MapCodec<A> {

    public abstract void encode(A valor, Map<String, Object> en);

    public abstract A decode(Map<String, Object> de);

    /** Como Codec, la forma codificada es el Map de los campos. */
    public Codec<A> codec() {
        MapCodec<A> campos = this;
        return new Codec<>() {
            public Object encode(A valor) {
                Map<String, Object> forma = new HashMap<>();
                campos.encode(valor, forma);
                return forma;
            }
            // Non-Map input throws here; the game's codecs return an error.
            @SuppressWarnings("unchecked")
            public A decode(Object forma) { return campos.decode((Map<String, Object>) forma); }
        };
    }

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
