/*
 * Parses a static glTF 2.0 model, given as a binary GLB container or as JSON text with a
 * base64-embedded buffer, into one flattened Mesh. The static entry points split the input into a
 * JSON map and a byte array, then build() walks the node graph from the scene roots. It multiplies
 * each node's local matrix into its parent's and emits every mesh primitive it reaches. Each
 * primitive's vertices are baked into world space and appended to shared output lists, its indices
 * are rebased and turned into a triangle list, and its material's base color image is copied once
 * into a texture slot. Each factory creates a fresh reader and calls build() on it exactly once,
 * since the output lists only grow.
 */
package ar.pelbefen.kerocraft.engine.mesh;

import ar.pelbefen.kerocraft.engine.json.Json;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Parser de modelos <b>glTF 2.0</b> estaticos ({@code .glb} binario y {@code .gltf} con buffer
 * embebido en base64). Devuelve un {@link Mesh} con posiciones, UV por vertice, indices, slot de
 * textura por triangulo y texturas crudas.
 *
 * <p>No se evaluan animaciones, skins ni morph targets: los modelos se leen como malla rigida.
 *
 * <p>Transformaciones de nodo: se aplican las <b>matrices literales</b> y las TRS (translation,
 * rotation por cuaternion, scale), recorriendo el grafo desde la escena. Primitivos que no sean de
 * triangulos se omiten; triangle strip/fan se convierten a triangulos. Los colores por vertice
 * se ignoran. Solo se leen imagenes embebidas en el BIN o como {@code data:} URI; texturas
 * referenciadas por URI externa se ignoran.
 */
public final class GlbReader {

    /**
     * Compared against ints read in little-endian order, so each literal holds its tag's ASCII
     * bytes in reverse order.
     */
    private static final int MAGIC_GLTF = 0x46546C67; // "glTF"
    private static final int CHUNK_JSON = 0x4E4F534A; // "JSON"
    private static final int CHUNK_BIN = 0x004E4942;  // "BIN\0"

    /**
     * Primitive mode values that are handled; toTriangleList drops any other mode.
     */
    private static final int TRIANGLES = 4, TRIANGLE_STRIP = 5, TRIANGLE_FAN = 6;

    /**
     * Parsed root JSON object and the binary buffer. When the file has no BIN, bin is an empty
     * array, so bufferView rejects any view with a positive offset plus length.
     */
    private final Map<String, Object> gltf;
    private final byte[] bin;

    /**
     * Accumulators shared by every emitted primitive, kept in step: vertex n sits at outPos[3n]
     * and outUv[2n], triangle t at outIdx[3t] with its slot in outTriTex[t].
     */
    private final List<Float> outPos = new ArrayList<>();
    private final List<Float> outUv = new ArrayList<>();
    private final List<Integer> outIdx = new ArrayList<>();
    private final List<Integer> outTriTex = new ArrayList<>();
    private final List<byte[]> outTextures = new ArrayList<>();
    /**
     * Keyed by image index rather than texture index, so two textures or materials that point at
     * the same image share one slot and its bytes are stored once.
     */
    private final Map<Integer, Integer> imageSlot = new HashMap<>(); // image index -> indice de textura

    private GlbReader(Map<String, Object> gltf, byte[] bin) {
        this.gltf = gltf;
        this.bin = bin;
    }

    /** Lee un {@code .glb} o un {@code .gltf} con buffer embebido (base64). */
    public static Mesh read(Path file) throws IOException {
        // The extension, compared in lower case, picks the parser. Anything not ending in .gltf is
        // treated as GLB, and fromGlb rejects it if the signature is missing.
        byte[] raw = Files.readAllBytes(file);
        String name = file.getFileName().toString().toLowerCase();
        return name.endsWith(".gltf") ? fromGltfJson(new String(raw, StandardCharsets.UTF_8)) : fromGlb(raw);
    }

