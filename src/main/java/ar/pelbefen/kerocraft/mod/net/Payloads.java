/*
 * Declares every KeroCraft network payload as a record paired with a namespaced type and a stream
 * codec. Each codec writes its fields in a fixed order and reads them back in that same order, so
 * any field added to one side must be added to the other at the same position. Server-to-client
 * records carry previews, notices, progress, plans and painting images. Client-to-server records
 * carry build, prompt, mural, plan, placement and painting requests. Shared helpers send null
 * strings as empty, encode string lists as a count followed by entries, and split byte arrays into
 * TROZO-sized chunks, which both partir factories number from zero and tag with a shared total.
 */
package ar.pelbefen.kerocraft.mod.net;

import ar.pelbefen.kerocraft.engine.build.Build;
import ar.pelbefen.kerocraft.mod.Encuadre;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Todos los paquetes de KeroCraft, cada uno con su tipo ({@code kerocraft:<nombre>}) y su
 * codec. Los registra {@code KeroCraft}.
 */
public final class Payloads {

    /** Tope de cada trozo de una imagen: lo más grande que el servidor acepta de una subida. */
    public static final int TROZO = 28672;

    private Payloads() {}

    // ----- servidor -> cliente ---------------------------------------------------------------

    /** Abre el constructor con los modelos y las imágenes que tiene el servidor. */
    public record OpenConstructor(List<String> models, List<String> imagenes) implements CustomPacketPayload {
        /**
         * The id becomes kerocraft:open_constructor, and type() returns this same instance so each
         * payload reports the type it was registered under.
         */
        public static final Type<OpenConstructor> TYPE = tipo("open_constructor");
        /**
         * Models are written first, then images, each as a count plus strings. The two lists look
         * alike on the wire, so the reader must call utfs in exactly this order.
         */
        public static final StreamCodec<FriendlyByteBuf, OpenConstructor> CODEC = StreamCodec.of(
                (b, m) -> { utfs(b, m.models()); utfs(b, m.imagenes()); },
                b -> new OpenConstructor(utfs(b), utfs(b)));
        @Override public Type<OpenConstructor> type() { return TYPE; }
    }

