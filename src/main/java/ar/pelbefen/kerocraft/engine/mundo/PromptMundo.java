/*
 * Builds the text prompt sent to the image model that paints the flat top-down world map,
 * combining the user's request with a color legend generated from the drawable Suelo values.
 */
package ar.pelbefen.kerocraft.engine.mundo;

/** Arma el mensaje que se le manda al modelo para generar el dibujo plano del mundo */
public final class PromptMundo {

	private PromptMundo() {
	}

	/**
	 * Trims the request before inserting it, so a null request throws; legend lines follow the
	 * declaration order of Suelo.
	 */
	public static String de(String pedido) {
		StringBuilder leyenda = new StringBuilder();
		for (Suelo s : Suelo.values()) {
			if (s.dibujable()) {
				// %06X zero-pads rgb to six uppercase hex digits, so 0x00FF00 prints as #00FF00;
				// each line ends in a newline, which puts Rules: on its own line.
				leyenda.append("- ").append(s.color).append(String.format(" (#%06X)", s.rgb))
						.append(": ").append(s.significa).append('\n');
			}
		}
		// Trailing backslashes join text-block lines into one paragraph; the two %s take the
		// request and then the legend.
		return """
				A flat top-down terrain map, seen straight from above, for this world: %s

				THE REQUEST DECIDES THE SHAPES. \
				If it names a character, creature, object, symbol or letter, draw it BIG with the terrain itself: \
				the coastline of the land traces its silhouette, \
				and its inner details are drawn with the other terrain colors (lakes, forests, mountains, snow, desert). \
				It must be instantly recognizable from above, filling most of the canvas. \
				Only the parts the request does not describe are filled with natural geography.

				Paint it ONLY with these flat colors, one solid color per region:
				%s
				Rules:
				- Square image, full bleed.
				- Flat solid fills with clean borders. No shading, no shadows, no gradients, \
				no texture, no outlines in other colors, no 3D perspective.
				- No text, no labels, no compass, no frame, no grid, no legend.
				- Rivers are thin light blue lines.
				""".formatted(pedido.trim(), leyenda);
	}
}
