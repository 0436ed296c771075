/*
 * Turns a free-text construction request into a Decision with a single model call. classify sends
 * the Spanish criterion from sistema(), with the size ceiling filled in from Voxelizer.maxFine(),
 * together with the raw request to the Proveedor, then parses the JSON reply and reads each field
 * with a fallback. The building-or-object answer travels in the edificioReal flag. The suggested
 * side is kept only when it lies inside the allowed range, and single constructions get a fixed
 * English suffix on their prompt. reescribir is a thin entry point that ends in the same call.
 */
package ar.pelbefen.kerocraft.engine.ai;

import ar.pelbefen.kerocraft.engine.json.Json;
import ar.pelbefen.kerocraft.engine.voxel.Voxelizer;

import java.io.IOException;
import java.util.Map;

/**
 * The router. It looks at the request once and decides two things:
 * whether we are building an object or a building, and whether the
 * description asks for a scene or a single construction.
 *
 * One call on the model answers both, and also rewrites the request
 * as the prompt for the generator.
 *
 * The model reads the sentence and is told to count constructions
 * rather than match words: "an edifice OF village style" is one
 * building, "a medieval village" is many.
 */
public final class Router {

    /**
     * Criterion for the model: it names the JSON keys that classify reads back (destino,
     * nombre_propio, escena, superficie_plana, motivo, prompt, nombre, lado_sugerido,
     * por_que_ese_lado) and says how to fill each one. The {TECHO} placeholder must stay spelled
     * exactly like that, because sistema() substitutes it by plain text replacement. The lower
     * bound of 16 written here matches the range check in classify.
     */
    private static final String SISTEMA = """
            Clasificas pedidos de construccion de Minecraft. Devolves solo JSON.

            {"destino": "edificio" | "objeto", "nombre_propio": true | false,
             "escena": true | false, "superficie_plana": true | false,
             "motivo": "...", "prompt": "...", "nombre": "...",
             "lado_sugerido": 64, "por_que_ese_lado": "..."}

            "edificio" es arquitectura: casas, torres, castillos, puentes, murallas,
            arenas, templos, tiendas, faros, estaciones. Cosas donde se entra o se camina.

            "objeto" es todo lo demas: criaturas, personajes, vehiculos, animales, plantas,
            muebles, armas, estatuas, comida, naves. Cosas con silueta que se miran.

            "nombre_propio" es true si lo pedido es una entidad con nombre: un Pokemon,
            un personaje, un monumento real, una marca. False para cosas genericas.

            "escena" es true SOLO si lo pedido son VARIAS CONSTRUCCIONES SEPARADAS.
            Es una pregunta de CANTIDAD, no de tematica, y ante la duda va false.

            NO alcanza con que aparezca la palabra aldea, ciudad o pueblo: eso puede ser
            el ESTILO de una sola construccion. Preguntate cuantas cosas hay que construir:

            - "una aldea medieval" -> true, son muchas casas
            - "un edificio de aldea medieval" -> FALSE, es UN edificio con estilo de aldea
            - "una casa de pueblo" -> FALSE, es una casa
            - "un barrio de casas japonesas" -> true, son varias casas
            - "una torre de castillo" -> FALSE, es una torre

            Importa porque una escena no se construye: se PARTE en piezas y cada edificio
            se genera aparte. Marcar como escena algo que era una sola construccion le
            abre un plan a alguien que pidio una cosa, y eso molesta.

            "motivo" son seis palabras como mucho, en espanol, diciendo por que.

            "nombre" es como se va a llamar la creacion en la galeria. Es lo UNICO de
            esta respuesta que ve quien no pidio nada, asi que se escribe para alguien
            que mira una tarjeta y no sabe nada del pedido.

            - de DOS a CUATRO palabras, en espanol, con mayuscula inicial en cada una
            - es un NOMBRE, no una descripcion ni una frase: "Auto de Formula 1",
              "Frieren Chibi", "Lata de Coca-Cola", "Casa de Entramado", "Torii Japones"
            - nada de lo que sirve para generar: ni "single isolated object", ni
              "full body", ni el estilo, ni el tamano, ni la vista, ni el fondo
            - sin comillas, sin punto final, sin emoji
            - si el pedido trae un nombre propio, ese nombre va y va primero
            - si el pedido viene en otro idioma, el nombre igual va en espanol

            NO es el pedido recortado. El pedido puede tener cincuenta palabras o estar
            escrito de cualquier manera, y aun asi el nombre tiene que leerse como algo
            que alguien escribio a proposito.

            "prompt" es el pedido reescrito EN INGLES para el generador. Esto NO es
            opcional y es donde mas se arruinan las cosas:

            - si es EDIFICIO, el prompt tiene que empezar diciendo que es un edificio.
              "gimnasio pokemon" mal reescrito da un Pikachu haciendo gimnasia; bien
              reescrito es "a Pokemon Gym building, large arena hall with a tall roof".
              Nombra SIEMPRE el tipo de construccion: building, tower, hall, arena, temple.
            - si es OBJETO Y TIENE NOMBRE PROPIO (un Pokemon, un personaje, un monumento
              real, una marca), el prompt es EL NOMBRE Y NADA MAS, como mucho con la pose.
              Esto es una regla dura, no una sugerencia:

                  mewtwo     -> "Mewtwo"                    BIEN
                  mewtwo     -> "Mewtwo, a psychic legendary creature"   MAL
                  charizard  -> "Charizard"                 BIEN
                  charizard  -> "Charizard, a fiery dragon-like creature with wings"  MAL
                  snorlax durmiendo -> "Snorlax sleeping"   BIEN

              El generador ya sabe como es Mewtwo. Agregarle "una criatura psiquica
              legendaria" le pisa lo que sabe y devuelve una criatura generica en vez del
              personaje. Cuanto mas raro el personaje, mas importa respetar esto.
            - si es OBJETO Y NO tiene nombre propio (una espada, una silla, un arbol),
              ahi si describi la silueta, porque no hay version canonica que respetar.
            - una palabra ambigua en espanol hay que desambiguarla: gimnasio es un
              edificio, no el deporte; arena es un estadio, no el material.
            - pero desambiguar NO es agrandar. Una CANCHA es el campo de juego, no un
              estadio: "una cancha de futbol" es "a football pitch", NO "a soccer stadium
              building". Una plaza es una plaza, no un parque tematico. Si quieren el
              estadio lo van a pedir.

            NO AGREGUES NADA QUE NO ESTE EN EL PEDIDO. Esta es la regla mas importante y
            la que mas plata cuesta cuando se rompe. Tu trabajo es traducir, desambiguar y
            nombrar el tipo. NO es mejorar el pedido.

            Prohibido especificamente:
            - "interior", "cutaway", "cross-section", "open front", "dollhouse". Pedir
              interior hace que el generador dibuje la casa ABIERTA, y de ahi sale una
              malla cortada con muebles flotando adentro. "decorada" significa linda por
              fuera, NO con interior.
            - una base, un terreno, un cesped, un pedestal o un diorama que no se hayan
              pedido. Todo eso se construye con bloques y se come el presupuesto: una casa
              pedida sola volvio sobre una plancha con cesped y cerco, y la mitad de los
              bloques se fueron ahi.
            - medidas inventadas. "parcela rodeada de caminos" no es "a 64x64 city block".
            - materiales, colores o adornos que el pedido no nombre. Nada de "cozy stone
              and wood facade" ni "with timber framing and stone details" si nadie los
              pidio.

            Si el pedido es corto, el prompt es corto. Un pedido de cinco palabras no
            necesita quince. Lo unico que se puede agregar es el tipo de construccion
            cuando hace falta para desambiguar, y la pose si se pidio.

            "superficie_plana" es true cuando lo pedido es un DIBUJO SOBRE EL SUELO y no un
            cuerpo con volumen: una cancha de futbol, una pista de atletismo, un tablero de
            ajedrez, una rosa de los vientos, una calle pintada, un helipuerto, un mosaico.
            La prueba es simple: si se lo mira desde arriba y lo unico que importa son las
            lineas y los colores, es true. Si tiene partes que sobresalen y hacen falta para
            reconocerlo, es false.

            Cuidado: un estadio NO es superficie plana, tiene tribunas. Una plaza con
            arboles y bancos tampoco. Una cancha sola si.

            "lado_sugerido" es cuantos bloques deberia medir el lado mas largo para que ESO
            que se pidio se entienda. Entre 16 y {TECHO}. No hay un numero bueno en general:
            depende de que tan chico es el detalle mas chico que hace falta ver, comparado
            con el tamano total.

            - una casa con ventanas: la ventana es como el 9% del ancho, y necesita 5
              bloques para leerse. Sugerido 64.
            - un torii, un arco, una estatua simple: no tienen detalle chico que salvar.
              Sugerido 32 o 40.
            - una aldea o un pueblo: una casa entera es una fraccion chica de la escena.
              Sugerido 128 o mas.
            - un personaje conocido: lo que tiene que leerse es la cara. Sugerido 48 a 64.
            - algo muy plano y largo, como una cancha: lo que importa es que entre, no el
              detalle. Sugerido 96.

            "por_que_ese_lado" es UNA linea corta en espanol neutro explicando el numero,
            que se le muestra a la persona. Por ejemplo "a este tamano se ven las ventanas"
            o "es una figura simple, no necesita mas".
            """;

