/*
 * Checks and prepares uploaded image bytes, either still PNGs or animated GIFs, using the ImageIO
 * readers and writers available in the running JVM. tipo identifies the format from the header,
 * and problema uses that format to choose a reader and test sizes and frame counts without
 * decoding pixels. prepararFija decodes a still image and re-encodes it as a size-capped PNG.
 * decodificarGif composes each GIF frame on a canvas the size of the logical screen and returns
 * scaled ARGB frames with their delays. Both GIF paths share tamanoLogico and the metadata helpers
 * hijo, entero and texto.
 */
package ar.pelbefen.kerocraft.mod;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NodeList;

/**
 * Validación y preparación de imágenes propias: PNG fijos y GIF
 * animados. Se leen con ImageIO de la misma JVM.
 *
 * Los GIF se rearman cuadro a cuadro sobre un lienzo lógico, aplicando
 * su posición, método de descarte y demora. Los PNG se reducen a una
 * textura fija.
 */
public final class ImagenPropia {

    /* Lado máximo de la textura de una imagen fija. */
    public static final int LADO_FIJA = 1024;
    /* Lado máximo aceptado para un GIF. */
    public static final int LADO_MAX_GIF = 2048;
    /* Cantidad máxima de cuadros de un GIF. */
    public static final int CUADROS_MAX = 300;

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private ImagenPropia() {
    }

    public enum Tipo {
        PNG,
        GIF
    }

    /* Reconoce el formato por sus primeros bytes, sin leer todo el archivo. */
    public static Tipo tipo(byte[] b) {
        // At least 8 bytes are required even though only 4 are compared, so a 5-byte input
        // starting with "GIF8" still returns null.
        if (b == null || b.length < 8) return null;
        // Bytes are signed in Java, so the first byte is masked before it is compared with 0x89.
        // Only the first four bytes of the PNG signature are checked.
        if ((b[0] & 0xFF) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') {
            return Tipo.PNG;
        }
        // "GIF8" matches both GIF87a and GIF89a because the version letter is not checked.
        if (b[0] == 'G' && b[1] == 'I' && b[2] == 'F' && b[3] == '8') {
            return Tipo.GIF;
        }
        return null;
    }

    public static boolean esGif(byte[] b) {
        return tipo(b) == Tipo.GIF;
    }

