package ar.pelbefen.kerocraft.engine.mundo;

/**
 * Los suelos/biomas con los que pinta el mapa plano el modelo generador.
 */
public enum Suelo {
	AGUA_PROFUNDA(0x1B3F8B, "deep navy blue", "open sea"),
	AGUA(0x3D8FE0, "light blue", "shallow water, lakes and rivers"),
	PRADERA(0x8CC63F, "light green", "grassland and meadows"),
	BOSQUE(0x2E6B30, "dark green", "forest"),
	DESIERTO(0xE8C872, "sand yellow", "desert and dunes"),
	MONTANA(0x8A8A8A, "gray", "rocky mountains and hills"),
	NIEVE(0xF5F7FA, "white", "snow on the highest peaks"),
	/** No la dibuja el modelo: "Relieve" la pone en la tierra baja pegada al mar. */
	PLAYA(0, null, null),
	/** No la pinta el modelo: el mundo se las encuentra solo donde quedan
	 * angostas (ver "Relieve", donde esta el grosor). */
	RIO(0, null, null);

	/** Mientras "values()" copia la matriz cada vez que lo llamas, lo arrastra solo una vez y de esa manera es mas eficiente. */
	private static final Suelo[] TODOS = Suelo.values();

	/** Color con el que se pinta en el mapa plano que se manda al modelo. 0 = interno. */
	public final int rgb;
	/** Nombre de ese color que se le manda al modelo, null = interno. */
	final String color;
	/** Que representa ese color, tambien se le manda al modelo. */
	final String significa;

	Suelo(int rgb, String color, String significa) {
		this.rgb = rgb;
		this.color = color;
		this.significa = significa;
	}

	/** Si se ofrece al modelo como opcion pintable del mapa plano. */
	public boolean dibujable() {
		return color != null;
	}

	/** Si este suelo es agua. */
	public boolean agua() {
		return this == AGUA || this == AGUA_PROFUNDA || this == RIO;
	}

	public static Suelo de(int indice) {
		return TODOS[indice];
	}
}