    /** Parsea un contenedor GLB completo. */
    public static Mesh fromGlb(byte[] raw) throws IOException {
        ByteBuffer bb = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        // The 12-byte header is signature, version and total length. Because of the short-circuit,
        // getInt only runs once at least 12 bytes are known to remain.
        if (bb.remaining() < 12 || bb.getInt() != MAGIC_GLTF) {
            throw new IOException("No es un archivo GLB: falta la firma glTF");
        }
        bb.getInt(); // version
        bb.getInt(); // longitud total (ignorada)
        Map<String, Object> json = null;
        byte[] bin = new byte[0];
        // Each chunk is an 8-byte header (length, type) followed by its data. Fewer than 8
        // leftover bytes end the loop, unknown chunk types are read and discarded, and a repeated
        // JSON or BIN chunk replaces the earlier one.
        while (bb.remaining() >= 8) {
            int len = bb.getInt();
            int type = bb.getInt();
            // Checking the length before allocating keeps bb.get from underflowing. A length read
            // with its high bit set shows up here as negative.
            if (len < 0 || len > bb.remaining()) {
                throw new IOException("Chunk GLB con longitud invalida: " + len);
            }
            byte[] data = new byte[len];
            bb.get(data);
            if (type == CHUNK_JSON) {
                json = Json.obj(Json.parse(new String(data, StandardCharsets.UTF_8)));
            } else if (type == CHUNK_BIN) {
                bin = data;
            }
        }
        if (json == null) {
            throw new IOException("El GLB no trae chunk JSON");
        }
        return new GlbReader(json, bin).build();
    }

    /** Parsea un {@code .gltf} JSON tomando el binario de su buffer embebido en base64. */
    public static Mesh fromGltfJson(String text) throws IOException {
        Map<String, Object> json = Json.obj(Json.parse(text));
        byte[] bin = new byte[0];
        List<Object> buffers = Json.list(json, "buffers");
        if (!buffers.isEmpty()) {
            String uri = Json.strOf(Json.obj(buffers.get(0)), "uri", null);
            if (uri != null && uri.startsWith("data:")) {
                // Everything after the first comma is decoded as base64. With no comma, indexOf
                // gives -1 and the whole URI is decoded; invalid base64 makes the decoder throw an
                // unchecked IllegalArgumentException, not IOException.
                bin = Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
            } else if (uri != null) {
                throw new IOException("El .gltf referencia un buffer externo (" + uri + "); usa el .glb");
            }
        }
        return new GlbReader(json, bin).build();
    }

    /** Recorre la escena emitiendo primitivas con su transformacion acumulada. */
    private Mesh build() throws IOException {
        List<Object> nodes = Json.list(gltf, "nodes");
        List<Object> scenes = Json.list(gltf, "scenes");
        List<Object> roots;
        if (!scenes.isEmpty()) {
            // The default scene is 0, and an index past the end is clamped to the last scene: for
            // example, scene 5 with 2 scenes uses scene 1.
            int sceneIdx = Json.intOf(gltf, "scene", 0);
            roots = Json.list(Json.obj(scenes.get(Math.min(sceneIdx, scenes.size() - 1))), "nodes");
        } else {
            // Without scenes, the roots are the nodes that no other node lists as a child. For
            // example, node 0 with children [1, 2] plus a lone node 3 gives roots 0 and 3.
            roots = new ArrayList<>();
            Set<Integer> hijos = new HashSet<>();
            for (Object node : nodes) {
                for (Object c : Json.list(Json.obj(node), "children")) hijos.add(((Number) c).intValue());
            }
            for (int n = 0; n < nodes.size(); n++) {
                // Boxed as Double; the loop below reads every root through Number, the same way it
                // reads the scene's node list.
                if (!hijos.contains(n)) roots.add((double) n);
            }
        }
        // Column-major identity, the starting parent matrix for every root.
        double[] identity = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
        for (Object r : roots) {
            walk(((Number) r).intValue(), identity, nodes);
        }
        // Sin escena (o sin nodos alcanzables): emitir todas las mallas con transformacion neutra.
        if (outIdx.isEmpty()) {
            List<Object> meshes = Json.list(gltf, "meshes");
            for (int m = 0; m < meshes.size(); m++) {
                emitMesh(m, identity);
            }
        }
        if (outIdx.isEmpty()) {
            throw new IOException("El modelo no contiene triangulos");
        }
        // Unboxes the accumulators into the primitive arrays the Mesh record holds.
        float[] pos = new float[outPos.size()];
        for (int i = 0; i < pos.length; i++) {
            pos[i] = outPos.get(i);
        }
        float[] uv = new float[outUv.size()];
        for (int i = 0; i < uv.length; i++) {
            uv[i] = outUv.get(i);
        }
        int[] idx = new int[outIdx.size()];
        for (int i = 0; i < idx.length; i++) {
            idx[i] = outIdx.get(i);
        }
        int[] tri = new int[outTriTex.size()];
        for (int i = 0; i < tri.length; i++) {
            tri[i] = outTriTex.get(i);
        }
        // Vertices without TEXCOORD_0 still got (0, 0) pairs, so uv is as long as two entries per
        // emitted vertex.
        return new Mesh(pos, uv.length == 0 ? null : uv, idx, tri, outTextures);
    }

