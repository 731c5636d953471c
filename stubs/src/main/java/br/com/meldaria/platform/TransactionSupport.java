// Stand-in for the application server's container-managed transactions (over the persistence session).
package br.com.meldaria.platform;

import java.util.ArrayDeque;
import java.util.Deque;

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
			} else if (!success) {
				setRollbackOnly();
			}
		} finally {
			JapeSession.close(f.handle);
		}
	}

	/** Marks the running transaction so that it rolls back when its call ends. */
	public static void setRollbackOnly() {
		for (Frame f : FRAMES.get()) {
			if (f.tx != null) {
				f.rollbackOnly = true;
				return;
			}
		}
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
