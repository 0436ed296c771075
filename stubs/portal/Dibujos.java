// Sustituto del portal web del autor (IA, cobros e inicio de sesion): las imagenes y las mallas de la IA.
package portal;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.IntConsumer;

import javax.imageio.ImageIO;

/**
 * La IA de imagenes y mallas del portal sustituto. La imagen sale de las palabras
 * del pedido (cada una, una figura de su color sobre fondo blanco) o de la
 * referencia; la malla, de los pixeles de la imagen que no son fondo, extruidos
 * como cajas y texturados con la misma imagen, en un .glb.
 */
final class Dibujos {

    private static final int LADO = 256;

    private Dibujos() {}

    static byte[] imagen(String prompt, byte[] referencia) throws IOException {
        BufferedImage img = new BufferedImage(LADO, LADO, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, LADO, LADO);
        if (referencia != null) {
            BufferedImage ref = ImageIO.read(new ByteArrayInputStream(referencia));
            if (ref == null) throw new IOException("la referencia no es una imagen");
            g.drawImage(ref, 0, 0, LADO, LADO, null);
        } else {
            String[] palabras = Arrays.stream(prompt.toLowerCase().split("[^\\p{L}\\p{N}]+"))
                    .filter(p -> p.length() > 2).limit(6).toArray(String[]::new);
            for (int i = 0; i < palabras.length; i++) {
                // Del hash de la palabra: el color, el corrimiento y si es redonda o cuadrada.
                int h = palabras[i].hashCode();
                g.setColor(Color.getHSBColor((h & 0xFFFF) / 65536f, 0.75f, 0.8f));
                int t = 170 - 20 * i;
                int x = LADO / 2 - t / 2 + ((h >> 16) & 0x3F) - 32;
                int y = LADO / 2 - t / 2 + ((h >> 22) & 0x3F) - 32;
                if (h < 0) g.fillOval(x, y, t, t);
                else g.fillRect(x, y, t, t);
            }
        }
        g.dispose();
        return png(img);
    }

    /**
     * @param lado   columnas de la malla (el lado en bloques que se busca), entre 16 y 64
     * @param avance recibe el porcentaje hecho
     */
    static byte[] malla(byte[] imagen, int lado, IntConsumer avance) throws IOException {
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(imagen));
        if (img == null) throw new IOException("la imagen no se pudo leer");
        int ancho = Math.max(16, Math.min(64, lado));
        int alto = Math.max(1, Math.round((float) ancho * img.getHeight() / img.getWidth()));
        int prof = Math.max(2, ancho / 4);
        BufferedImage chica = new BufferedImage(ancho, alto, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = chica.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, ancho, alto, null);
        g.dispose();

