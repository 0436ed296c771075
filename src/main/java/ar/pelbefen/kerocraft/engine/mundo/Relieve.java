package ar.pelbefen.kerocraft.engine.mundo;

import ar.pelbefen.kerocraft.engine.color.ColorMath;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;

/**
 * Toma el mapa PLANO y construye el paisaje del juego:
 *  1. Clasifica cada pixel con el Suelo mas parecido y limpia los bordes.
 *  2. Con la distancia de cada pixel a la costa y a las montanas arma una
 *     altura base, cuanto ondula y el peso de las crestas.
 *  3. Muestrea todo eso con ruido sobre la grilla del Mapa.
 */
public final class Relieve {

	private Relieve() {
	}

	/** Altura de referencia de la costa. */
	private static final float COSTA = 62.5f;

	public static Mapa generar(BufferedImage dibujo, int lado, long semilla) {
		int w = dibujo.getWidth();
		int h = dibujo.getHeight();
		int largo = Math.max(1, Math.round(lado * (float) h / w));
		float s = lado / (float) w;

		// 1. Etiquetar cada pixel del mapa plano con el Suelo mas cercano.
		byte[] clase = clasificar(dibujo);
		clase = moda(clase, w, h, 2);
		clase = moda(clase, w, h, 1);
		rescatarRios(dibujo, clase);

		// 2. Penetracion: que tan adentro esta cada celda respecto a su borde.
		float k = Math.max(12f, lado * 0.045f);       // bloques que tarda una meseta en caer
		float suave = Math.min(14f, Math.max(3f, lado * 0.02f));

		boolean[] agua = new boolean[w * h];
		boolean[] tierra = new boolean[w * h];
		boolean[] noMontana = new boolean[w * h];
		boolean[] noNieve = new boolean[w * h];
		for (int i = 0; i < clase.length; i++) {
			Suelo c = Suelo.de(clase[i]);
			agua[i] = c.agua();
			tierra[i] = !agua[i];
			noMontana[i] = (c != Suelo.MONTANA && c != Suelo.NIEVE);
			noNieve[i] = (c != Suelo.NIEVE);
		}
		float[] aTierra = escalar(distancia(tierra, w, h), s);
		float[] aAgua = escalar(distancia(agua, w, h), s);
		float[] enMontana = escalar(distancia(noMontana, w, h), s);
		float[] enNieve = escalar(distancia(noNieve, w, h), s);

		// 3. El agua que en ningun lado se aleja mas de 8 bloques de la tierra
		// es angosta: pasa a ser RIO. El resto del agua es mar.
		int radio = Math.max(1, (int) Math.ceil(12 / s));
		float[] grosor = maximo(aTierra, w, h, radio);
		boolean[] mar = new boolean[w * h];

		for (int i = 0; i < clase.length; i++) {
			if (agua[i] && grosor[i] * 2f <= 16f) {
				clase[i] = (byte) Suelo.RIO.ordinal();
			}
			mar[i] = agua[i] && clase[i] != Suelo.RIO.ordinal();
		}
		float[] aMar = escalar(distancia(mar, w, h), s);

		// 4. Altura base, ondulacion y crestas de cada pixel segun su suelo.
		float[] base = new float[w * h];      // asiento del bioma
		float[] amp = new float[w * h];       // cuanto ondula
		float[] cresta = new float[w * h];    // peso de la montaña
		for (int i = 0; i < base.length; i++) {
			Suelo c = Suelo.de(clase[i]);
			if (c.agua()) {
				// AGUA: mas honda cuanto mas lejos de la tierra (el RIO muy poquito)
				float hondo = c == Suelo.AGUA_PROFUNDA ? 30f : (c == Suelo.RIO ? 4f : 9f);
				float hondura = 1f + (hondo - 1f) * (1f - caida(aTierra[i] / k));
				base[i] = 62f - hondura;
				amp[i] = 1f;
			} else {
				// TIERRA: el interior se levanta por encima del mar.
				float h0 = 65f + 12f * (1f - caida(aAgua[i] / (k * 2.5f)));
				switch (c) {
					case BOSQUE -> { h0 += 3f; amp[i] = 5f; }
					case DESIERTO -> { h0 += 2f; amp[i] = 4f; }
					case MONTANA, NIEVE -> {
						h0 += 12f + 105f * (1f - caida(enMontana[i] / k));
						if (c == Suelo.NIEVE) h0 += 18f + 40f * (1f - caida(enNieve[i] / (k * 0.6f)));
						amp[i] = 9f;
						cresta[i] = 1f - caida(enMontana[i] / (k * 0.4f));
					}
					default -> amp[i] = 3f;  // praderas
				}
				base[i] = h0;
			}
		}
		base = difuminar(base, w, h, suave / s);
		amp = difuminar(amp, w, h, (suave * 0.7f) / s);
		cresta = difuminar(cresta, w, h, (suave * 0.7f) / s);

		// 5. Armamos el mapa: el color manda y la altura se produce desde el suelo.
		Ruido ruido = new Ruido(semilla);
		Ruido deriva = new Ruido(semilla * 31L + 7);
		Mapa mapa = Mapa.vacio(lado, largo);

		final byte[] clases = clase;
		final float[] fBase = base, fAmp = amp, fCresta = cresta;

		int paso = mapa.paso;
		IntStream.range(0, mapa.celdasZ).parallel().forEach(cz -> {
			int z = Math.min(largo - 1, cz * paso + paso / 2);
			for (int cx = 0; cx < mapa.celdasX; cx++) {
				int x = Math.min(lado - 1, cx * paso + paso / 2);

				double u = (x + 0.5) / s - 0.5, v = (z + 0.5) / s - 0.5;
				float alto = (float) (
						bilineal(fBase, w, h, u, v)
						+ bilineal(fAmp, w, h, u, v) * ruido.fbm(x / 64.0, z / 64.0, 5)
						+ bilineal(fCresta, w, h, u, v) * (ruido.crestas(x / 190.0, z / 190.0, 5) * 60.0 - 22.0));
				// Deriva: el pixel del que se lee el suelo se corre un poco con ruido
				// para que los bordes entre suelos no queden rectos.
				double du = deriva.fbm(x / 36.0, z / 36.0, 3) * 1.6;
				double dv = deriva.fbm(x / 36.0 + 91.0, z / 36.0 - 53.0, 3) * 1.6;
				int cu = Math.max(0, Math.min(w - 1, (int) Math.round(u + du)));
				int cv = Math.max(0, Math.min(h - 1, (int) Math.round(v + dv)));

				Suelo c = Suelo.de(clases[cv * w + cu]);
				if (c.agua()) {
					// El agua nunca sobresale; el RIO queda un poco mas abajo que el resto.
					alto = Math.min(alto, c == Suelo.RIO ? 60.5f : 61.5f);
				} else {
					alto = Math.max(alto, 63.3f);
					boolean costero = bilineal(aMar, w, h, u, v) <= 5.0 && alto < 67f;
					if (costero && c != Suelo.MONTANA && c != Suelo.NIEVE) {
						c = Suelo.PLAYA; // tierra baja pegada al mar
					}
				}
				mapa.poner(cx, cz, alto, c);
			}
		});
		return mapa;
	}

