// Stand-in for the ERP platform's auto-link processor (turns web addresses in a text into HTML links).
package br.com.meldaria.modelcore.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns the web addresses of a text (http://, https://, www.) into HTML links.
 */
public class AutoLinkProcessor {

	private static final Pattern URL = Pattern.compile("(?i)\\b((?:https?://|www\\.)[^\\s<>\"']+)");

	/**
	 * @return the text with each address wrapped in {@code <a href="..." target="_blank">}; addresses
	 *         starting with www. get http://. Null stays null.
	 */
	public static String generateLinks(String texto) {
		if (texto == null) {
			return null;
		}
		Matcher m = URL.matcher(texto);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String url = m.group(1);
			String resto = "";
			while (url.length() > 0 && ".,;:!?)".indexOf(url.charAt(url.length() - 1)) >= 0) {
				resto = url.charAt(url.length() - 1) + resto;
				url = url.substring(0, url.length() - 1);
			}
			String href = url.toLowerCase().startsWith("www.") ? "http://" + url : url;
			m.appendReplacement(sb, Matcher.quoteReplacement("<a href=\"" + href + "\" target=\"_blank\">" + url + "</a>" + resto));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
