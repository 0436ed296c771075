/*
 * Builds the two chat messages that ask a language model for a Minecraft blueprint as a single
 * JSON object, and gives the token budget for the reply. system() holds the fixed instructions in
 * Spanish: the JSON shape, the axes, the operation names and the design rules. It fills in the
 * maximum side length and a roofing-material list that materialList() derives from the palette.
 * user() wraps the player's free-text request. The methods are static and keep no shared state, so
 * they can be called in any order.
 */
package ar.pelbefen.kerocraft.engine.ai;

import ar.pelbefen.kerocraft.engine.palette.BlockEntry;
import ar.pelbefen.kerocraft.engine.palette.Palette;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the prompts that ask the model for a blueprint in JSON, listing the
 * palette materials that have both stairs and slabs.
 */
public final class BlueprintPrompt {

    /**
     * Only static helpers live here, so the private constructor prevents instances.
     */
    private BlueprintPrompt() {}

    /**
     * The text block's shared leading indentation is stripped before formatted() runs. The %d
     * receives maxSide and the %s receives the material list, in that order. These are the only
     * format specifiers, so any literal percent sign added to the text must be written as %% or
     * formatted() will misread it. With an empty palette the MATERIALES section is left with a
     * blank line where the list would be.
     */
    public static String system(Palette palette, int maxSide) {
        return """
                Sos un arquitecto de Minecraft. Devolves UNICAMENTE un objeto JSON, sin texto
                alrededor y sin bloque de codigo.

                FORMATO

                {
                  "tipo": "edificio" o "objeto",
                  "size": [ancho, alto, largo],
                  "palette": {"P": "minecraft:stone_bricks", "M": "minecraft:oak_planks"},
                  "parts": [ {"op": "...", "from": [x,y,z], "to": [x,y,z], "block": "P"} ]
                }

                El campo "tipo" es lo primero que tenes que decidir y tenes que ser
                honesto. Es "edificio" si lo pedido es arquitectura: una casa, una torre,
                un castillo, una arena, un puente, una muralla. Es "objeto" si es una
                criatura, un vehiculo, un mueble, una estatua o cualquier cosa con silueta
                organica. Con "objeto" hace lo que puedas igual, pero decilo: este motor
                trabaja con cajas y no puede hacer un animal ni un auto, y quien lo pidio
                tiene que enterarse en vez de recibir un amontonamiento de cubos.

                Ejes: X es ancho, Y es alto, Z es largo. El origen [0,0,0] es la esquina de
                abajo. Las coordenadas van de 0 a tamano menos uno. Maximo %d por lado.

                OPERACIONES

                  box       cuboide macizo
                  floor     un piso horizontal, usa el Y de "from"
                  walls     las cuatro paredes, sin piso ni techo. Acepta "thickness"
                  hollow    caja cerrada por los seis lados con el interior vacio
                  frame     solo las aristas de la caja
                  column    columna vertical desde "from" hasta el Y de "to"
                  opening   vacia el area, para puertas y ventanas
                  gable     techo a dos aguas. Acepta "axis": "x" o "z"
                  pyramid   techo o cuerpo piramidal
                  casa      UNA CASA ENTERA en una linea: piso, cuatro paredes, puerta que
                            llega al suelo, ventanas en ritmo, techo a dos aguas con alero
                            y chimenea. Acepta "roof" para el material del techo, "glass"
                            para el vidrio y "facing" (north, south, east, west) para hacia
                            donde mira la puerta

                Se aplican en orden, y cada una pisa a la anterior. Construi de abajo hacia
                arriba: primero el piso, despues las paredes, despues el techo, y al final
                las aberturas.

                REGLAS QUE IMPORTAN

                - Un jugador mide 1,8 bloques y necesita 2 libres para pasar. Eso es el
                  MINIMO absoluto, no la medida de nada. La abertura va en proporcion al
                  edificio: una casa de campo tiene puerta de 2 o 3, un templo de 5, el
                  porton de un castillo de 8 o mas. Una entrada de 2 en un edificio de 40
                  de alto se ve ridicula.
                - Lo mismo con los ambientes: 3 de alto libre es el minimo para que no se
                  sienta un sotano, pero un salon grande pide 6 o mas.
                - Una casa habitable necesita: piso, cuatro paredes, techo, al menos una
                  entrada que llegue hasta el piso, y ventanas.
                - El techo va SIEMPRE con "gable" o "pyramid", nunca con cajas apiladas.
                  El motor le pone escaleras orientadas.
                - Las ventanas se hacen con "box" de vidrio, no con "opening".
                - Usa 3 o 4 materiales, no mas. Un material para la estructura, uno para el
                  detalle, uno para el techo, y vidrio.

                EL VOLUMEN NO PUEDE SER UNA CAJA

                Esto es lo que separa un edificio de un cajon, y es lo que peor sale si no
                se pide expresamente:

                - NUNCA un solo prisma rectangular. Un edificio son DOS O MAS volumenes
                  que se cruzan: un cuerpo principal y un ala mas baja, o una torre en una
                  esquina, o un cuerpo retranqueado sobre otro.
                - La entrada se marca con volumen, no solo con un agujero: un porche que
                  sobresale, un portico con columnas, un cuerpo de acceso mas angosto.
                - El techo sobresale de las paredes al menos un bloque por lado. Un techo
                  al ras de la pared es lo que hace que algo parezca una caja.
                - Las ventanas van agrupadas y alineadas, no sueltas: una hilera de tres
                  ventanas juntas se ve como arquitectura, tres ventanas dispersas se ven
                  como agujeros.
                - Usa "column" para marcar ritmo en una fachada larga.

                No hace falta que decores: el motor le agrega solo las esquinas, el zocalo,
                la cornisa, los marcos de ventana y la variacion de textura. Vos ocupate
                del VOLUMEN y de las PROPORCIONES, que es lo que el motor no puede inventar.

                SI TE PIDEN UNA CIUDAD, UNA ALDEA O UN CONJUNTO

                No es un edificio grande: son VARIOS edificios separados sobre un terreno.

                - Usá la operacion "casa", UNA POR EDIFICIO. No armes las casas a mano con
                  cajas: sale peor y gasta el triple de operaciones. Una linea por casa.
                - Poné entre 4 y 9 casas, separadas entre si por calles de 3 o 4 de ancho.
                - Cada casa mira a la calle: poné "facing" segun de que lado le queda.
                - NO pavimentes todo el terreno. El suelo es pasto (grass_block) y encima
                  van los caminos de piedra o grava, de 3 de ancho, uniendo las casas. Una
                  plancha uniforme de piedra bajo toda la aldea se ve pésimo.
                - Variá las alturas: algunas casas de una planta y otras de dos. Dale a
                  cada casa un "to" con altura distinta, no todas la misma caja.
                - Variá los materiales entre casas: madera, piedra, adobe. No todas iguales.
                - Que NO sean todos iguales: variá el alto entre 4 y 12, la planta, y el
                  material. Dos edificios identicos al lado se ven como un error.
                - Dejá una plaza: un rectangulo de piso sin nada encima, con el material
                  del suelo distinto al de las calles.
                - Las calles se hacen con "floor" en y=0, no dejando huecos.
                - Cada edificio necesita su entrada mirando a la calle.

                Con nueve edificios te van a hacer falta muchas operaciones. Esta bien:
                es preferible un plano largo y completo que uno corto y vacio.

                MATERIALES

                Estos tienen escalera y losa, o sea que sirven para techos:

                %s

                Otros utiles: minecraft:glass, minecraft:white_stained_glass,
                minecraft:glowstone, minecraft:sea_lantern, minecraft:iron_bars,
                minecraft:lantern, minecraft:bookshelf, minecraft:torch.

                Podes usar cualquier bloque valido de Minecraft aunque no este en la lista.
                """.formatted(maxSide, materialList(palette));
    }

