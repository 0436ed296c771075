package ar.pelbefen.kerocraft.mod;

/** El Kero: abre el cuadro de una pintura como el CUADRO, y su tooltip explica lo mismo. */
public class KeroItem extends CuadroItem {
    public KeroItem(Properties props) {
        super(props);
    }
}
