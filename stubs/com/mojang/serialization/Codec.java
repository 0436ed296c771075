// Sustituto del juego (DataFixerUpper): solo lo que KeroCraft llama; codifica a una forma simple en memoria.
package com.mojang.serialization;

import java.util.HashMap;
import java.util.Map;

/**
 * Encodes to plain in-memory objects, with no DynamicOps and no DataResult errors.
 */
public interface Codec<A> {

    Codec<String> STRING = new Codec<>() {
        public Object encode(String valor) { return valor; }
        public String decode(Object forma) { return (String) forma; }
    };

    Codec<Integer> INT = new Codec<>() {
        public Object encode(Integer valor) { return valor; }
        public Integer decode(Object forma) { return (Integer) forma; }
    };

    Codec<Float> FLOAT = new Codec<>() {
        public Object encode(Float valor) { return valor; }
        public Float decode(Object forma) { return (Float) forma; }
    };

    Object encode(A valor);

    A decode(Object forma);

    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> claves, Codec<V> valores) {
        return new Codec<>() {
            public Object encode(Map<K, V> mapa) {
                Map<Object, Object> forma = new HashMap<>();
                mapa.forEach((k, v) -> forma.put(claves.encode(k), valores.encode(v)));
                return forma;
            }
            public Map<K, V> decode(Object forma) {
                Map<K, V> mapa = new HashMap<>();
                ((Map<?, ?>) forma).forEach((k, v) -> mapa.put(claves.decode(k), valores.decode(v)));
                return mapa;
            }
        };
    }

    default MapCodec<A> fieldOf(String nombre) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            public void encode(A valor, Map<String, Object> en) { en.put(nombre, codec.encode(valor)); }
            // A missing key reaches the codec as null, while the real fieldOf reports an error.
            public A decode(Map<String, Object> de) { return codec.decode(de.get(nombre)); }
        };
    }
}