    /**
     * Depth-first walk where parent is the parent's world matrix. A child index out of range is
     * skipped, and a node listed under two parents is visited, with its mesh emitted, once per
     * path.
     */
    private void walk(int nodeIdx, double[] parent, List<Object> nodes) throws IOException {
        if (nodeIdx < 0 || nodeIdx >= nodes.size()) {
            return;
        }
        Map<String, Object> node = Json.obj(nodes.get(nodeIdx));
        // world = parent * local, so a vertex gets the node's own transform first, then each
        // ancestor's in turn up to the root.
        double[] world = multiply(parent, localMatrix(node));
        if (node.containsKey("mesh")) {
            emitMesh(Json.intOf(node, "mesh", 0), world);
        }
        for (Object c : Json.list(node, "children")) {
            walk(((Number) c).intValue(), world, nodes);
        }
    }

    /** Matriz local del nodo (literal si {@code matrix}, si no TRS). Columna mayor de OpenGL. */
    private static double[] localMatrix(Map<String, Object> node) {
        List<Object> m = Json.list(node, "matrix");
        // A matrix only counts when it has exactly 16 numbers, taken as stored in column-major
        // order. Otherwise the TRS defaults below give identity for any part that is absent.
        if (m.size() == 16) {
            double[] out = new double[16];
            for (int i = 0; i < 16; i++) {
                out[i] = ((Number) m.get(i)).doubleValue();
            }
            return out;
        }
        double tx = 0, ty = 0, tz = 0, sx = 1, sy = 1, sz = 1, qx = 0, qy = 0, qz = 0, qw = 1;
        List<Object> t = Json.list(node, "translation");
        if (t.size() == 3) {
            tx = ((Number) t.get(0)).doubleValue();
            ty = ((Number) t.get(1)).doubleValue();
            tz = ((Number) t.get(2)).doubleValue();
        }
        List<Object> s = Json.list(node, "scale");
        if (s.size() == 3) {
            sx = ((Number) s.get(0)).doubleValue();
            sy = ((Number) s.get(1)).doubleValue();
            sz = ((Number) s.get(2)).doubleValue();
        }
        List<Object> r = Json.list(node, "rotation");
        if (r.size() == 4) {
            qx = ((Number) r.get(0)).doubleValue();
            qy = ((Number) r.get(1)).doubleValue();
            qz = ((Number) r.get(2)).doubleValue();
            qw = ((Number) r.get(3)).doubleValue();
        }
        // The quaternion, used as given without normalizing, becomes a rotation matrix whose
        // columns are scaled by sx, sy, sz, so the result is T*R*S. With no rotation (qw = 1)
        // every product is 0, which leaves sx, sy, sz on the diagonal and tx, ty, tz in the last
        // column.
        double x2 = qx + qx, y2 = qy + qy, z2 = qz + qz;
        double xx = qx * x2, xy = qx * y2, xz = qx * z2;
        double yy = qy * y2, yz = qy * z2, zz = qz * z2;
        double wx = qw * x2, wy = qw * y2, wz = qw * z2;
        return new double[]{
                (1 - (yy + zz)) * sx, (xy + wz) * sx, (xz - wy) * sx, 0,
                (xy - wz) * sy, (1 - (xx + zz)) * sy, (yz + wx) * sy, 0,
                (xz + wy) * sz, (yz - wx) * sz, (1 - (xx + yy)) * sz, 0,
                tx, ty, tz, 1};
    }

    /** {@code out = a * b} en columna mayor. */
    private static double[] multiply(double[] a, double[] b) {
        // Element (row r, column c) lives at c*4 + r, and each entry sums a[r][k] * b[k][c] over
        // k.
        double[] o = new double[16];
        for (int c = 0; c < 4; c++) {
            for (int r = 0; r < 4; r++) {
                double sum = 0;
                for (int k = 0; k < 4; k++) {
                    sum += a[k * 4 + r] * b[c * 4 + k];
                }
                o[c * 4 + r] = sum;
            }
        }
        return o;
    }

