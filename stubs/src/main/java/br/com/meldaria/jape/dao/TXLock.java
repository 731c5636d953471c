// Stand-in for the ERP platform's transaction lock (a named resource locked until the current transaction ends).
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;

import br.com.meldaria.jape.core.JapeSession;

/**
 * Locks a named resource by locking its row in the platform table TSILCK (created on first use of the
 * resource name); the database releases the lock when the transaction commits or rolls back.
 */
public class TXLock {

	private static final TXLock SINGLETON = new TXLock();

	public static TXLock getSingleton() {
		return SINGLETON;
	}

	public void lockResource(String resource) throws Exception {
		Connection conn = JapeSession.getConnection();
		try (PreparedStatement ps = conn.prepareStatement("MERGE INTO TSILCK (RECURSO) KEY (RECURSO) VALUES (?)")) {
			ps.setString(1, resource);
			ps.executeUpdate();
		}
		try (PreparedStatement ps = conn.prepareStatement("SELECT RECURSO FROM TSILCK WHERE RECURSO = ? FOR UPDATE")) {
			ps.setString(1, resource);
			ps.executeQuery().close();
		}
	}
}
