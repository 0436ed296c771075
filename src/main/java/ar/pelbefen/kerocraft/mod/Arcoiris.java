package ar.pelbefen.kerocraft.mod;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/**
 * Tejedor de arcoiris para los nombres del mod: recorre el circulo de los
 * tonos dejando cada letra en un color distinto. Sin estado, sin asignar
 * estructuras salvo el componente resultado.
 */
public final class Arcoiris {
    /** Salto de tono entre letras, en vueltas al circulo. */
    private static final float PASO = 0.08f;

    /** Saturacion alta para que los colores no se vean lavados. */
    private static final float SATURACION = 0.85f;

    /** Brillo alto. */
    private static final float BRILLO = 0.95f;

    private Arcoiris() {}

    /** Letra por letra, empezando en rojo. */
    public static MutableComponent tejer(String nombre) {
        return tejer(nombre, 0f);
    }

    /** Igual, pero corrido {@code fase} vueltas completas al circulo. */
    public static MutableComponent tejer(String nombre, float fase) {
        var salida = Component.empty();
        if (nombre == null || nombre.isEmpty()) return salida;
        for (int i = 0; i < nombre.length(); i++) {
            int rgb = deTono(fase + i * PASO);
            salida.append(Component.literal(String.valueOf(nombre.charAt(i)))
                    .withStyle(Style.EMPTY.withColor(TextColor.fromRgb(rgb))));
        }
        return salida;
    }

    /** Conversion HSV a 0xRRGGBB con saturacion y brillo fijos. */
    private static int deTono(float tono) {
        float t = tono - (float) Math.floor(tono);
        float sector = t * 6f;
        int cual = (int) sector;               // 0..5: cada sector del circulo
        float resto = sector - cual;
        float p = BRILLO * (1f - SATURACION);
        float q = BRILLO * (1f - SATURACION * resto);
        float u = BRILLO * (1f - SATURACION * (1f - resto));

        float r, g, b;
        switch (cual % 6) {
            case 0 -> { r = BRILLO; g = u; b = p; }
            case 1 -> { r = q; g = BRILLO; b = p; }
            case 2 -> { r = p; g = BRILLO; b = u; }
            case 3 -> { r = p; g = q; b = BRILLO; }
            case 4 -> { r = u; g = p; b = BRILLO; }
            default -> { r = BRILLO; g = p; b = q; }
        }
        return (a255(r) << 16) | (a255(g) << 8) | a255(b);
    }

    private static int a255(float v) {
        int n = Math.round(v * 255f);
        return Math.max(0, Math.min(255, n));
    }
}
