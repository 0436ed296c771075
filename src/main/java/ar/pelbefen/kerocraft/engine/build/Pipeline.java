package ar.pelbefen.kerocraft.engine.build;

import ar.pelbefen.kerocraft.engine.analyze.Habitability;
import ar.pelbefen.kerocraft.engine.color.Referencia;
import ar.pelbefen.kerocraft.engine.mesh.Mesh;
import ar.pelbefen.kerocraft.engine.mesh.Textures;
import ar.pelbefen.kerocraft.engine.palette.Palette;
import ar.pelbefen.kerocraft.engine.shape.ShapeFitter;
import ar.pelbefen.kerocraft.engine.voxel.Cuantizador;
import ar.pelbefen.kerocraft.engine.voxel.Interior;
import ar.pelbefen.kerocraft.engine.voxel.Niveles;
import ar.pelbefen.kerocraft.engine.voxel.VoxelGrid;
import ar.pelbefen.kerocraft.engine.voxel.Voxelizer;

/**
 * De la malla a los bloques, en orden: texturas, voxelizado fino y reducción,
 * interior, niveles de luz, grupos de color y formas.
 */
public final class Pipeline {

    /** Por debajo de esto el voxelizador no trabaja. */
    private static final int MINIMO = 4;

    private Pipeline() {}

    /** Cómo se elige el tamaño: en todos, el resultado es la resolución del lado más largo. */
    public sealed interface Sizing {

        enum Axis { Y, LARGO }

        /** El lado más largo mide {@code side}. */
        record Fixed(int side) implements Sizing {}

        /** Lo más grande que no pase de {@code blocks} bloques. */
        record Budget(int blocks) implements Sizing {}

        /**
         * El eje nombrado mide exactamente {@code blocks} (un bloque, un metro) y los
         * otros van en proporción. LARGO es el lado horizontal más largo.
         */
        record Scaled(int blocks, Axis axis) implements Sizing {
            /** Tan alto como {@code n} jugadores de 1,8 parados uno sobre otro. */
            public static Scaled players(int n) {
                return new Scaled(Math.max(2, (n * 18 + 9) / 10), Axis.Y);
            }
        }

        /**
         * Lo decide la forma: el lado más corto recibe {@code minSide} bloques y el
         * más largo la proporción que le toque, sin pasar de {@code maxSide}.
         */
        record Free(int minSide, int maxSide) implements Sizing {
            public static Free defaults() {
                return new Free(24, 128);
            }
        }
    }

    /**
     * @param interior    modo de {@link Interior#apply}
     * @param shell       grosor de pared en HOLLOW
     * @param threshold   cobertura con la que una celda gruesa se conserva al reducir
     * @param supersample tope del supermuestreo; se usa el que conviene a la
     *                    resolución ({@link Voxelizer#autoSupersample}) sin pasar de este
     * @param flipV       espejar la V de las texturas
     * @param escultura   habilita el velo de {@link Niveles}
     */
    public record Options(Sizing sizing, Interior.Mode interior, int shell, float threshold,
                          ShapeFitter.Options shapes, int supersample, boolean flipV, boolean escultura) {}

    public record Result(Build build, VoxelGrid grid, ShapeFitter.Report shapes,
                         Interior.Result interior, long totalMillis) {}

    /** La grilla ya reducida y con su interior resuelto. */
    private record Paso(VoxelGrid grid, Interior.Result interior) {}

    /** ¿Quedó un hueco cerrado adentro? Solo si la forma cerró y HOLLOW la vació. */
    public static boolean tieneInterior(Result r) {
        return r.interior().watertight() && r.interior().carvedAway() > 0;
    }