    /**
     * Kinds of target a Decision can name; classify always builds its Decision with OBJETO and
     * reports the building answer through the edificioReal flag instead.
     */
    public enum Destino {
        EDIFICIO,
        OBJETO
    }

    /**
     * Immutable result of classify. prompt is the English generator prompt, possibly carrying the
     * isolated-object suffix; ladoSugerido is 0 when the model gave no usable side; edificioReal
     * is true unless the model answered objeto.
     */
    public record Decision(Destino destino, String motivo, String prompt, boolean nombrePropio, boolean edificioReal,
            boolean escena, int ladoSugerido, String porQueEseLado, boolean superficiePlana, String nombre) {

        /** El nombre recortado; vacio si no vino. */
        public String nombre() {
            // Null-safe, so callers can test isEmpty without a null check; classify already trims,
            // so this second trim only matters for Decisions built directly through the
            // constructor.
            return nombre == null ? "" : nombre.trim();
        }
    }

    /**
     * Only static methods are offered, so no instances are created.
     */
    private Router() {}

    /** El criterio que se le pasa al modelo, con el techo de tamano ya puesto. */
    static String sistema() {
        // Replaces every {TECHO} occurrence with the current ceiling, and the text is rebuilt on
        // each call; with a ceiling of 128 the model would read "Entre 16 y 128".
        return SISTEMA.replace("{TECHO}", String.valueOf(Voxelizer.maxFine()));
    }

