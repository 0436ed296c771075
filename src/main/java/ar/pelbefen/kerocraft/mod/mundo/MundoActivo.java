package ar.pelbefen.kerocraft.mod.mundo;

import ar.pelbefen.kerocraft.engine.mundo.Islas;
import ar.pelbefen.kerocraft.engine.mundo.Mapa;
import ar.pelbefen.kerocraft.engine.mundo.Suelo;
import ar.pelbefen.kerocraft.mod.Engine;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * El mapa del mundo que esté corriendo: se carga al prender el server según el generador del
 * overworld, desde el directorio {@code kerocraft/} del mundo.
 *
 * <p>Si el mundo es nuevo y todavía no tiene su archivo, adopta el mapa pendiente que quedó en
 * la config del juego (y el dibujo que lo acompaña), moviéndolo al directorio del mundo.
 *
 * <p>Las densidades, los biomas y el generador de islas consultan lo cargado acá.
 */
public final class MundoActivo {

	private static final Logger LOG = LoggerFactory.getLogger("KeroCraft");

	/** El archivo dentro del directorio {@code kerocraft/} del mundo. */
	static final String ARCHIVO = "mundo.kmapa";
	/** El de los mundos de islas. */
	static final String ARCHIVO_ISLAS = "islas.kislas";
	/** El dibujo que acompaña al mapa pendiente. */
	static final String DIBUJO = "mundo.png";

	private static volatile Mapa mapa;
	private static volatile Islas islas;
	private static volatile BlockState[] bloquesDeIslas;

	/**
	 * Ancho de la franja donde el mapa se mezcla con el vanilla: un octavo del lado más corto,
	 * entre 16 y 160.
	 */
	public static int franja(Mapa m) {
		return Math.max(16, Math.min(160, Math.min(m.ancho, m.largo) / 8));
	}

	private MundoActivo() {
	}

	public static Mapa mapa() {
		return mapa;
	}

	public static Islas islas() {
		return islas;
	}

	public static BlockState[] bloquesDeIslas() {
		return bloquesDeIslas;
	}

	/** El lugar de la config donde queda el mapa que el próximo mundo va a adoptar. */
	public static Path pendiente(Path gameDir) {
		return Engine.configDir(gameDir).resolve("mundo_pendiente");
	}

	public static void alArrancar(MinecraftServer server) {
		alApagar();
		LevelStem stem = server.registryAccess()
				.registryOrThrow(Registries.LEVEL_STEM)
				.get(LevelStem.OVERWORLD);
		if (stem == null) {
			return;
		}
		boolean deIslas = stem.generator() instanceof IslasGenerator;
		if (!deIslas && !(stem.generator().getBiomeSource() instanceof MapaBiomas)) {
			return;
		}
		Path dir = server.getWorldPath(LevelResource.ROOT).resolve("kerocraft");
		String nombre = deIslas ? ARCHIVO_ISLAS : ARCHIVO;
		Path archivo = dir.resolve(nombre);
		try {
			if (!Files.isRegularFile(archivo) && esNuevo(server)) {
				adoptarPendiente(server, dir, nombre);
			}
			if (!Files.isRegularFile(archivo)) {
				// Sin mapa, un mundo de islas queda vacío y uno con mapa se genera como vanilla.
				LOG.warn("mundo KeroCraft sin mapa: {}",
						deIslas ? "queda vacio" : "se genera como uno normal");
			} else if (deIslas) {
				Islas leidas = Islas.leer(archivo);
				bloquesDeIslas = leidas.bloques().stream()
						.map(MundoActivo::bloque)
						.toArray(BlockState[]::new);
				islas = leidas;
				LOG.info("mundo KeroCraft: islas de {}x{}", leidas.ancho, leidas.largo);
			} else {
				mapa = Mapa.leer(archivo);
				LOG.info("mundo KeroCraft: mapa de {}x{}", mapa.ancho, mapa.largo);
			}
		} catch (IOException e) {
			LOG.error("no se pudo leer el mapa del mundo", e);
		}
	}