    /**
     * An out-of-range mesh index is ignored. Otherwise every primitive of the mesh is emitted
     * under the same world matrix.
     */
    private void emitMesh(int meshIdx, double[] world) throws IOException {
        List<Object> meshes = Json.list(gltf, "meshes");
        if (meshIdx < 0 || meshIdx >= meshes.size()) {
            return;
        }
        for (Object p : Json.list(Json.obj(meshes.get(meshIdx)), "primitives")) {
            emitPrimitive(Json.obj(p), world);
        }
    }

    private void emitPrimitive(Map<String, Object> prim, double[] world) throws IOException {
        int mode = Json.intOf(prim, "mode", TRIANGLES); // por defecto triangulos
        Map<String, Object> attrs = Json.child(prim, "attributes");
        // A primitive is skipped when it has no POSITION attribute or when its position accessor
        // cannot be read.
        if (attrs == null || !attrs.containsKey("POSITION")) {
            return;
        }
        float[] pos = readAccessorFloats(Json.intOf(attrs, "POSITION", -1), 3);
        if (pos == null) {
            return;
        }
        float[] uv = attrs.containsKey("TEXCOORD_0") ? readAccessorFloats(Json.intOf(attrs, "TEXCOORD_0", -1), 2) : null;
        int vertexCount = pos.length / 3;
        int[] idx;
        // A primitive with no indices gets the sequence 0..n-1, so strip and fan conversion treats
        // it the same way as an indexed one.
        if (prim.containsKey("indices")) {
            idx = readAccessorInts(Json.intOf(prim, "indices", -1));
        } else {
            idx = new int[vertexCount];
            for (int i = 0; i < vertexCount; i++) {
                idx[i] = i;
            }
        }
        // Fewer than 3 indices cannot form a triangle in any mode.
        if (idx == null || idx.length < 3) {
            return;
        }
        idx = toTriangleList(idx, mode);
        if (idx == null) {
            return;
        }
        // base counts the vertices already emitted, and adding it turns local indices into indices
        // of the combined arrays. If the first primitive had 4 vertices, the second one's index 0
        // becomes 4.
        int base = outPos.size() / 3;
        for (int v = 0; v < vertexCount; v++) {
            double x = pos[v * 3], y = pos[v * 3 + 1], z = pos[v * 3 + 2];
            // Only the affine part of world is applied (entries 0-2, 4-6, 8-10 and the translation
            // at 12-14), with w taken as 1.
            outPos.add((float) (world[0] * x + world[4] * y + world[8] * z + world[12]));
            outPos.add((float) (world[1] * x + world[5] * y + world[9] * z + world[13]));
            outPos.add((float) (world[2] * x + world[6] * y + world[10] * z + world[14]));
            outUv.add(uv != null ? uv[v * 2] : 0f);
            outUv.add(uv != null ? uv[v * 2 + 1] : 0f);
        }
        // One slot covers every triangle of the primitive, and -1 means it has no texture.
        int texSlot = resolveTexture(Json.intOf(prim, "material", -1));
        // The i + 2 bound drops one or two trailing indices when the list length is not a multiple
        // of 3.
        for (int i = 0; i + 2 < idx.length; i += 3) {
            outIdx.add(base + idx[i]);
            outIdx.add(base + idx[i + 1]);
            outIdx.add(base + idx[i + 2]);
            outTriTex.add(texSlot);
        }
    }

    /** Convierte strip/fan a lista de triangulos. Devuelve {@code null} para modos no triangulares. */
    private static int[] toTriangleList(int[] idx, int mode) {
        // A plain triangle list is returned as the same array, without copying.
        if (mode == TRIANGLES) {
            return idx;
        }
        List<Integer> out = new ArrayList<>();
        if (mode == TRIANGLE_STRIP) {
            // A strip yields one triangle per index from the third onward, and for odd i the first
            // two are swapped to keep the winding consistent. Strip 0,1,2,3 gives (0,1,2) and
            // (2,1,3).
            for (int i = 2; i < idx.length; i++) {
                if ((i & 1) == 0) {
                    out.add(idx[i - 2]); out.add(idx[i - 1]); out.add(idx[i]);
                } else {
                    out.add(idx[i - 1]); out.add(idx[i - 2]); out.add(idx[i]);
                }
            }
        } else if (mode == TRIANGLE_FAN) {
            // Every triangle of a fan shares the first index: fan 0,1,2,3 gives (0,1,2) and
            // (0,2,3).
            for (int i = 2; i < idx.length; i++) {
                out.add(idx[0]); out.add(idx[i - 1]); out.add(idx[i]);
            }
        } else {
            // For points and lines this returns null, and emitPrimitive then drops the primitive.
            return null;
        }
        int[] a = new int[out.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = out.get(i);
        }
        return a;
    }

