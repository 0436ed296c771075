package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.CuadrosDisco;
import ar.pelbefen.kerocraft.mod.ImagenPropia;
import ar.pelbefen.kerocraft.mod.net.Payloads;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.PacketDistributor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Las imágenes de los cuadros del lado cliente: cargadas, pedidas y colgadas como textura
 * dinámica para pintar los cuadros del mundo.
 */
public final class CuadrosCliente {

    private static final Logger LOG = LoggerFactory.getLogger("kerocraft");

    /** Tope de lado con el que se decodifica un GIF. */
    private static final int GIF_LADO = 512;

    /** Tope de pixeles con el que se decodifica un GIF. */
    private static final long GIF_PIXELES = 16_000_000L;

    /** Una imagen cargada: su o sus frames y, si son varios, las duraciones acumuladas (animación). */
    public record Imagen(ResourceLocation[] cuadros, int[] finMs, int ancho, int alto) {

        /** Imagen fija: una sola textura. */
        Imagen(ResourceLocation textura, int ancho, int alto) {
            this(new ResourceLocation[] {textura}, null, ancho, alto);
        }

        public float proporcion() {
            return alto == 0 ? 1f : (float) ancho / alto;
        }

        /** El frame que toca en el instante actual: un GIF rueda; una imagen fija no se toca. */
        public ResourceLocation textura() {
            if (cuadros.length == 1 || finMs == null) {
                return cuadros[0];
            }
            int total = finMs[finMs.length - 1];
            int t = (int) (System.currentTimeMillis() % total);
            for (int i = 0; i < finMs.length; i++) {
                if (t < finMs[i]) {
                    return cuadros[i];
                }
            }
            return cuadros[cuadros.length - 1];
        }

    }

    /**
     * La imagen de un cuadro ya lista para dibujar, o {@code null} mientras no esté.
     *
     * <p>Si falta en disco, se la pide al servidor: la respuesta la vuelca {@link #recibir} y el
     * editor o el render la toman en el siguiente fotograma.
     */
    public static Imagen textura(String imagenId) {
        if (imagenId == null || imagenId.isEmpty() || !CuadrosDisco.valido(imagenId)) {
            return null;
        }
        Imagen ya = CARGADAS.get(imagenId);
        if (ya != null) {
            return ya;
        }
        if (DECODIFICANDO.contains(imagenId)) {
            return null; // ya trabaja un hilo: pedirla de nuevo no sirve
        }
        byte[] png = CuadrosDisco.leer(Minecraft.getInstance().gameDirectory.toPath(), imagenId);
        if (png != null) {
            // Un GIF se decodifica cuadro por cuadro para animarlo.
            if (ImagenPropia.esGif(png)) {
                animar(imagenId, png);
                return null;
            }
            Imagen img = subir(imagenId, png);
            if (img != null) {
                return img;
            }
        }
        pedir(imagenId);
        return null;
    }

    /** Trozos de la imagen de cada cuadro que llegan del servidor. */
    private static final Map<String, byte[][]> ARMANDO = new HashMap<>();

    /**
     * Recibe un trozo de la imagen y devuelve {@code true} cuando la entrega terminó, con o sin
     * imagen.
     *
     * <p>Los trozos pueden llegar en cualquier orden: cada uno ocupa su sitio en su tabla.
     */
    public static boolean recibir(String imagenId, int indice, int total, byte[] trozo) {
        if (total <= 0) {
            // El servidor no la tiene: sin esto el editor quedaría esperando para siempre.
            PEDIDAS.remove(imagenId);
            ARMANDO.remove(imagenId);
            SIN_SUERTE.add(imagenId);
            LOG.warn("el servidor no tiene la imagen del cuadro {}", imagenId);
            return true;
        }
        byte[][] partes = ARMANDO.computeIfAbsent(imagenId, k -> new byte[total][]);
        if (indice < 0 || indice >= partes.length) {
            return false;
        }
        partes[indice] = trozo;
        int listos = 0;
        int largo = 0;
        for (byte[] p : partes) {
            if (p != null) {
                listos++;
                largo += p.length;
            }
        }
        if (listos < partes.length) {
            return false;
        }

        byte[] png = new byte[largo];
        int at = 0;
        for (byte[] p : partes) {
            System.arraycopy(p, 0, png, at, p.length);
            at += p.length;
        }
        ARMANDO.remove(imagenId);
        PEDIDAS.remove(imagenId);

        if (!CuadrosDisco.recibir(Minecraft.getInstance().gameDirectory.toPath(), imagenId, png)) {
            SIN_SUERTE.add(imagenId); // no se pudo guardar: no se la vuelve a pedir
            return true;
        }
        LOG.info("imagen de cuadro {} completa: {} bytes", imagenId, png.length);
        // Un GIF se anima; una imagen fija se sube como textura.
        if (ImagenPropia.esGif(png)) {
            animar(imagenId, png);
        } else {
            subir(imagenId, png);
        }
        return true;
    }

    /** Los bytes de la imagen guardada en disco. */
    public static byte[] bytes(String imagenId) {
        return CuadrosDisco.leer(Minecraft.getInstance().gameDirectory.toPath(), imagenId);
    }