	/** Resuelve un id de bloque del mapa; los ids inválidos o que faltan caen a piedra. */
	private static BlockState bloque(String id) {
		ResourceLocation rl = ResourceLocation.tryParse(id);
		if (rl != null && BuiltInRegistries.BLOCK.containsKey(rl)) {
			return BuiltInRegistries.BLOCK.get(rl).defaultBlockState();
		}
		return Blocks.STONE.defaultBlockState();
	}

	public static void alApagar() {
		mapa = null;
		islas = null;
		bloquesDeIslas = null;
	}

	/** Un mundo es nuevo si todavía no tiene archivos de región. */
	private static boolean esNuevo(MinecraftServer server) throws IOException {
		Path region = server.getWorldPath(LevelResource.ROOT).resolve("region");
		if (!Files.isDirectory(region)) {
			return true;
		}
		try (Stream<Path> archivos = Files.list(region)) {
			return archivos.findAny().isEmpty();
		}
	}

	/** Mueve el mapa pendiente al directorio del mundo, junto con su dibujo si lo hay. */
	private static void adoptarPendiente(MinecraftServer server, Path dir, String nombre)
			throws IOException {
		Path origen = pendiente(server.getServerDirectory());
		Path mapaPendiente = origen.resolve(nombre);
		if (!Files.isRegularFile(mapaPendiente)) {
			return;
		}
		Files.createDirectories(dir);
		Files.move(mapaPendiente, dir.resolve(nombre),
				StandardCopyOption.REPLACE_EXISTING);
		Path dibujo = origen.resolve(DIBUJO);
		if (Files.isRegularFile(dibujo)) {
			Files.move(dibujo, dir.resolve(DIBUJO),
					StandardCopyOption.REPLACE_EXISTING);
		}
	}

	/** La primera columna no vacía cerca del centro, en coordenadas del mundo. */
	private static BlockPos spawnEnIslas(Islas m) {
		int cx = m.ancho / 2;
		int cz = m.largo / 2;
		int maxR = Math.max(m.ancho, m.largo) / 2;
		for (int r = 0; r < maxR; r += 2) {
			for (int i = -r; i <= r; i += 2) {
				for (int[] p : new int[][]{ { cx + i, cz - r }, { cx + i, cz + r },
						{ cx - r, cz + i }, { cx + r, cz + i } }) {
					if (p[0] < 0 || p[1] < 0 || p[0] >= m.ancho || p[1] >= m.largo) {
						continue;
					}
					if (!m.vacia(p[0], p[1])) {
						return new BlockPos(p[0] + m.origenX(), m.arriba(p[0], p[1]) + 1,
								p[1] + m.origenZ());
					}
				}
			}
		}
		return null;
	}

	/**
	 * Un lugar firme (pradera, bosque, playa o desierto, entre el nivel 63 y el 110) cerca del
	 * centro, para plantar el spawn. Recorre anillos cuadrados hacia afuera.
	 */
	public static BlockPos spawn() {
		Islas is = islas;
		if (is != null) {
			return spawnEnIslas(is);
		}
		Mapa m = mapa;
		if (m == null) {
			return null;
		}
		int cx = m.ancho / 2;
		int cz = m.largo / 2;
		int maxR = Math.max(m.ancho, m.largo) / 2;
		for (int r = 0; r < maxR; r += 4) {
			for (int i = -r; i <= r; i += 4) {
				for (int[] p : new int[][]{ { cx + i, cz - r }, { cx + i, cz + r },
						{ cx - r, cz + i }, { cx + r, cz + i } }) {
					if (p[0] < 0 || p[1] < 0 || p[0] >= m.ancho || p[1] >= m.largo) {
						continue;
					}
					Suelo s = m.suelo(p[0], p[1]);
					float a = m.altura(p[0], p[1]);
					if ((s == Suelo.PRADERA || s == Suelo.BOSQUE || s == Suelo.PLAYA
							|| s == Suelo.DESIERTO) && a >= 63 && a < 110) {
						return new BlockPos(p[0] + m.origenX(), (int) a + 1, p[1] + m.origenZ());
					}
				}
			}
		}
		return null;
	}
}