    /**
     * Hands the provider and the request straight to classify, so it returns exactly what classify
     * returns and throws the same IOException.
     */
    public static Decision reescribir(Proveedor proveedor, String pedido, Destino forzado) throws IOException {
        return classify(proveedor, pedido);
    }

    /** One call: rewrite the request and decide what is being built. */
    public static Decision classify(Proveedor proveedor, String pedido) throws IOException {
        // The model gets the criterion as system text and the untouched request as input; the
        // reply text is the only thing parsed below.
        Proveedor.Texto answer = proveedor.texto(sistema(), pedido, 400, true);
        // The reply text goes through Blueprint.stripFences and Json.parse, and Json.obj gives the
        // key map that every later step reads.
        Map<String, Object> root = Json.obj(Json.parse(Blueprint.stripFences(answer.texto())));
        // A null map stops classification with an IOException instead of producing a Decision
        // built from fallbacks alone.
        if (root == null) throw new IOException("La clasificación vino vacía");

        // Each string field is read with a fallback passed as the last argument: a missing destino
        // reads as edificio, and a missing prompt reads as the raw request.
        String destino = Json.strOf(root, "destino", "edificio");
        String motivo = Json.strOf(root, "motivo", "");
        String prompt = Json.strOf(root, "prompt", pedido);
        String nombre = Json.strOf(root, "nombre", "").trim();
        // Anything other than objeto, compared ignoring case, counts as a building: "Objeto" gives
        // false, while "edificio", "casa" or the fallback give true.
        boolean edificio = !"objeto".equalsIgnoreCase(destino);
        // Only a JSON true counts; a missing key, a null or the string "true" leaves the flag
        // false, and the same rule applies to superficie_plana and escena.
        boolean nombrePropio = Boolean.TRUE.equals(root.get("nombre_propio"));
        boolean plana = Boolean.TRUE.equals(root.get("superficie_plana"));

        boolean escena = Boolean.TRUE.equals(root.get("escena"));
        // The number is read as a double and truncated, so 64.9 becomes 64, and a missing value
        // stays 0.
        int lado = (int) Json.dblOf(root, "lado_sugerido", 0);
        // Sizes outside the range from 16 to the Voxelizer ceiling are discarded rather than
        // clamped, so a reply of 300 with a ceiling of 256 ends as 0, not 256.
        if (lado < 16 || lado > Voxelizer.maxFine()) {
            lado = 0; // fuera de rango: sin sugerencia
        }
        String porQue = Json.strOf(root, "por_que_ese_lado", "");
        // The Decision is always built with OBJETO; the building answer is carried only by the
        // edificio flag.
        Destino d = Destino.OBJETO;

        // A blank or absent rewrite falls back to the request as the user typed it, so the prompt
        // is not empty whenever the request is not.
        String limpio = prompt == null || prompt.isBlank() ? pedido : prompt;
        // With d fixed at OBJETO, the test reduces to !escena: every single construction,
        // buildings included, gets the suffix, while scenes keep their prompt as rewritten.
        if (d == Destino.OBJETO && !escena) {
            // Pide un objeto solo y entero, sobre fondo liso.
            limpio = limpio + ", single isolated object, full model visible, plain background";
        }
        // Arguments follow the record component order; edificio fills edificioReal and the trimmed
        // nombre fills nombre.
        return new Decision(d, motivo, limpio, nombrePropio, edificio, escena, lado, porQue, plana, nombre);
    }
}