    /**
     * La vista previa de una construcción: medidas, paleta (0 = aire) y las celdas comprimidas,
     * en el orden de {@link Build} ({@code x + z*ancho + y*ancho*largo}).
     */
    public record Preview(int width, int height, int length, List<String> palette, byte[] cells, String summary)
            implements CustomPacketPayload {
        public static final Type<Preview> TYPE = tipo("preview");
        public static final StreamCodec<FriendlyByteBuf, Preview> CODEC = StreamCodec.of(
                (b, m) -> {
                    // The dimensions go first because decodeCells derives the cell count from
                    // them, and the palette size decides whether each cell is read as one byte or
                    // two.
                    b.writeVarInt(m.width()); b.writeVarInt(m.height()); b.writeVarInt(m.length());
                    // writeByteArray prefixes the compressed cells with their length, so
                    // readByteArray gets back the exact array however well deflate compressed it.
                    utfs(b, m.palette()); b.writeByteArray(m.cells()); utf(b, m.summary());
                },
                b -> new Preview(b.readVarInt(), b.readVarInt(), b.readVarInt(), utfs(b), b.readByteArray(),
                        b.readUtf()));
        @Override public Type<Preview> type() { return TYPE; }

        /** Cada celda es un byte, o dos si la paleta pasa de 256; todo comprimido con deflate. */
        public static Preview of(Build build, String summary) {
            // volume() sets how many cells are packed. decodeCells later recomputes the count from
            // width, height and length, so the two must agree for decoding to succeed.
            int n = build.volume();
            // A palette of 256 entries still fits ids 0..255 in one byte, while 257 entries need
            // two. For example, a 300-entry palette turns a 1000-cell build into 2000 raw bytes.
            boolean dos = build.paletteSize() > 256;
            byte[] crudo = new byte[dos ? n * 2 : n];
            for (int i = 0; i < n; i++) {
                int id = build.at(i);
                if (dos) {
                    // The high byte is stored first: id 300 (0x012C) is stored as 0x01 then 0x2C,
                    // and only the low 16 bits of an id survive.
                    crudo[2 * i] = (byte) (id >> 8);
                    crudo[2 * i + 1] = (byte) id;
                } else {
                    // The cast keeps the low 8 bits, so id 200 becomes the signed byte -56. The
                    // decoder's & 0xFF turns it back into 200.
                    crudo[i] = (byte) id;
                }
            }
            // finish() marks the raw array as the whole input, so the loop below drains every
            // compressed byte and finished() eventually turns true.
            Deflater d = new Deflater();
            d.setInput(crudo);
            d.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A 64 KiB scratch buffer. Each deflate call fills at most this much and returns the
            // count produced, and that many bytes are appended until the stream is complete.
            byte[] tramo = new byte[1 << 16];
            while (!d.finished()) out.write(tramo, 0, d.deflate(tramo));
            // end() frees the native zlib memory the Deflater holds, instead of leaving it until
            // garbage collection.
            d.end();
            // The palette is copied into an immutable list so later changes to the build's palette
            // do not reach the payload.
            return new Preview(build.width, build.height, build.length, List.copyOf(build.palette()),
                    out.toByteArray(), summary);
        }

        /** Los ids de paleta de cada celda. */
        public int[] decodeCells() {
            // The expected size comes from the dimensions, not from the compressed data: a 4x3x5
            // preview expects 60 cells, or 120 raw bytes with a large palette.
            int n = width * height * length;
            // This must apply the same more-than-256 rule as of, or every id would be read with
            // the wrong width.
            boolean dos = palette.size() > 256;
            byte[] crudo = new byte[dos ? n * 2 : n];
            // The Inflater is released in the finally block on every path, including when one of
            // the exceptions below is thrown.
            Inflater inf = new Inflater();
            try {
                inf.setInput(cells);
                int at = 0;
                // inflate may return fewer bytes than asked, so the loop keeps asking with the
                // remaining space until exactly crudo.length bytes are out. Any compressed data
                // past that point is ignored.
                while (at < crudo.length) {
                    int k = inf.inflate(crudo, at, crudo.length - at);
                    // A zero return while the stream is finished or starved of input means the
                    // data ended before all cells were filled. Without this check the loop would
                    // never end. Any other zero return simply retries.
                    if (k == 0 && (inf.finished() || inf.needsInput() || inf.needsDictionary())) {
                        throw new IllegalArgumentException("faltan celdas");
                    }
                    at += k;
                }
            } catch (DataFormatException e) {
                // Corrupt deflate data is rethrown with its cause kept, so short data and
                // unreadable data both reach callers as IllegalArgumentException.
                throw new IllegalArgumentException("celdas ilegibles", e);
            } finally {
                inf.end();
            }
            int[] ids = new int[n];
            for (int i = 0; i < n; i++) {
                // The & 0xFF masks undo sign extension. In two-byte mode the bytes 0x01, 0x2C
                // rebuild 300; in one-byte mode the byte -56 yields 200.
                ids[i] = dos ? (crudo[2 * i] & 0xFF) << 8 | (crudo[2 * i + 1] & 0xFF) : crudo[i] & 0xFF;
            }
            return ids;
        }
    }

    /** Un aviso; {@code limpiarVista} además borra la vista previa. */
    public record Notice(String text, boolean error, boolean limpiarVista) implements CustomPacketPayload {
        public static final Type<Notice> TYPE = tipo("notice");
        /**
         * After the text come error and then limpiarVista, and the reader must take the two
         * booleans in that same order.
         */
        public static final StreamCodec<FriendlyByteBuf, Notice> CODEC = StreamCodec.of(
                (b, m) -> { utf(b, m.text()); b.writeBoolean(m.error()); b.writeBoolean(m.limpiarVista()); },
                b -> new Notice(b.readUtf(), b.readBoolean(), b.readBoolean()));
        /**
         * A shorthand for the common notice that leaves the preview in place.
         */
        public Notice(String text, boolean error) { this(text, error, false); }
        @Override public Type<Notice> type() { return TYPE; }
    }

    /** En qué va el trabajo del servidor. */
    public record Progreso(String texto) implements CustomPacketPayload {
        public static final Type<Progreso> TYPE = tipo("progreso");
        /**
         * The single string passes through utf, so a null progress text arrives as empty.
         */
        public static final StreamCodec<FriendlyByteBuf, Progreso> CODEC = StreamCodec.of(
                (b, m) -> utf(b, m.texto()), b -> new Progreso(b.readUtf()));
        @Override public Type<Progreso> type() { return TYPE; }
    }

