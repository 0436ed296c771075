// Sustituto del juego (Minecraft 1.21.1): las funciones de densidad de vanilla que usan los ajustes de ruido del mod.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

import java.util.Map;
import java.util.function.DoubleBinaryOperator;
import java.util.function.ToDoubleFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.KeyDispatchDataCodec;

public final class DensityFunctions {

    private DensityFunctions() {}

    public static DensityFunction constant(double valor) {
        return new Simple(c -> valor);
    }

    /**
     * Una funcion leida: un numero es una constante; un objeto de un tipo registrado (los del mod) va por su codec,
     * y los de vanilla que se usan (add, mul, quarter_negative, y_clamped_gradient) se arman aca. El terreno de
     * vanilla no se rehace: sus funciones por nombre (minecraft:overworld/offset...) y sus ruidos valen 0.
     */
    @SuppressWarnings("unchecked")
    static DensityFunction leer(Object forma) {
        if (forma instanceof DensityFunction f) return f;
        if (forma instanceof Number n) return constant(n.doubleValue());
        if (!(forma instanceof Map<?, ?> mapa)) return constant(0);
        Map<String, Object> m = (Map<String, Object>) mapa;
        String tipo = (String) m.get("type");
        MapCodec<? extends DensityFunction> propio = BuiltInRegistries.DENSITY_FUNCTION_TYPE.get(ResourceLocation.tryParse(tipo));
        if (propio != null) return propio.decode(m);
        return switch (tipo) {
            case "minecraft:add" -> dos(m, Double::sum);
            case "minecraft:mul" -> dos(m, (a, b) -> a * b);
            case "minecraft:quarter_negative" -> {
                DensityFunction f = leer(m.get("argument"));
                yield new Simple(c -> {
                    double d = f.compute(c);
                    return d > 0 ? d : d * 0.25;
                });
            }
            case "minecraft:y_clamped_gradient" -> {
                double y0 = numero(m, "from_y"), y1 = numero(m, "to_y"), v0 = numero(m, "from_value"), v1 = numero(m, "to_value");
                yield new Simple(c -> v0 + (v1 - v0) * Math.max(0, Math.min(1, (c.blockY() - y0) / (y1 - y0))));
            }
            default -> constant(0);
        };
    }

    private static DensityFunction dos(Map<String, Object> m, DoubleBinaryOperator op) {
        DensityFunction a = leer(m.get("argument1")), b = leer(m.get("argument2"));
        return new Simple(c -> op.applyAsDouble(a.compute(c), b.compute(c)));
    }

    private static double numero(Map<String, Object> m, String campo) {
        return ((Number) m.get(campo)).doubleValue();
    }

    // sustituto: el arranque solo las evalua; no tienen cotas ni se vuelven a escribir
    private record Simple(ToDoubleFunction<DensityFunction.FunctionContext> valor) implements DensityFunction {
        public double compute(FunctionContext context) {
            return valor.applyAsDouble(context);
        }

        public void fillArray(double[] array, ContextProvider contextProvider) {
            contextProvider.fillAllDirectly(array, this);
        }

        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        public double minValue() {
            return Double.NEGATIVE_INFINITY;
        }

        public double maxValue() {
            return Double.POSITIVE_INFINITY;
        }

        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return null;
        }
    }
}
