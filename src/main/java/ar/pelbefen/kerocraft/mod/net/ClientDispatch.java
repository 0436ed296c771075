package ar.pelbefen.kerocraft.mod.net;

import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Handlers de cliente de los {@link Payloads}. Por defecto no hacen nada;
 * los campos son públicos para que el lado cliente los reemplace.
 */
public final class ClientDispatch {

    /** Recibe un payload y su contexto. */
    @FunctionalInterface
    public interface Handler<T> { void handle(T payload, IPayloadContext ctx); }

    public static Handler<Payloads.OpenConstructor> openConstructor = (m, c) -> {};
    public static Handler<Payloads.Preview> preview = (m, c) -> {};
    public static Handler<Payloads.Notice> notice = (m, c) -> {};
    public static Handler<Payloads.Progreso> progreso = (m, c) -> {};
    public static Handler<Payloads.PlanListo> planListo = (m, c) -> {};
    public static Handler<Payloads.PiezaHecha> piezaHecha = (m, c) -> {};
    public static Handler<Payloads.Sugerencia> sugerencia = (m, c) -> {};
    public static Handler<Payloads.Distincion> distincion = (m, c) -> {};
    public static Handler<Payloads.AbrirCuadro> abrirCuadro = (m, c) -> {};
    public static Handler<Payloads.ImagenCuadro> imagenCuadro = (m, c) -> {};
    public static Handler<Payloads.CuadroPintado> cuadroPintado = (m, c) -> {};
    public static Handler<Payloads.AbrirEncuadre> abrirEncuadre = (m, c) -> {};

    private ClientDispatch() {}
}