    /** Un plan listo: su título y, por pieza, nombre, nota y motor. */
    public record PlanListo(String titulo, List<String> nombres, List<String> notas, List<Integer> motores)
            implements CustomPacketPayload {
        public static final Type<PlanListo> TYPE = tipo("plan_listo");
        public static final StreamCodec<FriendlyByteBuf, PlanListo> CODEC = StreamCodec.of(
                (b, m) -> {
                    utf(b, m.titulo()); utfs(b, m.nombres()); utfs(b, m.notas());
                    // There is no helper for integer lists, so the count and each motor are
                    // written inline as varints. Each of the three lists carries its own count.
                    b.writeVarInt(m.motores().size());
                    for (int motor : m.motores()) b.writeVarInt(motor);
                },
                b -> {
                    String titulo = b.readUtf();
                    List<String> nombres = utfs(b);
                    List<String> notas = utfs(b);
                    List<Integer> motores = new ArrayList<>();
                    // The reader takes exactly the count written first; a count of zero gives an
                    // empty list.
                    for (int i = b.readVarInt(); i > 0; i--) motores.add(b.readVarInt());
                    return new PlanListo(titulo, nombres, notas, motores);
                });
        @Override public Type<PlanListo> type() { return TYPE; }
    }

    /** Una pieza del plan ya colocada. */
    public record PiezaHecha(int indice) implements CustomPacketPayload {
        public static final Type<PiezaHecha> TYPE = tipo("pieza_hecha");
        public static final StreamCodec<FriendlyByteBuf, PiezaHecha> CODEC = StreamCodec.of(
                (b, m) -> b.writeVarInt(m.indice()), b -> new PiezaHecha(b.readVarInt()));
        @Override public Type<PiezaHecha> type() { return TYPE; }
    }

    /** El lado que Kero elegiría y lo que cuesta; {@code creditos} -1 es ilimitado. */
    public record Sugerencia(int lado, String porQue, int creditos, boolean nombrePropio, int precioObjeto,
                             int precioMural) implements CustomPacketPayload {
        public static final Type<Sugerencia> TYPE = tipo("sugerencia");
        public static final StreamCodec<FriendlyByteBuf, Sugerencia> CODEC = StreamCodec.of(
                (b, m) -> {
                    // creditos is written as a plain VarInt, not zigzag-encoded, so the -1 meaning
                    // unlimited takes five bytes on the wire while small positive counts take one.
                    b.writeVarInt(m.lado()); utf(b, m.porQue()); b.writeVarInt(m.creditos());
                    b.writeBoolean(m.nombrePropio()); b.writeVarInt(m.precioObjeto()); b.writeVarInt(m.precioMural());
                },
                b -> new Sugerencia(b.readVarInt(), b.readUtf(), b.readVarInt(), b.readBoolean(), b.readVarInt(),
                        b.readVarInt()));
        @Override public Type<Sugerencia> type() { return TYPE; }
    }

    /** La distinción de un jugador; vacía la quita. */
    public record Distincion(UUID jugador, String distincion) implements CustomPacketPayload {
        public static final Type<Distincion> TYPE = tipo("distincion");
        public static final StreamCodec<FriendlyByteBuf, Distincion> CODEC = StreamCodec.of(
                (b, m) -> { b.writeUUID(m.jugador()); utf(b, m.distincion()); },
                b -> new Distincion(b.readUUID(), b.readUtf()));
        /**
         * de turns a null into the empty string, so the empty value that removes a distinction
         * also covers a missing one. The canonical constructor does not normalize.
         */
        public static Distincion de(UUID jugador, String distincion) {
            return new Distincion(jugador, distincion == null ? "" : distincion);
        }
        @Override public Type<Distincion> type() { return TYPE; }
    }