    /** Resuelve la textura base color del material a un indice en {@link #outTextures}, o -1. */
    private int resolveTexture(int materialIdx) {
        // Follows the chain material, then pbrMetallicRoughness.baseColorTexture.index, then
        // textures[index].source, then images. A missing or out-of-range link on that chain gives
        // -1.
        List<Object> materials = Json.list(gltf, "materials");
        if (materialIdx < 0 || materialIdx >= materials.size()) {
            return -1;
        }
        Map<String, Object> pbr = Json.child(Json.obj(materials.get(materialIdx)), "pbrMetallicRoughness");
        Map<String, Object> baseColor = Json.child(pbr, "baseColorTexture");
        if (baseColor == null) {
            return -1;
        }
        int texIdx = Json.intOf(baseColor, "index", -1);
        List<Object> textures = Json.list(gltf, "textures");
        if (texIdx < 0 || texIdx >= textures.size()) {
            return -1;
        }
        int imgIdx = Json.intOf(Json.obj(textures.get(texIdx)), "source", -1);
        if (imgIdx < 0) {
            return -1;
        }
        // A cached image reuses its slot. A failed read is not cached, so it is tried again each
        // time a material refers to it.
        Integer known = imageSlot.get(imgIdx);
        if (known != null) {
            return known;
        }
        byte[] data = readImage(imgIdx);
        if (data == null) {
            return -1;
        }
        outTextures.add(data);
        // The slot is the position in outTextures, which becomes the index into Mesh.textures.
        int slot = outTextures.size() - 1;
        imageSlot.put(imgIdx, slot);
        return slot;
    }

    /** Lee los bytes de una imagen embebida (bufferView del BIN o {@code data:} URI). */
    private byte[] readImage(int imgIdx) {
        List<Object> images = Json.list(gltf, "images");
        if (imgIdx >= images.size()) {
            return null;
        }
        Map<String, Object> img = Json.obj(images.get(imgIdx));
        // Image bytes are copied straight from the BIN range of the view, and the stride is not
        // used.
        if (img.containsKey("bufferView")) {
            int[] view = bufferView(Json.intOf(img, "bufferView", -1));
            if (view == null) {
                return null;
            }
            byte[] out = new byte[view[1]];
            System.arraycopy(bin, view[0], out, 0, view[1]);
            return out;
        }
        String uri = Json.strOf(img, "uri", null);
        // Only data: URIs are decoded here. External URIs give null, so the material ends up with
        // no texture.
        if (uri != null && uri.startsWith("data:")) {
            return Base64.getDecoder().decode(uri.substring(uri.indexOf(',') + 1));
        }
        return null;
    }

    /** bufferView -> {byteOffset, byteLength, byteStride(0 = compacto)} dentro del BIN. */
    private int[] bufferView(int idx) {
        List<Object> views = Json.list(gltf, "bufferViews");
        if (idx < 0 || idx >= views.size()) {
            return null;
        }
        Map<String, Object> v = Json.obj(views.get(idx));
        // A missing byteOffset or byteLength defaults to 0. A stride of 0 marks packed data, and
        // each accessor reader then works out its own stride.
        int off = Json.intOf(v, "byteOffset", 0);
        int len = Json.intOf(v, "byteLength", 0);
        int stride = Json.intOf(v, "byteStride", 0);
        // The view must lie entirely inside the BIN.
        if (off + len > bin.length) {
            return null;
        }
        return new int[]{off, len, stride};
    }

    /** Tamano en bytes de un componente GL segun {@code componentType}. */
    private static int componentSize(int type) {
        // An unknown type gives size 0, and the readers' default branches then produce zeros for
        // it.
        return switch (type) {
            case 5120, 5121 -> 1; // byte / ubyte
            case 5122, 5123 -> 2; // short / ushort
            case 5125 -> 4;       // uint
            case 5126 -> 4;       // float
            default -> 0;
        };
    }