	/** Etiqueta cada pixel del mapa plano con el Suelo mas parecido. Pasamos los colores a Lab para que la comparación clasifique por "color que ve el ojo" y no por valor en RGB */
	private static byte[] clasificar(BufferedImage img) {
		Suelo[] dibujables = Arrays.stream(Suelo.values())
				.filter(Suelo::dibujable).toArray(Suelo[]::new);
		double[][] lab = new double[dibujables.length][];
		for (int i = 0; i < dibujables.length; i++) {
			lab[i] = ColorMath.rgbToLab(dibujables[i].rgb);
		}
		int w = img.getWidth(), h = img.getHeight();
		byte[] out = new byte[w * h];
		Map<Integer, Byte> cache = new ConcurrentHashMap<>();
		IntStream.range(0, h).parallel().forEach(y -> {
			for (int x = 0; x < w; x++) {
				int rgb = img.getRGB(x, y) & 0xFFFFFF;
				out[y * w + x] = cache.computeIfAbsent(rgb, k -> {
					double[] p = ColorMath.rgbToLab(k);
					int mejor = 0;
					double dmin = Double.MAX_VALUE;
					for (int i = 0; i < lab.length; i++) {
						double dl = p[0] - lab[i][0], da = p[1] - lab[i][1],
								db = p[2] - lab[i][2];
						double d = dl * dl * 0.5 + da * da + db * db;
						if (d < dmin) { dmin = d; mejor = i; }
					}
					return (byte) dibujables[mejor].ordinal();
				});
			}
		});
		return out;
	}

