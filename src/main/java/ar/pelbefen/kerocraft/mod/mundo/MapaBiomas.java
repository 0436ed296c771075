package ar.pelbefen.kerocraft.mod.mundo;

import ar.pelbefen.kerocraft.engine.mundo.Mapa;
import ar.pelbefen.kerocraft.engine.mundo.Suelo;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

/**
 * Reparte los biomas según el suelo de la celda del mapa activo. Fuera del mapa, en la franja
 * donde pesa menos de la mitad, bajo tierra, o cuando falta el bioma configurado, se usa la
 * fuente vanilla.
 */
public final class MapaBiomas extends BiomeSource {

	public static final MapCodec<MapaBiomas> CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(
					BiomeSource.CODEC.fieldOf("vanilla").forGetter(b -> b.vanilla),
					Codec.unboundedMap(Codec.STRING, Biome.CODEC).fieldOf("biomas")
							.forGetter(b -> b.biomas))
			.apply(i, MapaBiomas::new));

	private final BiomeSource vanilla;
	private final Map<String, Holder<Biome>> biomas;

	public MapaBiomas(BiomeSource vanilla, Map<String, Holder<Biome>> biomas) {
		this.vanilla = vanilla;
		this.biomas = biomas;
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return Stream.concat(vanilla.possibleBiomes().stream(), biomas.values().stream()).distinct();
	}

	@Override
	public Holder<Biome> getNoiseBiome(int qx, int qy, int qz, Climate.Sampler sampler) {
		Mapa m = MundoActivo.mapa();
		int x = qx << 2;
		int y = qy << 2;
		int z = qz << 2;
		if (m == null || m.peso(x, z, MundoActivo.franja(m)) < 0.5) {
			return vanilla.getNoiseBiome(qx, qy, qz, sampler);
		}
		int col = m.col(x);
		int fila = m.fila(z);
		float altura = m.altura(col, fila);
		Suelo suelo = m.suelo(col, fila);
		// Más de 16 bloques bajo la superficie de un suelo que no es agua: bioma vanilla.
		if (!suelo.agua() && y < altura - 16) {
			return vanilla.getNoiseBiome(qx, qy, qz, sampler);
		}
		String clave = switch (suelo) {
			case AGUA_PROFUNDA -> "agua_profunda";
			case AGUA -> "agua";
			case RIO -> "rio";
			case PLAYA -> "playa";
			case PRADERA -> "pradera";
			case BOSQUE -> "bosque";
			case DESIERTO -> "desierto";
			case MONTANA -> altura > 135 ? "montana_alta" : "montana";
			case NIEVE -> altura > 175 ? "nieve_alta" : "nieve";
		};
		Holder<Biome> b = biomas.get(clave);
		return b != null ? b : vanilla.getNoiseBiome(qx, qy, qz, sampler);
	}
}
