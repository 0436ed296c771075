package ar.pelbefen.kerocraft.engine.mundo;

/** Arma el mensaje que se le manda al modelo para generar el dibujo de las islas */
public final class PromptIslas {

	private PromptIslas() {
	}

	/** Sin cantidad fija de islas */
	public static String de(String pedido) {
		return de(pedido, 0);
	}

	/**
	 * "0" deja la cantidad libre, 1 pide una sola isla centrada y cualquier otro
	 * valor pide exactamente esa cantidad de islas.
	 */
	public static String de(String pedido, int cantidad) {
		String cuantas = switch (cantidad) {
		case 0 -> "";
		case 1 -> """
				Draw EXACTLY ONE single island, big and centered, filling most of the canvas.

				""";
		default -> "Draw EXACTLY " + cantidad + " separate islands, no more and no less," +
			" spread evenly over the canvas with similar sizes.\n\n";
			};
		return cuantas + """
				A flat top-down view, seen straight from above, of floating islands for this world: %s

				Each island is a separate shape, drawn with the colors it really has, as seen from directly above. \
				If the request names an object, character or symbol, each island IS that thing, drawn big, \
				clean and instantly recognizable from above, with its real colors.

				Rules:
				- The background is pure flat magenta #FF00FF everywhere that is not an island. \
				Never use magenta or pink inside an island.
				- Islands do not touch each other: leave clear magenta gaps between them.
				- Square image. Flat solid colors with clean borders. \
				No shading, no shadows, no gradients, no outlines, no 3D perspective.
				- No text, no labels, no frame, no grid, no legend.
				""".formatted(pedido.trim());
	}
}
