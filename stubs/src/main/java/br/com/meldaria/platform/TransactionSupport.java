// Stand-in for the application server's container-managed transactions (over the persistence session).
package br.com.meldaria.platform;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

import javax.transaction.Status;
import javax.transaction.Transaction;

import br.com.meldaria.jape.core.JapeSession;

/**
 * Transaction attribute Required: a business call of a session bean opens a persistence session
 * and, when none is running on the thread, a transaction; the call that began it commits at its
 * end, or rolls back when the bean set rollback-only or failed with a system exception. Calls made
 * while a transaction runs join it.
 */
public final class TransactionSupport {

	private static final class Frame {
		JapeSession.SessionHandle handle;
		Transaction tx;
		boolean rollbackOnly;
		/** The transaction a call joined (for a call made inside a transaction of execWithTX, that one). */
		Transaction joined;
	}

	private static final ThreadLocal<Deque<Frame>> FRAMES = ThreadLocal.withInitial(ArrayDeque::new);

	private TransactionSupport() {
	}

	/** Starts (or joins) the transaction of a call; the result goes to {@link #end(Object, boolean)}. */
	public static Object begin() throws Exception {
		Frame f = new Frame();
		f.handle = JapeSession.open();
		if (!f.handle.isTransactionActive()) {
			f.tx = f.handle.beginTransaction();
		} else {
			f.joined = f.handle.getCurrentTransaction();
		}
		FRAMES.get().push(f);
		return f;
	}

	/** Ends a call: the frame that began the transaction commits it (or rolls it back). */
	public static void end(Object frame, boolean success) throws Exception {
		Frame f = (Frame) frame;
		Deque<Frame> frames = FRAMES.get();
		frames.remove(f);
		try {
			if (f.tx != null) {
				// a transaction the call already ended itself is left as it is
				if (f.tx.getStatus() == Status.STATUS_ACTIVE) {
					if (success && !f.rollbackOnly) {
						f.tx.commit();
					} else {
						f.tx.rollback();
					}
				}
			} else if (!success && !doomJoined(f, ownTransactions())) {
				setRollbackOnly();
			}
		} finally {
			JapeSession.close(f.handle);
		}
	}

	/** Marks the running transaction so that it rolls back when its call ends. */
	public static void setRollbackOnly() {
		Set<Transaction> own = ownTransactions();
		for (Frame f : FRAMES.get()) {
			if (doomJoined(f, own)) {
				return;
			}
			if (f.tx != null) {
				f.rollbackOnly = true;
				return;
			}
		}
	}

	/** The transactions begun by the container's calls on this thread. */
	private static Set<Transaction> ownTransactions() {
		Set<Transaction> own = new HashSet<Transaction>();
		for (Frame f : FRAMES.get()) {
			if (f.tx != null) {
				own.add(f.tx);
			}
		}
		return own;
	}

	/**
	 * A call made inside a transaction the code began itself within the container's one (execWithTX,
	 * a savepoint) dooms only that one: it is rolled back. Answers whether the frame was such a call.
	 */
	private static boolean doomJoined(Frame f, Set<Transaction> own) {
		// only a transaction nested in a container transaction (a savepoint) is doomed on its own
		if (f.tx != null || f.joined == null || own.isEmpty() || own.contains(f.joined)) {
			return false;
		}
		try {
			if (f.joined.getStatus() == Status.STATUS_ACTIVE) {
				f.joined.setRollbackOnly();
			}
		} catch (Exception e) {
			throw new IllegalStateException(e.getMessage(), e);
		}
		return true;
	}

	public static boolean isRollbackOnly() {
		for (Frame f : FRAMES.get()) {
			if (f.tx != null) {
				return f.rollbackOnly;
			}
		}
		return false;
	}
}
