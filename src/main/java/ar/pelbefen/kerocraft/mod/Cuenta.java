package ar.pelbefen.kerocraft.mod;

import ar.pelbefen.kerocraft.engine.kero.KeroWeb;

import java.nio.file.Path;

import net.minecraft.server.level.ServerPlayer;

/**
 * La cuenta de un jugador vista desde el servidor. El servidor no guarda credenciales de
 * nadie: cada pedido trae un pase que el cliente sacó de su cuenta, y con ese pase se habla
 * con el sitio.
 */
public final class Cuenta {

    private Cuenta() {}

    /** El sitio con el pase de este pedido, o null si el pedido no trae pase. */
    public static KeroWeb proveedor(ServerPlayer player, String pase) {
        if (pase == null || pase.isBlank()) return null;
        return new KeroWeb(Ajustes.sitio(dir(player)), pase);
    }

    /** La carpeta de configuración del servidor donde está el jugador. */
    public static Path dir(ServerPlayer player) {
        return Engine.configDir(player.server.getServerDirectory());
    }
}