	/** Marca como agua los pixeles claramente azules que no se clasificaron como agua (rios finos) */
	private static void rescatarRios(BufferedImage img, byte[] clase) {
		int w = img.getWidth();
		byte agua = (byte) Suelo.AGUA.ordinal();
		for (int i = 0; i < clase.length; i++) {
			if (Suelo.de(clase[i]).agua()) {
				continue;
			}
			int rgb = img.getRGB(i % w, i / w);
			int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
			if (b > r + 40 && b > g + 10) {
				clase[i] = agua;
			}
		}
	}

	/** Filtro de moda de radio r: borra los pixeles sueltos del antialias y limpia los bordes. */
	private static byte[] moda(byte[] c, int w, int h, int r) {
		byte[] out = new byte[c.length];
		int n = Suelo.values().length;
		IntStream.range(0, h).parallel().forEach(y -> {
			int[] cuenta = new int[n];
			for (int x = 0; x < w; x++) {
				Arrays.fill(cuenta, 0);
				for (int dy = -r; dy <= r; dy++) {
					int yy = Math.max(0, Math.min(h - 1, y + dy));
					for (int dx = -r; dx <= r; dx++) {
						int xx = Math.max(0, Math.min(w - 1, x + dx));
						cuenta[c[yy * w + xx]]++;
					}
				}
				int mejor = c[y * w + x];
				for (int k = 0; k < n; k++) {
					if (cuenta[k] > cuenta[mejor]) {
						mejor = k;
					}
				}
				out[y * w + x] = (byte) mejor;
			}
		});
		return out;
	}

	/** Distancia euclidiana (en pixeles) a la celda "objetivo" mas cercana */
	static float[] distancia(boolean[] objetivo, int w, int h) {
		final float lejos = 1e12f;
		float[] d = new float[w * h];
		for (int i = 0; i < d.length; i++) {
			d[i] = objetivo[i] ? 0f : lejos;
		}
		IntStream.range(0, h).parallel().forEach(y -> {
			float[] f = new float[w];
			System.arraycopy(d, y * w, f, 0, w);
			float[] r = dt1(f);
			System.arraycopy(r, 0, d, y * w, w);
		});
		IntStream.range(0, w).parallel().forEach(x -> {
			float[] f = new float[h];
			for (int y = 0; y < h; y++) {
				f[y] = d[y * w + x];
			}
			float[] r = dt1(f);
			for (int y = 0; y < h; y++) {
				d[y * w + x] = r[y];
			}
		});
		for (int i = 0; i < d.length; i++) {
			d[i] = (float) Math.sqrt(d[i]);
		}
		return d;
	}

