/*
 * Fills chunks from the island map returned by MundoActivo.islas(), which the chunk filler and
 * both height queries read afresh on each call instead of keeping it in the generator. World x and
 * z become map column and row by subtracting the map origin. Columns outside the map or marked
 * empty stay air, while each solid column runs from its bottom to its top, with the cap block at
 * the highest filled y and the body block beneath. Block states come from
 * MundoActivo.bloquesDeIslas(), indexed by the values the map stores for each column. When no map
 * is active, chunks come back untouched and heights report the level floor.
 */
package ar.pelbefen.kerocraft.mod.mundo;

import ar.pelbefen.kerocraft.engine.mundo.Islas;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.NoiseColumn;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Genera un mundo de islas: cada columna del mapa de islas activo se llena entre su abajo y su
 * arriba, con el bloque de tapa en lo más alto y el de cuerpo debajo; el resto queda de aire.
 * Sin cuevas, sin superficie y sin mobs iniciales.
 */
public final class IslasGenerator extends ChunkGenerator {

	/**
	 * Only the biome source is serialized, since the island map is not part of the saved
	 * generator, so a reloaded generator builds islands only once MundoActivo supplies a map.
	 */
	public static final MapCodec<IslasGenerator> CODEC = RecordCodecBuilder.mapCodec(i -> i
			.group(BiomeSource.CODEC.fieldOf("biome_source").forGetter(g -> g.biomeSource))
			.apply(i, IslasGenerator::new));

	public IslasGenerator(BiomeSource biomas) {
		super(biomas);
	}

	@Override
	protected MapCodec<? extends ChunkGenerator> codec() {
		return CODEC;
	}

	// ─── llenado ───

	@Override
	public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState random,
			StructureManager estructuras, ChunkAccess chunk) {
		Islas m = MundoActivo.islas();
		if (m == null) {
			return CompletableFuture.completedFuture(chunk);
		}
		BlockState[] bloques = MundoActivo.bloquesDeIslas();
		// Both worldgen heightmaps receive each placed block in the loop below, which keeps them
		// in step with the column contents.
		Heightmap piso = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.OCEAN_FLOOR_WG);
		Heightmap superficie = chunk.getOrCreateHeightmapUnprimed(Heightmap.Types.WORLD_SURFACE_WG);
		BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

		int x0 = chunk.getPos().getMinBlockX();
		int z0 = chunk.getPos().getMinBlockZ();
		int minY = chunk.getMinBuildHeight();
		int maxY = chunk.getMaxBuildHeight() - 1;

		for (int dx = 0; dx < 16; dx++) {
			for (int dz = 0; dz < 16; dz++) {
				int x = x0 + dx;
				int z = z0 + dz;
				if (!m.adentro(x, z)) {
					continue;
				}
				int col = x - m.origenX();
				int fila = z - m.origenZ();
				if (m.vacia(col, fila)) {
					continue;
				}
				// Clamping to the build range means a top above maxY puts the cap at maxY; for
				// example, with maxY 319 and arriba 400, the column fills up to 319 and 319 gets
				// the cap block.
				int techo = Math.min(maxY, m.arriba(col, fila));
				int base = Math.max(minY, m.abajo(col, fila));
				BlockState tapa = bloques[m.tapaIndice(col, fila)];
				BlockState cuerpo = bloques[m.cuerpoIndice(col, fila)];
				for (int y = base; y <= techo; y++) {
					BlockState b = (y == techo) ? tapa : cuerpo;
					// The position is chunk-local (dx, dz), while x and z above are world
					// coordinates used only for the map lookup.
					chunk.setBlockState(pos.set(dx, y, dz), b, false);
					piso.update(dx, y, dz, b);
					superficie.update(dx, y, dz, b);
				}
			}
		}
		return CompletableFuture.completedFuture(chunk);
	}

	// ─── identidad ───

	@Override
	public int getBaseHeight(int x, int z, Heightmap.Types tipo, LevelHeightAccessor nivel,
			RandomState random) {
		Islas m = MundoActivo.islas();
		// With no map, or outside it, the level floor is reported as the height, and the heightmap
		// type argument is ignored.
		if (m == null || !m.adentro(x, z)) {
			return nivel.getMinBuildHeight();
		}
		int col = x - m.origenX();
		int fila = z - m.origenZ();
		if (m.vacia(col, fila)) {
			return nivel.getMinBuildHeight();
		}
		// Primer bloque libre sobre la tapa, sin pasarse del techo del nivel.
		return Math.min(nivel.getMaxBuildHeight(), m.arriba(col, fila) + 1);
	}

	@Override
	public NoiseColumn getBaseColumn(int x, int z, LevelHeightAccessor nivel, RandomState random) {
		BlockState[] columna = new BlockState[nivel.getHeight()];
		Arrays.fill(columna, Blocks.AIR.defaultBlockState());
		Islas m = MundoActivo.islas();
		if (m != null && m.adentro(x, z)) {
			int col = x - m.origenX();
			int fila = z - m.origenZ();
			if (!m.vacia(col, fila)) {
				BlockState[] bloques = MundoActivo.bloquesDeIslas();
				int techo = m.arriba(col, fila);
				for (int y = Math.max(nivel.getMinBuildHeight(), m.abajo(col, fila));
						y <= Math.min(nivel.getMaxBuildHeight() - 1, techo); y++) {
					// The array is indexed from the level floor: with a floor of -64, y = -64
					// lands at index 0 and y = 70 at index 134.
					columna[y - nivel.getMinBuildHeight()] =
							bloques[y == techo ? m.tapaIndice(col, fila) : m.cuerpoIndice(col, fila)];
				}
			}
		}
		return new NoiseColumn(nivel.getMinBuildHeight(), columna);
	}

	// ─── no-ops ───

	@Override public void applyCarvers(WorldGenRegion region, long semilla, RandomState random, BiomeManager biomas,
			StructureManager estructuras, ChunkAccess chunk, GenerationStep.Carving paso) {
	}

	/**
	 * Surface building is left empty, like carving, mob spawning and debug info, so the terrain is
	 * exactly what fillFromNoise places.
	 */
	@Override public void buildSurface(WorldGenRegion region, StructureManager estructuras, RandomState random, ChunkAccess chunk) {
	}

	@Override public void spawnOriginalMobs(WorldGenRegion region) {
	}

	/**
	 * A depth of 384 from the minimum of -64 gives a generation range of -64 through 319.
	 */
	@Override public int getGenDepth() { return 384; }

	@Override public int getSeaLevel() { return -63; }

	@Override public int getMinY() { return -64; }

	@Override public void addDebugScreenInfo(List<String> info, RandomState random, BlockPos pos) {
	}
}
