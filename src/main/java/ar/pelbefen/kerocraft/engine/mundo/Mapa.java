/*
 * Stores a height and a soil byte for each cell of a grid that covers an ancho by largo block
 * world centered on 0, where each cell spans paso by paso blocks once a side passes LADO_FINO.
 * Heights are clamped and kept as shorts in eighths of a block. altura reads a cell directly when
 * paso is 1 and otherwise blends the four nearest cell centers, while suelo takes the cell holding
 * the block. guardar writes a gzip stream that leer checks and reads back field by field in the
 * same order.
 */
package ar.pelbefen.kerocraft.engine.mundo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Un mapa del mundo: una grilla de celdas con la altura y el suelo de cada una.
 * Cuando el mundo es muy grande, cada celda agrupa "paso x paso" bloques.
 */
public final class Mapa {

	private static final int MAGICO = 0x4B4D_554E; // "KMUN"
	/**
	 * leer accepts versions 1 through this value; from version 2 on, paso follows largo in the
	 * header.
	 */
	private static final int VERSION = 2;
	/** Las alturas se guardan como short, en octavos de bloque. */
	private static final float ESCALA = 8f;

	/** Cantidad maxima de celdas por lado: mas alla, cada celda agrupa varios bloques. */
	public static final int LADO_FINO = 4000;

	public final int ancho, largo;
	public final int paso;
	final int celdasX, celdasZ;
	/**
	 * Both arrays use the row-major index fila * celdasX + col and hold celdasX * celdasZ entries.
	 */
	private final short[] alturas;
	private final byte[] suelos;

	Mapa(int ancho, int largo, int paso, short[] alturas, byte[] suelos) {
		this.ancho = ancho;
		this.largo = largo;
		this.paso = paso;
		this.celdasX = celdas(ancho, paso);
		this.celdasZ = celdas(largo, paso);
		this.alturas = alturas;
		this.suelos = suelos;
	}

	static Mapa vacio(int ancho, int largo) {
		// Example: ancho 10000 and largo 6000 give ceil(10000 / 4000) = 3, so paso is 3 and the
		// grid is 3334 by 2000 cells.
		int paso = Math.max(1, (int) Math.ceil(Math.max(ancho, largo) / (double) LADO_FINO));
		int n = celdas(ancho, paso) * celdas(largo, paso);
		return new Mapa(ancho, largo, paso, new short[n], new byte[n]);
	}

	private static int celdas(int lado, int paso) {
		// Ceiling division, so a partial cell at the edge still counts: celdas(10, 3) is 4.
		return (lado + paso - 1) / paso;
	}

	/** Origen X del mundo en bloques: el mapa queda centrado en 0. */
	public int origenX() {
		// Example: ancho 5 gives -2, so columns 0 to 4 map to x from -2 to 2.
		return -ancho / 2;
	}

	public int origenZ() {
		return -largo / 2;
	}

	public float altura(int col, int fila) {
		if (paso == 1) {
			return alturas[fila * celdasX + col] / ESCALA;
		}
		// Interpolacion bilineal entre los centros de las celdas vecinas.
		float u = (col + 0.5f) / paso - 0.5f;
		float v = (fila + 0.5f) / paso - 0.5f;
		// Clamping makes blocks past the outer cell centers take the edge cell's height.
		u = Math.max(0f, Math.min(celdasX - 1, u));
		v = Math.max(0f, Math.min(celdasZ - 1, v));
		int x0 = (int) u;
		int z0 = (int) v;
		int x1 = Math.min(celdasX - 1, x0 + 1);
		int z1 = Math.min(celdasZ - 1, z0 + 1);
		float fx = u - x0;
		float fz = v - z0;
		float a = alturas[z0 * celdasX + x0];
		float b = alturas[z0 * celdasX + x1];
		float c = alturas[z1 * celdasX + x0];
		float d = alturas[z1 * celdasX + x1];
		float arriba = a + (b - a) * fx;
		float abajo = c + (d - c) * fx;
		return (arriba + (abajo - arriba) * fz) / ESCALA;
	}