    /** Vuelve a intentar cargar la imagen aunque antes haya fallado. */
    public static void precargar(String imagenId) {
        SIN_SUERTE.remove(imagenId);
        textura(imagenId);
    }

    /** Al salir del mundo: lo del servidor anterior no sirve con el siguiente. */
    public static void olvidar() {
        var tm = Minecraft.getInstance().getTextureManager();
        for (Imagen img : CARGADAS.values()) {
            for (ResourceLocation rl : img.cuadros()) {
                tm.release(rl);
            }
        }
        CARGADAS.clear();
        PEDIDAS.clear();
        SIN_SUERTE.clear();
        ARMANDO.clear();
        DECODIFICANDO.clear();
    }

    private static final Set<String> PEDIDAS = new HashSet<>();

    // ----- GIF animado -----

    /** GIFes que ya trabaja un hilo: para no decodificar dos veces el mismo GIF. */
    private static final Set<String> DECODIFICANDO = new HashSet<>();

    private static void animar(String imagenId, byte[] gif) {
        if (!DECODIFICANDO.add(imagenId)) {
            return;
        }
        // Decodificar un GIF es lento: se hace fuera del hilo de render.
        CompletableFuture.runAsync(() -> {
            try {
                ImagenPropia.Animacion anim = ImagenPropia.decodificarGif(gif, GIF_LADO, GIF_PIXELES);
                List<NativeImage> imagenes = new ArrayList<>(anim.cuadros().size());
                int[] fin = new int[anim.cuadros().size()];
                int acumulado = 0;
                for (int i = 0; i < anim.cuadros().size(); i++) {
                    ImagenPropia.Cuadro cuadro = anim.cuadros().get(i);
                    NativeImage img = new NativeImage(anim.ancho(), anim.alto(), false);
                    int[] argb = cuadro.argb();
                    for (int y = 0; y < anim.alto(); y++) {
                        int fila = y * anim.ancho();
                        for (int x = 0; x < anim.ancho(); x++) {
                            int pixel = argb[fila + x];
                            int abgr = (pixel & 0xFF00FF00) | ((pixel >> 16) & 0xFF) | ((pixel & 0xFF) << 16);
                            img.setPixelRGBA(x, y, abgr);
                        }
                    }
                    imagenes.add(img);
                    acumulado += Math.max(20, cuadro.ms());
                    fin[i] = acumulado;
                }
                // Las texturas se registran en el hilo que dibuja.
                Minecraft.getInstance().execute(() -> {
                    if (!DECODIFICANDO.remove(imagenId)) {
                        imagenes.forEach(NativeImage::close); // se olvidó en este entretiempo
                        return;
                    }
                    var tm = Minecraft.getInstance().getTextureManager();
                    ResourceLocation[] rls = new ResourceLocation[imagenes.size()];
                    for (int i = 0; i < imagenes.size(); i++) {
                        rls[i] = ResourceLocation.fromNamespaceAndPath("kerocraft", "cuadros/" + imagenId + "_" + i);
                        tm.register(rls[i], new DynamicTexture(imagenes.get(i)));
                    }
                    CARGADAS.put(imagenId, new Imagen(rls, fin, anim.ancho(), anim.alto()));
                    LOG.info("GIF de cuadro {}: {} cuadros de {}x{}", imagenId, rls.length, anim.ancho(), anim.alto());
                });
            } catch (Exception e) {
                LOG.warn("no se pudo decodificar el GIF del cuadro {}: {}", imagenId, e.toString());
                Minecraft.getInstance().execute(() -> {
                    DECODIFICANDO.remove(imagenId);
                    SIN_SUERTE.add(imagenId); // que no lo repita el render cada fotograma
                });
            }
        });
    }
    private static final Set<String> SIN_SUERTE = new HashSet<>();

    private static final Map<String, Imagen> CARGADAS = new HashMap<>();

    private CuadrosCliente() {}

    /**
     * Sube la imagen a una textura dinámica y la deja cargada.
     */
    private static Imagen subir(String imagenId, byte[] png) {
        try (InputStream in = new ByteArrayInputStream(png)) {
            NativeImage img = NativeImage.read(in);
            ResourceLocation rl = ResourceLocation.fromNamespaceAndPath("kerocraft", "cuadros/" + imagenId);
            Minecraft.getInstance().getTextureManager().register(rl, new DynamicTexture(img));
            Imagen listo = new Imagen(rl, img.getWidth(), img.getHeight());
            CARGADAS.put(imagenId, listo);
            return listo;
        } catch (Exception e) {
            LOG.warn("no se pudo cargar la imagen del cuadro {}: {}", imagenId, e.toString());
            SIN_SUERTE.add(imagenId); // un PNG corrupto no se repara volviéndolo a intentar
            return null;
        }
    }

    private static void pedir(String imagenId) {
        if (SIN_SUERTE.contains(imagenId) || !PEDIDAS.add(imagenId)) {
            return;
        }
        // Sin conexión no hay a quién pedir: soltar el id para que el próximo repaso del cuadro
        // vuelva a pedirla.
        if (Minecraft.getInstance().getConnection() == null) {
            PEDIDAS.remove(imagenId);
            return;
        }
        PacketDistributor.sendToServer(new Payloads.PedirImagen(imagenId));
    }
}
