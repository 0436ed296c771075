package ar.pelbefen.kerocraft.mod.client;

import ar.pelbefen.kerocraft.mod.net.Payloads;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * Client-side preview state: the last received {@link Payloads.Preview}, the orientation
 * applied to it (turns, mirror and vuelco) and the anchor where it is shown.
 */
public final class PreviewState {

    private static Payloads.Preview preview;
    private static int[] cells;
    private static int turns;
    private static boolean mirror;
    /** Vuelco: gira el volumen de a 90° sobre el eje E-O (0..3). */
    private static int vuelco;
    private static int heightOffset;
    /** Esquina mínima donde se muestra la vista previa. */
    private static BlockPos anchor = BlockPos.ZERO;

    private PreviewState() {
    }

    public static boolean active() {
        return preview != null;
    }

    public static Payloads.Preview preview() {
        return preview;
    }

    public static int[] cells() {
        return cells;
    }

    public static int turns() {
        return turns;
    }

    public static boolean mirror() {
        return mirror;
    }

    public static int vuelco() {
        return vuelco;
    }

    /** Vuelca el volumen de a 90° hacia adelante o atrás. */
    public static void tumbar(int delta) {
        // The double modulo keeps the value in 0..3 for negative steps. Starting at 0, a step of
        // −1 gives 3.
        vuelco = ((vuelco + delta) % 4 + 4) % 4;
        follow();
    }

    public static BlockPos anchor() {
        return anchor;
    }

    /** New preview received from the server: reset orientation and vertical offset. */
    public static void accept(Payloads.Preview incoming) {
        // A new piece always starts unturned, unmirrored and at foot height. follow then
        // recomputes the anchor.
        preview = incoming;
        cells = incoming.decodeCells();
        turns = 0;
        mirror = false;
        vuelco = 0;
        heightOffset = 0;
        follow();
    }

    public static void clear() {
        // Orientation and anchor are kept, but active() turns false.
        preview = null;
        cells = null;
    }

    public static void rotate(int delta) {
        turns = ((turns + delta) % 4 + 4) % 4;
        follow();
    }

    public static void toggleMirror() {
        mirror = !mirror;
        follow();
    }

    /** Vertical offset of the anchor relative to the player's feet. */
    public static void raise(int delta) {
        heightOffset += delta;
        follow();
    }

    /** Size of the piece (x, y, z) with the current orientation. */
    public static int[] orientedSize() {
        if (preview == null) {
            return new int[] {0, 0, 0};
        }
        int vw = preview.width();
        // A vuelco of 1 or 3 swaps height and length; turns of 1 or 3 then swap x and z. A 5×3×8
        // piece (w, h, l) with both at 1 gives {3, 8, 5}.
        int vh = vuelco == 1 || vuelco == 3 ? preview.length() : preview.height();
        int vl = vuelco == 1 || vuelco == 3 ? preview.height() : preview.length();
        return turns == 1 || turns == 3 ? new int[] {vl, vh, vw} : new int[] {vw, vh, vl};
    }

    /**
     * Places the piece's center a distance in front of the player, scaled to its size,
     * at the player's height plus the vertical offset.
     */
    public static void follow() {
        if (preview == null) {
            return;
        }
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null) {
            return;
        }
        int[] s = orientedSize();
        // The distance is at least 6 blocks, otherwise 0.9 times the larger horizontal side. A
        // side of 20 gives 18.
        double distance = Math.max(6.0, Math.max(s[0], s[2]) * 0.9);
        Vec3 look = player.getLookAngle();
        // Only the horizontal look is used, so looking up or down brings the piece closer without
        // changing its height.
        Vec3 target = player.position().add(look.x * distance, 0.0, look.z * distance);
        // The anchor is the minimum corner, so half the oriented size is taken away to center the
        // piece on the target.
        anchor = new BlockPos(
                (int) Math.floor(target.x) - s[0] / 2,
                (int) Math.floor(player.position().y) + heightOffset,
                (int) Math.floor(target.z) - s[2] / 2);
    }

    /**
     * Block id for a cell of the oriented volume, or 0 (air) outside bounds.
     */
    public static int at(int x, int y, int z) {
        if (preview == null || cells == null) {
            return 0;
        }
        int vw = preview.width();
        int vl = preview.length();
        int vh = preview.height();
        boolean volcado = vuelco == 1 || vuelco == 3;
        // The z range after turning comes from the length after vuelco, which is the stored height
        // when tipped on its side.
        int zMax = (volcado ? vh : vl) - 1;
        int px;
        int pz;
        // This maps oriented coordinates back to stored ones in reverse order: first the turns are
        // undone, then the mirror, then the vuelco.
        switch (turns) {
            case 1 -> { px = z; pz = zMax - x; }
            case 2 -> { px = vw - 1 - x; pz = zMax - z; }
            case 3 -> { px = vw - 1 - z; pz = x; }
            default -> { px = x; pz = z; }
        }
        if (mirror) {
            px = vw - 1 - px;
        }
        int py;
        switch (vuelco) {
            case 1 -> { py = vh - 1 - pz; pz = y; }
            case 2 -> { py = vh - 1 - y; pz = vl - 1 - pz; }
            case 3 -> { py = pz; pz = vl - 1 - y; }
            default -> py = y;
        }
        if (px < 0 || py < 0 || pz < 0 || px >= vw || py >= vh || pz >= vl) {
            return 0;
        }
        // Cells are laid out x fastest, then z, then y.
        return cells[px + pz * vw + py * vw * vl];
    }
}
