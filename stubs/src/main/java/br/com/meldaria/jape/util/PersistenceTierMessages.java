// Stand-in for the ERP platform's persistence-tier messages (warnings listeners leave for the service's response).
package br.com.meldaria.jape.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Messages pushed by listeners during the current thread's work, popped by the service that reports them. */
public class PersistenceTierMessages {

	/** A message and the key that identifies its kind. */
	public static class Message {
		private final String message;
		private final String key;

		public Message(String message, String key) {
			this.message = message;
			this.key = key;
		}

		public String getMessage() {
			return message;
		}

		public String getKey() {
			return key;
		}

		public String toString() {
			return message;
		}
	}

	private static final PersistenceTierMessages SINGLETON = new PersistenceTierMessages();

	private final ThreadLocal<List<Message>> messages = new ThreadLocal<List<Message>>() {
		protected List<Message> initialValue() {
			return new ArrayList<Message>();
		}
	};

	public static PersistenceTierMessages getSingleton() {
		return SINGLETON;
	}

	public void pushMessage(Message message) {
		messages.get().add(message);
	}

	/** The messages pushed so far on this thread; they are removed. */
	public Collection<Message> popMessages() {
		List<Message> result = new ArrayList<Message>(messages.get());
		messages.get().clear();
		return result;
	}
}