	/** Distance Transform 1D */
	private static float[] dt1(float[] f) {
		int n = f.length;
		float[] out = new float[n];
		int[] v = new int[n];
		float[] z = new float[n + 1];
		int k = 0;
		v[0] = 0;
		z[0] = Float.NEGATIVE_INFINITY;
		z[1] = Float.POSITIVE_INFINITY;
		for (int q = 1; q < n; q++) {
			float s;
			while (true) {
				int p = v[k];
				s = ((f[q] + q * (float) q) - (f[p] + p * (float) p)) / (2f * q - 2f * p);
				if (s <= z[k] && k > 0) {
					k--;
				} else {
					break;
				}
			}
			if (s <= z[k]) {
				k = 0;
				v[0] = q;
				z[0] = Float.NEGATIVE_INFINITY;
				z[1] = Float.POSITIVE_INFINITY;
			} else {
				k++;
				v[k] = q;
				z[k] = s;
				z[k + 1] = Float.POSITIVE_INFINITY;
			}
		}
		k = 0;
		for (int q = 0; q < n; q++) {
			while (z[k + 1] < q) {
				k++;
			}
			float dq = q - v[k];
			out[q] = dq * dq + f[v[k]];
		}
		return out;
	}

	private static float[] escalar(float[] a, float s) {
		for (int i = 0; i < a.length; i++) {
			a[i] = Math.min(1e6f, a[i] * s);
		}
		return a;
	}

	private static float[] maximo(float[] a, int w, int h, int r) {
		float[] t = new float[a.length];
		IntStream.range(0, h).parallel().forEach(y -> {
			for (int x = 0; x < w; x++) {
				float m = 0;
				for (int d = -r; d <= r; d++) {
					int xx = Math.max(0, Math.min(w - 1, x + d));
					m = Math.max(m, a[y * w + xx]);
				}
				t[y * w + x] = m;
			}
		});
		float[] out = new float[a.length];
		IntStream.range(0, w).parallel().forEach(x -> {
			for (int y = 0; y < h; y++) {
				float m = 0;
				for (int d = -r; d <= r; d++) {
					int yy = Math.max(0, Math.min(h - 1, y + d));
					m = Math.max(m, t[yy * w + x]);
				}
				out[y * w + x] = m;
			}
		});
		return out;
	}

	/** Difuminado gaussiano separable clampeado a los bordes */
	static float[] difuminar(float[] a, int w, int h, float sigma) {
		if (sigma < 0.5f) {
			return a;
		}
		int r = (int) Math.ceil(sigma * 3);
		float[] k = new float[2 * r + 1];
		float suma = 0;
		for (int i = -r; i <= r; i++) {
			k[i + r] = (float) Math.exp(-(i * i) / (2.0 * sigma * sigma));
			suma += k[i + r];
		}
		for (int i = 0; i < k.length; i++) {
			k[i] /= suma;
		}
		float[] t = new float[a.length];
		IntStream.range(0, h).parallel().forEach(y -> {
			for (int x = 0; x < w; x++) {
				float acc = 0;
				for (int i = -r; i <= r; i++) {
					int xx = Math.max(0, Math.min(w - 1, x + i));
					acc += a[y * w + xx] * k[i + r];
				}
				t[y * w + x] = acc;
			}
		});
		float[] out = new float[a.length];
		IntStream.range(0, w).parallel().forEach(x -> {
			for (int y = 0; y < h; y++) {
				float acc = 0;
				for (int i = -r; i <= r; i++) {
					int yy = Math.max(0, Math.min(h - 1, y + i));
					acc += t[yy * w + x] * k[i + r];
				}
				out[y * w + x] = acc;
			}
		});
		return out;
	}

	private static double bilineal(float[] a, int w, int h, double u, double v) {
		u = Math.max(0, Math.min(w - 1, u));
		v = Math.max(0, Math.min(h - 1, v));
		int x0 = (int) u, y0 = (int) v;
		int x1 = Math.min(w - 1, x0 + 1), y1 = Math.min(h - 1, y0 + 1);
		double fx = u - x0, fy = v - y0;
		double a0 = a[y0 * w + x0] + (a[y0 * w + x1] - a[y0 * w + x0]) * fx;
		double a1 = a[y1 * w + x0] + (a[y1 * w + x1] - a[y1 * w + x0]) * fx;
		return a0 + (a1 - a0) * fy;
	}

	private static float caida(float x) {
		return (float) Math.exp(-x);
	}
}