	public Suelo suelo(int col, int fila) {
		return Suelo.de(suelos[(fila / paso) * celdasX + (col / paso)]);
	}

	void poner(int cx, int cz, float altura, Suelo suelo) {
		int i = cz * celdasX + cx;
		// Clamping to -60..310 keeps the value times 8 (at most 2480) inside a short.
		alturas[i] = (short) Math.round(Math.max(-60f, Math.min(310f, altura)) * ESCALA);
		suelos[i] = (byte) suelo.ordinal();
	}

	/** Peso que cae suavemente de 1 a 0 dentro de la franja del borde del mapa. */
	public double peso(int x, int z, int franja) {
		// Distance in blocks to the nearest map edge; a negative value means the block is outside
		// the map.
		int dx = Math.min(x - origenX(), origenX() + ancho - 1 - x);
		int dz = Math.min(z - origenZ(), origenZ() + largo - 1 - z);
		int d = Math.min(dx, dz);
		if (d < 0) {
			return 0.0;
		}
		if (d >= franja) {
			return 1.0;
		}
		double t = d / (double) franja;
		// Smoothstep: franja 10 and d 5 give t 0.5 and a weight of 0.5.
		return t * t * (3.0 - 2.0 * t);
	}

	public int col(int x) {
		return Math.max(0, Math.min(ancho - 1, x - origenX()));
	}

	public int fila(int z) {
		return Math.max(0, Math.min(largo - 1, z - origenZ()));
	}

	public void guardar(Path archivo) throws IOException {
		Files.createDirectories(archivo.toAbsolutePath().getParent());
		// Writing to a sibling .tmp file and moving it only after a successful close leaves any
		// existing map untouched if writing fails.
		Path temporal = archivo.resolveSibling(archivo.getFileName() + ".tmp");
		try (DataOutputStream out = new DataOutputStream(
				new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(temporal), 65536)))) {
			out.writeInt(MAGICO);
			out.writeInt(VERSION);
			out.writeInt(ancho);
			out.writeInt(largo);
			out.writeInt(paso);
			for (short a : alturas) {
				out.writeShort(a);
			}
			out.write(suelos);
		}
		Files.move(temporal, archivo, StandardCopyOption.REPLACE_EXISTING);
	}

	public static Mapa leer(Path archivo) throws IOException {
		try (InputStream crudo = Files.newInputStream(archivo);
				DataInputStream in = new DataInputStream(
				new BufferedInputStream(new GZIPInputStream(crudo, 65536)))) {
			if (in.readInt() != MAGICO) {
				throw new IOException("No es un mapa de KeroCraft");
			}
			int version = in.readInt();
			if (version < 1 || version > VERSION) {
				throw new IOException("Mapa de una version desconocida: " + version);
			}
			int ancho = in.readInt(), largo = in.readInt();
			// La version 1 no guardaba el paso: era siempre 1.
			int paso = version == 1 ? 1 : in.readInt();
			if (ancho <= 0 || largo <= 0 || paso <= 0) {
				throw new IOException("Mapa de tamano invalido: " + ancho + "x" + largo);
			}
			// The product is taken as a long so it cannot overflow, and the limit is checked
			// before allocating both arrays.
			long n = (long) celdas(ancho, paso) * celdas(largo, paso);
			if (n > 100_000_000L) {
				throw new IOException("Mapa demasiado grande: " + ancho + "x" + largo);
			}
			short[] alturas = new short[(int) n];
			for (int i = 0; i < alturas.length; i++) {
				alturas[i] = in.readShort();
			}
			byte[] suelos = new byte[(int) n];
			// readFully throws EOFException if the file holds fewer soil bytes than cells.
			in.readFully(suelos);
			return new Mapa(ancho, largo, paso, alturas, suelos);
		}
	}

}
