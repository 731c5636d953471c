// Stand-in for the ERP platform's e-mail model processor (fills the model's variables).
package br.com.meldaria.modelcore.comercial.processors;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns an e-mail model into a message: each {@code ${name}} or {@code $name} of a variable of the
 * environment is replaced by its value (unknown variables stay as written). A first line
 * {@code Assunto: text} gives the subject and is not part of the body. Models here carry no inline
 * images.
 */
public class EMailProcessor {

	private static final Pattern VARIAVEL = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

	/**
	 * An attachment or inline image of a message.
	 */
	public static class Attachment {

		private final String fileName;
		private final byte[] data;
		private final String mimeType;

		public Attachment(String fileName, byte[] data, String mimeType) {
			this.fileName = fileName;
			this.data = data;
			this.mimeType = mimeType;
		}

		public String getFileName() {
			return fileName;
		}

		public byte[] getData() {
			return data;
		}

		public String getMimeType() {
			return mimeType;
		}
	}

	/**
	 * A processed message.
	 */
	public static class Message {

		private final String subject;
		private final String body;
		private final Map<String, Attachment> images = new LinkedHashMap<String, Attachment>();

		public Message(String subject, String body) {
			this.subject = subject;
			this.body = body;
		}

		public String getSubject() {
			return subject;
		}

		public String getBody() {
			return body;
		}

		/** @return the inline images by content id. */
		public Map<String, Attachment> getImages() {
			return images;
		}
	}

	private final EnvironmentProcessor environment;

	public EMailProcessor(EnvironmentProcessor environment) {
		this.environment = environment;
	}

	/**
	 * @return the message of the model (empty body for an empty model).
	 */
	public Message process(String modelo) {
		if (modelo == null) {
			return new Message(null, "");
		}
		String texto = substituir(modelo);
		String assunto = null;
		String primeira = texto.split("\\r?\\n", 2)[0];
		if (primeira.regionMatches(true, 0, "Assunto:", 0, 8)) {
			assunto = primeira.substring(8).trim();
			int fim = texto.indexOf('\n');
			texto = fim < 0 ? "" : texto.substring(fim + 1);
		}
		return new Message(assunto, texto);
	}

	private String substituir(String modelo) {
		Matcher m = VARIAVEL.matcher(modelo);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String nome = m.group(1) != null ? m.group(1) : m.group(2);
			String valor = environment == null ? null : environment.getVariable(nome);
			m.appendReplacement(sb, Matcher.quoteReplacement(valor != null ? valor : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}
}
