// Stand-in for the ERP platform's colour palette (hands out distinct display colours in turn).
package br.com.meldaria.colorpalette;

/**
 * Hands out a fixed sequence of distinct colours, as hexadecimal RGB strings without prefix,
 * starting over once all were used.
 */
public class ColorPalette {

	private static final String[] COLORS = { "3366cc", "dc3912", "ff9900", "109618", "990099", "0099c6", "dd4477", "66aa00", "b82e2e",
			"316395", "994499", "22aa99", "aaaa11", "6633cc", "e67300", "8b0707", "651067", "329262", "5574a6", "3b3eac" };

	private int next;

	/**
	 * @return the next colour of the palette as a hexadecimal RGB string (e.g. "3366cc").
	 */
	public String getNextColor() {
		String color = COLORS[next % COLORS.length];
		next++;
		return color;
	}
}