    /** Lee un accessor como floats, con {@code comps} componentes por elemento. */
    private float[] readAccessorFloats(int accIdx, int comps) {
        List<Object> accessors = Json.list(gltf, "accessors");
        if (accIdx < 0 || accIdx >= accessors.size()) {
            return null;
        }
        Map<String, Object> acc = Json.obj(accessors.get(accIdx));
        int count = Json.intOf(acc, "count", 0);
        // componentType defaults to float when the accessor omits it.
        int compType = Json.intOf(acc, "componentType", 5126);
        // Normalized only when the JSON holds the boolean true.
        boolean normalized = Boolean.TRUE.equals(acc.get("normalized"));
        int[] view = bufferView(Json.intOf(acc, "bufferView", -1));
        if (view == null || count == 0) {
            return null;
        }
        int elemSize = componentSize(compType);
        // An interleaved view uses its own stride, otherwise elements are packed. A float VEC3
        // packs at 12 bytes, while position plus UV interleaved in one view might use a stride of
        // 20.
        int stride = view[2] > 0 ? view[2] : elemSize * comps;
        // The accessor's byteOffset is added on top of the view's offset.
        int start = view[0] + Json.intOf(acc, "byteOffset", 0);
        ByteBuffer bb = ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN);
        float[] out = new float[count * comps];
        for (int e = 0; e < count; e++) {
            for (int c = 0; c < comps; c++) {
                // Byte address of component c of element e. With start 0, a stride of 12 and float
                // components, e = 2 and c = 1 give 28.
                int at = start + e * stride + c * elemSize;
                if (at + elemSize > bin.length) {
                    // The entries not yet read stay 0, because the array was sized for the full
                    // count.
                    return out; // datos truncados: devolver lo leido
                }
                float value = switch (compType) {
                    case 5126 -> bb.getFloat(at);                              // float
                    // Unsigned normalized values are divided by their maximum. Signed ones are
                    // clamped at -1 because the most negative value divides to just below it, for
                    // example -32768 / 32767 ≈ -1.00003.
                    case 5123 -> normalized ? (bb.getShort(at) & 0xFFFF) / 65535f : bb.getShort(at) & 0xFFFF;
                    case 5122 -> normalized ? Math.max(bb.getShort(at) / 32767f, -1f) : bb.getShort(at);
                    case 5121 -> normalized ? (bb.get(at) & 0xFF) / 255f : bb.get(at) & 0xFF;
                    case 5120 -> normalized ? Math.max(bb.get(at) / 127f, -1f) : bb.get(at);
                    default -> 0f;
                };
                out[e * comps + c] = value;
            }
        }
        return out;
    }

    /** Lee un accessor escalar como indices enteros. */
    private int[] readAccessorInts(int accIdx) {
        List<Object> accessors = Json.list(gltf, "accessors");
        if (accIdx < 0 || accIdx >= accessors.size()) {
            return null;
        }
        Map<String, Object> acc = Json.obj(accessors.get(accIdx));
        int count = Json.intOf(acc, "count", 0);
        // Indices default to the 4-byte component type, and a packed stride is just the size of
        // one component.
        int compType = Json.intOf(acc, "componentType", 5125);
        int[] view = bufferView(Json.intOf(acc, "bufferView", -1));
        if (view == null || count == 0) {
            return null;
        }
        int elemSize = componentSize(compType);
        int stride = view[2] > 0 ? view[2] : elemSize;
        int start = view[0] + Json.intOf(acc, "byteOffset", 0);
        ByteBuffer bb = ByteBuffer.wrap(bin).order(ByteOrder.LITTLE_ENDIAN);
        int[] out = new int[count];
        for (int e = 0; e < count; e++) {
            int at = start + e * stride;
            if (at + elemSize > bin.length) {
                return out;
            }
            // Any other component type yields index 0.
            out[e] = switch (compType) {
                case 5125 -> bb.getInt(at);                  // uint
                case 5123 -> bb.getShort(at) & 0xFFFF;       // ushort
                case 5121 -> bb.get(at) & 0xFF;              // ubyte
                default -> 0;
            };
        }
        return out;
    }
}
