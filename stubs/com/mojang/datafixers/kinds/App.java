// Sustituto del juego (DataFixerUpper): solo lo que KeroCraft llama.
package com.mojang.datafixers.kinds;

public interface App<F, A> {
}