        // Fondo es lo transparente y lo que se parece al color de la esquina.
        int fondo = chica.getRGB(0, 0);
        boolean[][] lleno = new boolean[alto][ancho];
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                int c = chica.getRGB(x, y);
                int d = Math.abs((c >> 16 & 255) - (fondo >> 16 & 255)) + Math.abs((c >> 8 & 255) - (fondo >> 8 & 255))
                        + Math.abs((c & 255) - (fondo & 255));
                lleno[y][x] = (c >>> 24) >= 128 && d > 48;
            }
        }

        Caras caras = new Caras(ancho * alto * 6);
        for (int y = 0; y < alto; y++) {
            for (int x = 0; x < ancho; x++) {
                if (!lleno[y][x]) continue;
                // La imagen baja en y; la malla sube. Cada caja toma el color de su pixel.
                caras.u = (x + 0.5f) / ancho;
                caras.v = (y + 0.5f) / alto;
                float x0 = x, y0 = alto - 1 - y;
                caras.cara(x0, y0, prof, 1, 0, 0, 0, 1, 0);
                caras.cara(x0, y0, 0, 0, 1, 0, 1, 0, 0);
                if (x == 0 || !lleno[y][x - 1]) caras.cara(x0, y0, 0, 0, 0, prof, 0, 1, 0);
                if (x == ancho - 1 || !lleno[y][x + 1]) caras.cara(x0 + 1, y0, 0, 0, 1, 0, 0, 0, prof);
                if (y == 0 || !lleno[y - 1][x]) caras.cara(x0, y0 + 1, 0, 0, 0, prof, 1, 0, 0);
                if (y == alto - 1 || !lleno[y + 1][x]) caras.cara(x0, y0, 0, 1, 0, 0, 0, 0, prof);
            }
            avance.accept(100 * (y + 1) / alto);
        }
        if (caras.vertices == 0) throw new IOException("la imagen es toda fondo");
        return glb(caras, png(chica), new int[] {ancho, alto, prof});
    }

    /** Cuadrados de la malla: posiciones, uv e indices, en little endian como los quiere el glTF. */
    private static final class Caras {
        final ByteBuffer pos, uv, idx;
        int vertices;
        float u, v;

        Caras(int maximo) {
            pos = ByteBuffer.allocate(maximo * 4 * 12).order(ByteOrder.LITTLE_ENDIAN);
            uv = ByteBuffer.allocate(maximo * 4 * 8).order(ByteOrder.LITTLE_ENDIAN);
            idx = ByteBuffer.allocate(maximo * 6 * 4).order(ByteOrder.LITTLE_ENDIAN);
        }

        /** Esquina o y lados a, b; a x b apunta hacia afuera. */
        void cara(float ox, float oy, float oz, float ax, float ay, float az, float bx, float by, float bz) {
            float[][] esquinas = {{ox, oy, oz}, {ox + ax, oy + ay, oz + az},
                    {ox + ax + bx, oy + ay + by, oz + az + bz}, {ox + bx, oy + by, oz + bz}};
            for (float[] e : esquinas) {
                pos.putFloat(e[0]).putFloat(e[1]).putFloat(e[2]);
                uv.putFloat(u).putFloat(v);
            }
            int n = vertices;
            idx.putInt(n).putInt(n + 1).putInt(n + 2).putInt(n).putInt(n + 2).putInt(n + 3);
            vertices += 4;
        }
    }

    private static byte[] glb(Caras c, byte[] textura, int[] medida) throws IOException {
        byte[][] partes = {Arrays.copyOf(c.pos.array(), c.pos.position()),
                Arrays.copyOf(c.uv.array(), c.uv.position()), Arrays.copyOf(c.idx.array(), c.idx.position()), textura};
        ByteArrayOutputStream bin = new ByteArrayOutputStream();
        StringBuilder vistas = new StringBuilder();
        for (byte[] p : partes) {
            if (vistas.length() > 0) vistas.append(',');
            vistas.append("{\"buffer\":0,\"byteOffset\":").append(bin.size()).append(",\"byteLength\":")
                    .append(p.length).append('}');
            bin.write(p);
            while (bin.size() % 4 != 0) bin.write(0);
        }
        int n = c.vertices, i = c.idx.position() / 4;
        String json = "{\"asset\":{\"version\":\"2.0\",\"generator\":\"portal sustituto\"},\"scene\":0,"
                + "\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}],\"meshes\":[{\"primitives\":[{"
                + "\"attributes\":{\"POSITION\":0,\"TEXCOORD_0\":1},\"indices\":2,\"material\":0}]}],"
                + "\"materials\":[{\"pbrMetallicRoughness\":{\"baseColorTexture\":{\"index\":0}}}],"
                + "\"textures\":[{\"source\":0}],\"images\":[{\"bufferView\":3,\"mimeType\":\"image/png\"}],"
                + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":" + n + ",\"type\":\"VEC3\","
                + "\"min\":[0,0,0],\"max\":[" + medida[0] + "," + medida[1] + "," + medida[2] + "]},"
                + "{\"bufferView\":1,\"componentType\":5126,\"count\":" + n + ",\"type\":\"VEC2\"},"
                + "{\"bufferView\":2,\"componentType\":5125,\"count\":" + i + ",\"type\":\"SCALAR\"}],"
                + "\"bufferViews\":[" + vistas + "],\"buffers\":[{\"byteLength\":" + bin.size() + "}]}";
        byte[] j = json.getBytes(StandardCharsets.UTF_8);
        int jLargo = (j.length + 3) / 4 * 4;
        ByteBuffer out = ByteBuffer.allocate(12 + 8 + jLargo + 8 + bin.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0x46546C67).putInt(2).putInt(out.capacity());
        out.putInt(jLargo).putInt(0x4E4F534A).put(j);
        while (out.position() % 4 != 0) out.put((byte) ' ');
        out.putInt(bin.size()).putInt(0x004E4942).put(bin.toByteArray());
        return out.array();
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