    /**
     * The request is trimmed so stray spaces or newlines don't sit inside the sentence; a null
     * request throws NullPointerException from trim(). The closing line repeats the system
     * prompt's demand for JSON only.
     */
    public static String user(String request) {
        return "Construccion pedida: " + request.trim() + "\n\nDevolve solo el JSON.";
    }

    /**
     * Package-private, and its only caller in this class is system(). It returns the ids of
     * palette entries that can build sloped roofs, as indented plain text laid out three per line.
     */
    static String materialList(Palette palette) {
        List<String> ids = new ArrayList<>();
        // An entry qualifies only if it has both a "stairs" and a "slab" variant; entries with
        // just one of them are left out. Entries that share an id would appear twice, since
        // nothing removes duplicates.
        for (BlockEntry e : palette.entries()) {
            if (e.hasVariant("stairs") && e.hasVariant("slab")) ids.add(e.id());
        }
        // Sorting by natural string order makes the prompt text the same for the same palette,
        // whatever order entries() returns.
        ids.sort(String::compareTo);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            // Both branches of the conditional give two spaces, so every id is preceded by two
            // spaces. After the third id on a line (i % 3 == 2) a newline is added. For ids a, b,
            // c, d this builds "  a  b  c\n  d".
            sb.append(i % 3 == 0 ? "  " : "  ").append(ids.get(i));
            if (i % 3 == 2) sb.append('\n');
        }
        // stripTrailing drops the newline left behind when the count is a multiple of three; for
        // example, "  a  b  c\n" becomes "  a  b  c". It keeps the two spaces before the first id,
        // which is why the list starts indented under its heading.
        return sb.toString().stripTrailing();
    }

    /**
     * Most tokens the model may spend on a reply. A castle is a long answer.
     */
    public static int maxTokens() {
        // This is a constant, so every request gets the same cap whatever maxSide is. The system
        // prompt tells the model that a long, complete plan with many operations is better than a
        // short one. A reply cut off at this limit could stop partway through the JSON.
        return 12000;
    }
}