    /** @param ref referencia de color; sin ella los niveles se estiran solos */
    public static Result run(Mesh mesh, Palette palette, Options o, Referencia ref) {
        long t0 = System.nanoTime();
        Textures tex = Textures.decode(mesh.textures(), o.flipV());
        Paso p = medir(mesh, tex, o);
        VoxelGrid g = p.grid();

        Niveles.estirar(g, ref, o.escultura(), palette);
        // Con referencia, los materiales que pide su gama son el piso de grupos.
        if (ref != null) Cuantizador.agrupar(g, ref.materiales(), palette, true);
        else Cuantizador.agrupar(g, Cuantizador.gruposPara(g.countFilled()), palette);

        // Cavidad: el vacío encerrado, que las formas no deben abrir.
        boolean[] cavidad = Habitability.afuera(g);
        for (int i = 0; i < cavidad.length; i++) cavidad[i] = g.kind(i) == VoxelGrid.EMPTY && !cavidad[i];
        Build b = ShapeFitter.assign(g, palette, o.shapes(), cavidad);

        return new Result(b, g, ShapeFitter.lastReport(), p.interior(), (System.nanoTime() - t0) / 1_000_000L);
    }

    /** Elige la resolución del lado más largo según el tamaño pedido y voxeliza con ella. */
    private static Paso medir(Mesh mesh, Textures tex, Options o) {
        int tope = Voxelizer.maxFine();
        float[] b = mesh.bounds();
        float ex = b[3] - b[0], ey = b[4] - b[1], ez = b[5] - b[2];
        float mayor = Math.max(ex, Math.max(ey, ez));
        Sizing s = o.sizing();

        if (s instanceof Sizing.Fixed f) return voxelizar(mesh, tex, acotar(f.side(), tope), o);

        if (s instanceof Sizing.Free f) {
            float menor = Math.min(ex, Math.min(ey, ez));
            return voxelizar(mesh, tex, acotar(Math.min(f.maxSide(), Math.round(f.minSide() * mayor / menor)), tope), o);
        }

        if (s instanceof Sizing.Scaled e) {
            float eje = e.axis() == Sizing.Axis.Y ? ey : Math.max(ex, ez);
            int r = acotar(Math.round(e.blocks() * mayor / eje), tope);
            Paso p = voxelizar(mesh, tex, r, o);
            // El redondeo de la grilla puede errar por uno: se corrige hasta el lado pedido.
            while (lado(p.grid(), e.axis()) < e.blocks() && r < tope) p = voxelizar(mesh, tex, ++r, o);
            while (lado(p.grid(), e.axis()) > e.blocks() && r > MINIMO) p = voxelizar(mesh, tex, --r, o);
            return p;
        }

        // Presupuesto: se duplica hasta pasarse y después se biseca. Si ni el mínimo
        // entra, queda el mínimo.
        int bloques = ((Sizing.Budget) s).blocks();
        Paso mejor = voxelizar(mesh, tex, MINIMO, o);
        int entra = MINIMO, noEntra = tope + 1;
        while (entra + 1 < noEntra) {
            int r = noEntra > tope ? Math.min(tope, entra * 2) : (entra + noEntra) / 2;
            Paso p = voxelizar(mesh, tex, r, o);
            if (p.grid().countFilled() <= bloques) {
                entra = r;
                mejor = p;
            } else {
                noEntra = r;
            }
        }
        return mejor;
    }

    /** Voxeliza fino, reduce a {@code r} de lado mayor y resuelve el interior. */
    private static Paso voxelizar(Mesh mesh, Textures tex, int r, Options o) {
        int ss = Math.max(1, Math.min(Math.min(o.supersample(), Voxelizer.autoSupersample(r)), Voxelizer.maxFine() / r));
        VoxelGrid g = Voxelizer.downsample(Voxelizer.voxelize(mesh, r * ss, tex), ss, o.threshold());
        return new Paso(g, Interior.apply(g, o.interior(), o.shell()));
    }

    private static int lado(VoxelGrid g, Sizing.Axis eje) {
        return eje == Sizing.Axis.Y ? g.sy : Math.max(g.sx, g.sz);
    }

    private static int acotar(int r, int tope) {
        return Math.max(MINIMO, Math.min(tope, r));
    }
}