    /** Abre el constructor para pintar la pintura {@code entidad}, de ancho x alto bloques. */
    public record AbrirCuadro(int entidad, int ancho, int alto, boolean puedePintar) implements CustomPacketPayload {
        public static final Type<AbrirCuadro> TYPE = tipo("abrir_cuadro");
        public static final StreamCodec<FriendlyByteBuf, AbrirCuadro> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeVarInt(m.entidad()); b.writeVarInt(m.ancho()); b.writeVarInt(m.alto());
                    // puedePintar is written last and must be read last, after the three varints.
                    b.writeBoolean(m.puedePintar());
                },
                b -> new AbrirCuadro(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readBoolean()));
        @Override public Type<AbrirCuadro> type() { return TYPE; }
    }

    /** Un trozo de la imagen de un cuadro; {@code total} 0 dice que el servidor no la tiene. */
    public record ImagenCuadro(String imagen, int indice, int total, byte[] trozo) implements CustomPacketPayload {
        public static final Type<ImagenCuadro> TYPE = tipo("imagen_cuadro");
        /**
         * total 0 with an empty trozo marks a missing image. A real image always has total of at
         * least 1, because trozos returns at least one chunk.
         */
        public static final StreamCodec<FriendlyByteBuf, ImagenCuadro> CODEC = StreamCodec.of(
                (b, m) -> {
                    utf(b, m.imagen()); b.writeVarInt(m.indice()); b.writeVarInt(m.total());
                    b.writeByteArray(m.trozo());
                },
                b -> new ImagenCuadro(b.readUtf(), b.readVarInt(), b.readVarInt(), b.readByteArray()));
        @Override public Type<ImagenCuadro> type() { return TYPE; }

        /** La imagen en trozos; sin imagen, un solo aviso con total 0. */
        public static List<ImagenCuadro> partir(String id, byte[] png) {
            // A null png yields the single marker chunk. A non-null empty array instead produces
            // one empty chunk with total 1, so the two cases stay distinguishable.
            if (png == null) return List.of(new ImagenCuadro(id, 0, 0, new byte[0]));
            List<byte[]> trozos = trozos(png);
            List<ImagenCuadro> partes = new ArrayList<>();
            // Every chunk carries the same id and total, and its own index starting at 0, which
            // lets the chunks be ordered and counted on arrival.
            for (int i = 0; i < trozos.size(); i++) partes.add(new ImagenCuadro(id, i, trozos.size(), trozos.get(i)));
            return partes;
        }
    }

    /** La pintura {@code entidad} tiene ese encuadre. */
    public record CuadroPintado(int entidad, Encuadre encuadre) implements CustomPacketPayload {
        public static final Type<CuadroPintado> TYPE = tipo("cuadro_pintado");
        public static final StreamCodec<FriendlyByteBuf, CuadroPintado> CODEC = StreamCodec.of(
                (b, m) -> {
                    Encuadre e = m.encuadre();
                    // The Encuadre is flattened field by field, and a null image id is sent as
                    // empty. The reader rebuilds it through the canonical constructor, so decoded
                    // values are not clamped the way con clamps them.
                    b.writeVarInt(m.entidad()); utf(b, e.imagen());
                    b.writeFloat(e.x()); b.writeFloat(e.y()); b.writeFloat(e.zoom()); b.writeVarInt(e.encaje());
                },
                b -> new CuadroPintado(b.readVarInt(),
                        new Encuadre(b.readUtf(), b.readFloat(), b.readFloat(), b.readFloat(), b.readVarInt())));
        public static CuadroPintado de(int entidad, Encuadre e) {
            return new CuadroPintado(entidad, e);
        }
        /** El id de la imagen; vacío si no tiene. */
        public String imagen() {
            // This covers an Encuadre built with a null id. After decoding the id is never null,
            // because readUtf always returns a string.
            return encuadre.imagen() == null ? "" : encuadre.imagen();
        }
        @Override public Type<CuadroPintado> type() { return TYPE; }
    }

    /** Abre el encuadre de la pintura {@code entidad}, de ancho x alto bloques. */
    public record AbrirEncuadre(int entidad, String imagen, float x, float y, float zoom, int encaje, int ancho,
                                int alto) implements CustomPacketPayload {
        public static final Type<AbrirEncuadre> TYPE = tipo("abrir_encuadre");
        public static final StreamCodec<FriendlyByteBuf, AbrirEncuadre> CODEC = StreamCodec.of(
                (b, m) -> {
                    // The framing values follow the same order as in CuadroPintado, with the
                    // frame's width and height in blocks appended at the end.
                    b.writeVarInt(m.entidad()); utf(b, m.imagen());
                    b.writeFloat(m.x()); b.writeFloat(m.y()); b.writeFloat(m.zoom()); b.writeVarInt(m.encaje());
                    b.writeVarInt(m.ancho()); b.writeVarInt(m.alto());
                },
                b -> new AbrirEncuadre(b.readVarInt(), b.readUtf(), b.readFloat(), b.readFloat(), b.readFloat(),
                        b.readVarInt(), b.readVarInt(), b.readVarInt()));
        @Override public Type<AbrirEncuadre> type() { return TYPE; }
    }

    // ----- cliente -> servidor ---------------------------------------------------------------

    /** Construir un modelo de la carpeta de modelos. */
    public record RequestBuild(String model, int mode, int value, boolean solid, boolean stairs)
            implements CustomPacketPayload {
        public static final Type<RequestBuild> TYPE = tipo("request_build");
        public static final StreamCodec<FriendlyByteBuf, RequestBuild> CODEC = StreamCodec.of(
                (b, m) -> {
                    // mode and value are plain varints here; what they mean is decided by whoever
                    // handles the request.
                    utf(b, m.model()); b.writeVarInt(m.mode()); b.writeVarInt(m.value());
                    b.writeBoolean(m.solid()); b.writeBoolean(m.stairs());
                },
                b -> new RequestBuild(b.readUtf(), b.readVarInt(), b.readVarInt(), b.readBoolean(), b.readBoolean()));
        @Override public Type<RequestBuild> type() { return TYPE; }
    }

    /** Generar una construcción a partir de un texto, y de una imagen propia si hay. */
    public record RequestPrompt(String text, int mode, int value, int motor, byte[] imagen, String pase)
            implements CustomPacketPayload {
        public static final Type<RequestPrompt> TYPE = tipo("request_prompt");
        public static final StreamCodec<FriendlyByteBuf, RequestPrompt> CODEC = StreamCodec.of(
                (b, m) -> {
                    utf(b, m.text()); b.writeVarInt(m.mode()); b.writeVarInt(m.value()); b.writeVarInt(m.motor());
                    // writeByteArray throws on a null array, so a request without an image must
                    // carry an empty one. utf lets a missing pase travel as empty.
                    b.writeByteArray(m.imagen()); utf(b, m.pase());
                },
                b -> new RequestPrompt(b.readUtf(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readByteArray(),
                        b.readUtf()));
        @Override public Type<RequestPrompt> type() { return TYPE; }
    }

    /** Generar un mural, en el piso o en la pared. */
    public record RequestMural(String prompt, boolean piso, int ancho, byte[] imagen, String pase)
            implements CustomPacketPayload {
        public static final Type<RequestMural> TYPE = tipo("request_mural");
        public static final StreamCodec<FriendlyByteBuf, RequestMural> CODEC = StreamCodec.of(
                (b, m) -> {
                    utf(b, m.prompt()); b.writeBoolean(m.piso()); b.writeVarInt(m.ancho());
                    // imagen follows the same rule as in RequestPrompt: it must be non-null,
                    // possibly empty.
                    b.writeByteArray(m.imagen()); utf(b, m.pase());
                },
                b -> new RequestMural(b.readUtf(), b.readBoolean(), b.readVarInt(), b.readByteArray(), b.readUtf()));
        @Override public Type<RequestMural> type() { return TYPE; }
    }

    /**
     * Carries only free text and a pase, both written through utf, so null values arrive as empty
     * strings.
     */
    public record RequestPlan(String text, String pase) implements CustomPacketPayload {
        public static final Type<RequestPlan> TYPE = tipo("request_plan");
        public static final StreamCodec<FriendlyByteBuf, RequestPlan> CODEC = StreamCodec.of(
                (b, m) -> { utf(b, m.text()); utf(b, m.pase()); },
                b -> new RequestPlan(b.readUtf(), b.readUtf()));
        @Override public Type<RequestPlan> type() { return TYPE; }
    }

    /** Qué tamaño elegiría Kero para este texto y cuánto cuesta. */
    public record PedirSugerencia(String texto, String pase) implements CustomPacketPayload {
        public static final Type<PedirSugerencia> TYPE = tipo("pedir_sugerencia");
        public static final StreamCodec<FriendlyByteBuf, PedirSugerencia> CODEC = StreamCodec.of(
                (b, m) -> { utf(b, m.texto()); utf(b, m.pase()); },
                b -> new PedirSugerencia(b.readUtf(), b.readUtf()));
        @Override public Type<PedirSugerencia> type() { return TYPE; }
    }

    /**
     * indice addresses a piece by its position, the same kind of index that PiezaHecha carries.
     */
    public record RequestPieza(int indice, int mode, int value, int motor, String pase) implements CustomPacketPayload {
        public static final Type<RequestPieza> TYPE = tipo("request_pieza");
        public static final StreamCodec<FriendlyByteBuf, RequestPieza> CODEC = StreamCodec.of(
                (b, m) -> {
                    b.writeVarInt(m.indice()); b.writeVarInt(m.mode()); b.writeVarInt(m.value());
                    b.writeVarInt(m.motor()); utf(b, m.pase());
                },
                b -> new RequestPieza(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readUtf()));
        @Override public Type<RequestPieza> type() { return TYPE; }
    }

    /** Colocar la vista previa en ese ancla, con ese giro, espejo y vuelco. */
    public record Place(int x, int y, int z, int turns, boolean mirror, int vuelco) implements CustomPacketPayload {
        public static final Type<Place> TYPE = tipo("place");
        public static final StreamCodec<FriendlyByteBuf, Place> CODEC = StreamCodec.of(
                (b, m) -> {
                    // The anchor uses fixed four-byte ints, so a negative world coordinate costs
                    // the same four bytes as a positive one. turns and vuelco stay varints.
                    b.writeInt(m.x()); b.writeInt(m.y()); b.writeInt(m.z());
                    b.writeVarInt(m.turns()); b.writeBoolean(m.mirror()); b.writeVarInt(m.vuelco());
                },
                b -> new Place(b.readInt(), b.readInt(), b.readInt(), b.readVarInt(), b.readBoolean(), b.readVarInt()));
        @Override public Type<Place> type() { return TYPE; }
    }

    /** Recorrer lo generado. */
    public record Recuperar() implements CustomPacketPayload {
        public static final Type<Recuperar> TYPE = tipo("recuperar");
        /**
         * StreamCodec.unit writes nothing and always decodes to this one shared instance, which is
         * enough for a payload with no fields.
         */
        public static final StreamCodec<FriendlyByteBuf, Recuperar> CODEC = StreamCodec.unit(new Recuperar());
        @Override public Type<Recuperar> type() { return TYPE; }
    }

    public record Discard(boolean undoLast) implements CustomPacketPayload {
        public static final Type<Discard> TYPE = tipo("discard");
        /**
         * undoLast is the only field and travels as a single boolean byte.
         */
        public static final StreamCodec<FriendlyByteBuf, Discard> CODEC = StreamCodec.of(
                (b, m) -> b.writeBoolean(m.undoLast()), b -> new Discard(b.readBoolean()));
        @Override public Type<Discard> type() { return TYPE; }
    }

    /** Parar la invocación en curso. */
    public record Cancelar() implements CustomPacketPayload {
        public static final Type<Cancelar> TYPE = tipo("cancelar");
        public static final StreamCodec<FriendlyByteBuf, Cancelar> CODEC = StreamCodec.unit(new Cancelar());
        @Override public Type<Cancelar> type() { return TYPE; }
    }

    /** Pintar la pintura {@code entidad} con ese texto y estilo. */
    public record RequestCuadro(int entidad, String prompt, String estilo, String pase) implements CustomPacketPayload {
        public static final Type<RequestCuadro> TYPE = tipo("request_cuadro");
        /**
         * The varint entidad comes first, then three strings in the order prompt, estilo, pase.
         */
        public static final StreamCodec<FriendlyByteBuf, RequestCuadro> CODEC = StreamCodec.of(
                (b, m) -> { b.writeVarInt(m.entidad()); utf(b, m.prompt()); utf(b, m.estilo()); utf(b, m.pase()); },
                b -> new RequestCuadro(b.readVarInt(), b.readUtf(), b.readUtf(), b.readUtf()));
        @Override public Type<RequestCuadro> type() { return TYPE; }
    }

    /** La imagen que le falta al cliente. */
    public record PedirImagen(String imagen) implements CustomPacketPayload {
        public static final Type<PedirImagen> TYPE = tipo("pedir_imagen");
        public static final StreamCodec<FriendlyByteBuf, PedirImagen> CODEC = StreamCodec.of(
                (b, m) -> utf(b, m.imagen()), b -> new PedirImagen(b.readUtf()));
        @Override public Type<PedirImagen> type() { return TYPE; }
    }

    /** El encuadre nuevo de una pintura. */
    public record AjustarCuadro(int entidad, float x, float y, float zoom, int encaje) implements CustomPacketPayload {
        public static final Type<AjustarCuadro> TYPE = tipo("ajustar_cuadro");
        public static final StreamCodec<FriendlyByteBuf, AjustarCuadro> CODEC = StreamCodec.of(
                (b, m) -> {
                    // Raw floats cross the wire, NaN included. Encuadre.con is what clamps them
                    // and keeps the old value wherever NaN arrives.
                    b.writeVarInt(m.entidad()); b.writeFloat(m.x()); b.writeFloat(m.y()); b.writeFloat(m.zoom());
                    b.writeVarInt(m.encaje());
                },
                b -> new AjustarCuadro(b.readVarInt(), b.readFloat(), b.readFloat(), b.readFloat(), b.readVarInt()));
        @Override public Type<AjustarCuadro> type() { return TYPE; }
    }

    /** Un trozo de una imagen propia para la pintura {@code entidad}; {@code subida} junta los de una vez. */
    public record SubirImagen(int entidad, int subida, int indice, int total, byte[] trozo)
            implements CustomPacketPayload {
        public static final Type<SubirImagen> TYPE = tipo("subir_imagen");
        public static final StreamCodec<FriendlyByteBuf, SubirImagen> CODEC = StreamCodec.of(
                (b, m) -> {
                    // subida groups the chunks of one upload, and total tells when indices 0
                    // through total-1 have all arrived.
                    b.writeVarInt(m.entidad()); b.writeVarInt(m.subida()); b.writeVarInt(m.indice());
                    b.writeVarInt(m.total()); b.writeByteArray(m.trozo());
                },
                b -> new SubirImagen(b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readVarInt(), b.readByteArray()));
        @Override public Type<SubirImagen> type() { return TYPE; }

        /** Los datos en trozos de a lo sumo {@link #TROZO} bytes. */
        public static List<SubirImagen> partir(int entidad, int subida, byte[] datos) {
            // datos must not be null. Empty data still yields one empty chunk with total 1.
            List<byte[]> trozos = trozos(datos);
            List<SubirImagen> partes = new ArrayList<>();
            for (int i = 0; i < trozos.size(); i++) {
                partes.add(new SubirImagen(entidad, subida, i, trozos.size(), trozos.get(i)));
            }
            return partes;
        }
    }

    // ----- ayudas ----------------------------------------------------------------------------

    private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> tipo(String nombre) {
        // Every payload id shares the kerocraft namespace. fromNamespaceAndPath rejects names that
        // are not valid resource paths, which would fail when the payload classes load.
        return new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("kerocraft", nombre));
    }

    /** Un texto; null viaja como vacío. */
    private static void utf(FriendlyByteBuf b, String s) {
        // writeUtf's default limit of 32767 characters applies to every string sent this way, and
        // readUtf enforces the same limit on the other side.
        b.writeUtf(s == null ? "" : s);
    }

    private static void utfs(FriendlyByteBuf b, List<String> lista) {
        // The count goes first, then each entry through utf, so null entries become empty; the
        // list itself must not be null.
        b.writeVarInt(lista.size());
        for (String s : lista) utf(b, s);
    }

    private static List<String> utfs(FriendlyByteBuf b) {
        List<String> lista = new ArrayList<>();
        // The loop counts down from the varint count; a count of zero or less reads nothing and
        // returns an empty mutable list.
        for (int i = b.readVarInt(); i > 0; i--) lista.add(b.readUtf());
        return lista;
    }

    /** Los datos cortados en trozos de {@link #TROZO}; al menos uno. */
    private static List<byte[]> trozos(byte[] datos) {
        List<byte[]> trozos = new ArrayList<>();
        int at = 0;
        // do-while guarantees at least one chunk: 0 bytes give one empty chunk, and 60000 bytes
        // give chunks of 28672, 28672 and 2656 bytes.
        do {
            trozos.add(Arrays.copyOfRange(datos, at, Math.min(datos.length, at + TROZO)));
            at += TROZO;
        } while (at < datos.length);
        return trozos;
    }
}
