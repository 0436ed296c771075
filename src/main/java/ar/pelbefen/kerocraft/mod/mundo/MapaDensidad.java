package ar.pelbefen.kerocraft.mod.mundo;

import ar.pelbefen.kerocraft.engine.mundo.Mapa;
import ar.pelbefen.kerocraft.engine.mundo.Suelo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.DensityFunction;

/**
 * Mezcla el DensityFunction vanilla con uno propio según el peso del mapa activo: con peso 0
 * queda el vanilla, con peso 1 el propio y en el medio una interpolación lineal.
 * {@code campo} dice qué valor propio dar:
 *
 * <ul>
 *   <li>{@code offset} — la altura pintada de la celda, llevada a la escala del offset.
 *   <li>{@code factor} — un factor según el suelo: alto (18-24) en llanos, bajo (4-12) en
 *       montaña y nieve.
 * </ul>
 */
public record MapaDensidad(String campo, DensityFunction vanilla) implements DensityFunction {

	public static final MapCodec<MapaDensidad> DATA_CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(
					Codec.STRING.fieldOf("campo").forGetter(MapaDensidad::campo),
					DensityFunction.HOLDER_HELPER_CODEC.fieldOf("vanilla").forGetter(MapaDensidad::vanilla))
			.apply(i, MapaDensidad::new));
	public static final KeyDispatchDataCodec<MapaDensidad> CODEC = KeyDispatchDataCodec.of(DATA_CODEC);

	@Override
	public double compute(FunctionContext ctx) {
		Mapa m = MundoActivo.mapa();
		if (m == null) {
			return vanilla.compute(ctx);
		}
		int x = ctx.blockX();
		int z = ctx.blockZ();
		double peso = m.peso(x, z, MundoActivo.franja(m));
		if (peso <= 0) {
			return vanilla.compute(ctx);
		}
		double propio = propio(m, m.col(x), m.fila(z));
		if (peso >= 1) {
			return propio;
		}
		return vanilla.compute(ctx) * (1 - peso) + propio * peso;
	}

	/** El valor propio de cada celda, antes de mezclar con el vanilla (peso 1). */
	private double propio(Mapa m, int col, int fila) {
		return switch (campo) {
			// altura 0..255 → cerca de -1 .. 1, centrado en 128.
			case "offset" -> (m.altura(col, fila) + 0.5 - 128) / 128;
			case "factor" -> factor(m.suelo(col, fila));
			default -> 0;
		};
	}

	private static double factor(Suelo s) {
		return switch (s) {
			case PLAYA, RIO -> 24;
			case PRADERA -> 18;
			case AGUA, AGUA_PROFUNDA -> 12;
			case DESIERTO -> 14;
			case BOSQUE -> 12;
			case MONTANA -> 4;
			case NIEVE -> 4;
		};
	}

	@Override
	public void fillArray(double[] valores, ContextProvider proveedor) {
		proveedor.fillAllDirectly(valores, this);
	}

	@Override
	public DensityFunction mapAll(Visitor visitor) {
		return visitor.apply(new MapaDensidad(campo, vanilla.mapAll(visitor)));
	}

	@Override
	public double minValue() {
		// La cota más baja entre la del vanilla y la del valor propio.
		return switch (campo) {
			case "offset" -> Math.min(vanilla.minValue(), -1.5);
			default -> Math.min(vanilla.minValue(), 0);
		};
	}

	@Override
	public double maxValue() {
		// La cota más alta entre la del vanilla y la del valor propio.
		return switch (campo) {
			case "offset" -> Math.max(vanilla.maxValue(), 1.5);
			case "factor" -> Math.max(vanilla.maxValue(), 24);
			default -> Math.max(vanilla.maxValue(), 0);
		};
	}

	@Override
	public KeyDispatchDataCodec<? extends DensityFunction> codec() {
		return CODEC;
	}
}