    /*
     * Devuelve el motivo por el que la imagen no sirve, o null si sirve.
     * Solo consulta las dimensiones y el recuento de cuadros, sin
     * decodificar los píxeles.
     */
    public static String problema(byte[] b) {
        if (b == null || b.length == 0) return "El archivo está vacío.";
        // The limit is 4 * 1024 * 1024 = 4,194,304 bytes, and it is checked before any parsing.
        if (b.length > 4 * 1024 * 1024) return "La imagen pesa más de 4 MB.";
        Tipo t = tipo(b);
        if (t == null) return "Ese archivo no es una imagen que se pueda colgar.";
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(b))) {
            Iterator<ImageReader> lectores = ImageIO.getImageReadersByFormatName(t == Tipo.GIF ? "gif" : "png");
            // If the JVM has no reader for the format, the check passes without inspecting the
            // image.
            if (!lectores.hasNext()) return null;
            ImageReader r = lectores.next();
            try {
                // Passing false for seekForwardOnly lets getNumImages(true) rewind and scan the
                // whole stream later.
                r.setInput(in, false);
                int w = r.getWidth(0);
                int h = r.getHeight(0);
                if (w <= 0 || h <= 0) return "La imagen no tiene tamaño.";
                // PNGs up to 4096 a side are accepted here, and prepararFija later shrinks them to
                // at most LADO_FIJA.
                if (t == Tipo.PNG && (w > 4096 || h > 4096)) return "La imagen es demasiado grande.";
                if (t != Tipo.GIF) return null;
                if (w > LADO_MAX_GIF || h > LADO_MAX_GIF) return "El GIF es demasiado grande.";
                // Frames are drawn on a canvas of the logical-screen size, so that size is limited
                // as well as the first frame's size.
                int[] logico = tamanoLogico(r);
                if (logico[0] > LADO_MAX_GIF || logico[1] > LADO_MAX_GIF) return "El GIF es demasiado grande.";
                int n = r.getNumImages(true);
                if (n <= 0) return "El GIF no tiene cuadros.";
                if (n > CUADROS_MAX) return "El GIF tiene más de " + CUADROS_MAX + " cuadros.";
                return null;
            } finally {
                r.dispose();
            }
        } catch (Exception e) {
            // Any reader failure, including truncated or malformed data, ends up here, and the
            // inner finally has already disposed of the reader.
            return "No se pudo leer la imagen.";
        }
    }

    /* Reduce la imagen a PNG, bajando el lado a la mitad hasta que pese 4 MB o menos. */
    public static byte[] prepararFija(byte[] original) throws IOException {
        // ImageIO.read returns null when no registered reader recognises the bytes.
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(original));
        if (img == null) throw new IOException("formato no soportado");
        // The loop tries sides of 1024, 512 and 256, then stops when lado drops to 128. For
        // example, a 3000x2000 image is first tried at 1024x683.
        for (int lado = LADO_FIJA; lado >= 256; lado /= 2) {
            byte[] png = png(escalar(img, lado));
            if (png.length <= 4 * 1024 * 1024) return png;
        }
        throw new IOException("demasiado pesada");
    }

    /** Un cuadro ya compuesto, en ARGB, con su duración en milisegundos. */
    public record Cuadro(int[] argb, int ms) {
    }

    /**
     * ancho and alto are the scaled output size, and each Cuadro's argb array holds ancho*alto
     * pixels in row order.
     */
    public record Animacion(int ancho, int alto, List<Cuadro> cuadros) {
    }

    /**
     * Decodes up to CUADROS_MAX frames. ladoMax caps the longer output side and pixelesMax caps
     * the pixels summed over all frames. Both caps reduce a single scale factor that is applied to
     * every frame.
     */
    public static Animacion decodificarGif(byte[] gif, int ladoMax, long pixelesMax)
            throws IOException {
        Iterator<ImageReader> lectores = ImageIO.getImageReadersByFormatName("gif");
        if (!lectores.hasNext()) throw new IOException("sin lector de GIF");
        ImageReader r = lectores.next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(gif))) {
            r.setInput(in, false);
            // Frames beyond CUADROS_MAX are dropped rather than rejected.
            int n = Math.min(r.getNumImages(true), CUADROS_MAX);
            if (n <= 0) throw new IOException("GIF sin cuadros");

            int[] tam = tamanoLogico(r);
            int w = tam[0];
            int h = tam[1];
            if (w <= 0 || h <= 0 || w > LADO_MAX_GIF || h > LADO_MAX_GIF) {
                throw new IOException("GIF demasiado grande");
            }
            /* El límite de lado acota cada cuadro; el de píxeles acota el
             * total sumado de todos los cuadros. */
            double escala = Math.min(1.0, (double) ladoMax / Math.max(w, h));
            // Example: a 500x400 GIF with 100 frames, pixelesMax 4,000,000 and ladoMax 256 gives
            // sqrt(4e6/2e7)=0.447 against 256/500=0.512. The smaller factor wins, so the output is
            // 224x179.
            double porPixeles = Math.sqrt(pixelesMax / ((double) n * w * h));
            escala = Math.min(escala, porPixeles);
            int fw = Math.max(1, (int) Math.round(w * escala));
            int fh = Math.max(1, (int) Math.round(h * escala));

            // Composition happens at full logical resolution on a canvas that starts fully
            // transparent. Only the copy taken for each output frame is scaled.
            BufferedImage lienzo =
                    new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            List<Cuadro> cuadros = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                BufferedImage parte;
                IIOMetadataNode meta;
                try {
                    // The size is checked from the header before read(i), so an oversized frame is
                    // never decoded.
                    if (r.getWidth(i) > LADO_MAX_GIF || r.getHeight(i) > LADO_MAX_GIF) {
                        throw new IOException("cuadro demasiado grande");
                    }
                    parte = r.read(i);
                    meta = (IIOMetadataNode) r.getImageMetadata(i)
                            .getAsTree("javax_imageio_gif_image_1.0");
                } catch (Exception e) {
                    /* Si falla un cuadro después del primero, se conserva
                     * la animación leída hasta ahí. */
                    if (cuadros.isEmpty()) throw new IOException("GIF ilegible", e);
                    // Frames already composed are kept, and the animation ends at the last good
                    // frame.
                    break;
                }
                int x = entero(meta, "ImageDescriptor", "imageLeftPosition", 0);
                int y = entero(meta, "ImageDescriptor", "imageTopPosition", 0);
                String descarte = texto(meta, "GraphicControlExtension",
                        "disposalMethod", "none");
                // GIF delays are in hundredths of a second, so they are multiplied by 10 to get
                // milliseconds, and a missing control block defaults to 100 ms. Values of 0 or 1
                // (0 or 10 ms) are raised to 100 ms.
                int demora = entero(meta, "GraphicControlExtension", "delayTime", 10) * 10;
                if (demora < 20) demora = 100;

                // restoreToPrevious needs the canvas as it was before this frame, so it is
                // snapshotted before drawing.
                BufferedImage antes = "restoreToPrevious".equals(descarte)
                        ? copia(lienzo) : null;
                Graphics2D g = lienzo.createGraphics();
                g.drawImage(parte, x, y, null);
                g.dispose();
                // When no scaling is needed, pixels are read straight from the canvas. getRGB with
                // a null array allocates a new one, so later changes to the canvas do not alter
                // stored frames.
                BufferedImage cuadro = fw == w && fh == h ? lienzo :
                        escalarA(lienzo, fw, fh);
                cuadros.add(new Cuadro(cuadro.getRGB(0, 0, fw, fh, null, 0, fw), demora));

                // The frame's rectangle is cleared to transparent, not painted with the GIF
                // background colour, so later frames see through it.
                if ("restoreToBackgroundColor".equals(descarte)) {
                    Graphics2D b = lienzo.createGraphics();
                    b.setComposite(AlphaComposite.Clear);
                    b.fillRect(x, y, parte.getWidth(), parte.getHeight());
                    b.dispose();
                } else if (antes != null) {
                    // restoreToPrevious drops this frame's drawing by swapping in the snapshot.
                    lienzo = antes;
                }
            }
            return new Animacion(fw, fh, cuadros);
        } finally {
            r.dispose();
        }
    }

    /**
     * Returns {width, height}, taken from the GIF stream metadata when it exists, otherwise from
     * the first frame.
     */
    private static int[] tamanoLogico(ImageReader r) throws IOException {
        try {
            IIOMetadata sm = r.getStreamMetadata();
            if (sm != null) {
                IIOMetadataNode raiz = (IIOMetadataNode) sm.getAsTree("javax_imageio_gif_stream_1.0");
                int w = entero(raiz, "LogicalScreenDescriptor", "logicalScreenWidth", 0);
                int h = entero(raiz, "LogicalScreenDescriptor", "logicalScreenHeight", 0);
                // Zero or unparsable dimensions fall through to the first-frame fallback.
                if (w > 0 && h > 0) return new int[]{w, h};
            }
        } catch (Exception ignorado) {
            /* Sin ese bloque se usa el tamaño del primer cuadro. */
        }
        return new int[]{r.getWidth(0), r.getHeight(0)};
    }

    /**
     * getElementsByTagName searches all descendants, so the first matching node at any depth is
     * used.
     */
    private static IIOMetadataNode hijo(IIOMetadataNode raiz, String nombre) {
        NodeList lista = raiz.getElementsByTagName(nombre);
        return lista.getLength() == 0 ? null : (IIOMetadataNode) lista.item(0);
    }

    private static int entero(IIOMetadataNode raiz, String nodo, String attr, int defecto) {
        IIOMetadataNode n = hijo(raiz, nodo);
        if (n == null) return defecto;
        try {
            // A missing or non-numeric attribute makes parseInt throw, which returns the default.
            return Integer.parseInt(n.getAttribute(attr));
        } catch (NumberFormatException e) {
            return defecto;
        }
    }

    private static String texto(IIOMetadataNode raiz, String nodo, String attr, String defecto) {
        IIOMetadataNode n = hijo(raiz, nodo);
        // The default applies only when the node itself is missing, and the attribute value is
        // returned as it is.
        return n == null ? defecto : n.getAttribute(attr);
    }

    private static BufferedImage copia(BufferedImage img) {
        BufferedImage c = new BufferedImage(img.getWidth(), img.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = c.createGraphics();
        // Src copies every pixel including its alpha instead of blending, so transparent areas of
        // the snapshot stay transparent.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return c;
    }

    private static BufferedImage escalar(BufferedImage img, int ladoMax) {
        int w = img.getWidth();
        int h = img.getHeight();
        // The factor is capped at 1.0, so images smaller than ladoMax are never enlarged.
        double e = Math.min(1.0, (double) ladoMax / Math.max(w, h));
        return escalarA(img, Math.max(1, (int) Math.round(w * e)),
                Math.max(1, (int) Math.round(h * e)));
    }

    private static BufferedImage escalarA(BufferedImage img, int w, int h) {
        BufferedImage out =
                new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
                RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.setRenderingHint(RenderingHints.KEY_RENDERING,
                RenderingHints.VALUE_RENDER_QUALITY);
        // Src replaces destination pixels outright, which keeps the source's transparency in the
        // scaled result.
        g.setComposite(AlphaComposite.Src);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        return out;
    }

    private static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer is available for the image.
        if (!ImageIO.write(img, "png", out)) throw new IOException("sin escritor PNG");
        return out.toByteArray();
    }
}
