// Sustituto del juego (Minecraft 1.21.1): solo lo que KeroCraft llama.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.util.KeyDispatchDataCodec;

public interface DensityFunction {
    // sustituto: una funcion ya hecha se guarda tal cual; una leida (numero, nombre u objeto) la arma DensityFunctions
    Codec<DensityFunction> HOLDER_HELPER_CODEC = new Codec<>() {
        public Object encode(DensityFunction valor) {
            return valor;
        }

        public DensityFunction decode(Object forma) {
            return DensityFunctions.leer(forma);
        }
    };

    double compute(FunctionContext context);

    void fillArray(double[] array, ContextProvider contextProvider);

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }

    interface ContextProvider {
        void fillAllDirectly(double[] values, DensityFunction function);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }
}
