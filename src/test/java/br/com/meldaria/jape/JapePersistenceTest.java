package br.com.meldaria.jape;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.ObjectNotFoundException;
import javax.transaction.Transaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

/** The persistence rules the jobs rest on: listeners on save, finder and named parameters, rollback. */
class JapePersistenceTest {

	@BeforeAll
	static void database() {
		System.setProperty("mgeserv.db.url", "jdbc:h2:mem:jape;DB_CLOSE_DELAY=-1;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH");
	}

	private static DynamicVO novoCabecalho(EntityFacade facade, String descricao) throws Exception {
		DynamicVO cab = facade.getDefaultValueObjectInstance("TesteCabecalho");
		cab.setProperty("DESCRICAO", descricao);
		facade.createEntity("TesteCabecalho", (EntityVO) cab);
		return cab;
	}

	@Test
	void listenersFireWithOldAndNewValuesOnSave() throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		RegistroEventosListener.EVENTOS.clear();
		DynamicVO cab = novoCabecalho(facade, "Primeira");
		BigDecimal nuCab = cab.asBigDecimal("NUCAB");
		assertEquals(List.of("beforeInsert " + nuCab, "afterInsert A"), RegistroEventosListener.EVENTOS);

		PersistentLocalEntity entity = facade.findEntityByPrimaryKey("TesteCabecalho", nuCab);
		DynamicVO vo = entity.getValueObject();
		vo.setProperty("DESCRICAO", "Segunda");
		entity.setValueObject((EntityVO) vo);
		assertEquals("beforeUpdate Primeira -> Segunda (old VO Primeira)", RegistroEventosListener.EVENTOS.get(2));
		assertEquals("afterUpdate true", RegistroEventosListener.EVENTOS.get(3));
		// the change the listener made in beforeUpdate is saved with the row
		assertEquals("M", facade.findEntityByPrimaryKeyAsVO("TesteCabecalho", nuCab).asString("STATUS"));

		// a listener failure leaves the row as it was
		vo.setProperty("DESCRICAO", "RECUSAR");
		assertThrows(PersistenceException.class, () -> entity.setValueObject((EntityVO) vo));
		assertEquals("Segunda", facade.findEntityByPrimaryKeyAsVO("TesteCabecalho", nuCab).asString("DESCRICAO"));

		// details are numbered within their header and reached through the relations
		for (String valor : new String[] { "10.50", "4.50" }) {
			DynamicVO item = facade.getDefaultValueObjectInstance("TesteItem");
			item.setProperty("NUCAB", nuCab);
			item.setProperty("VALOR", new BigDecimal(valor));
			facade.createEntity("TesteItem", (EntityVO) item);
			assertEquals("Segunda", item.asString("TesteCabecalho.DESCRICAO"));
		}
		Collection<DynamicVO> itens = facade.findEntityByPrimaryKeyAsVO("TesteCabecalho", nuCab).asCollection("TesteItem");
		List<BigDecimal> seqs = new ArrayList<BigDecimal>();
		for (DynamicVO item : itens) {
			seqs.add(item.asBigDecimal("SEQ"));
		}
		assertEquals(List.of(BigDecimal.ONE, new BigDecimal(2)), seqs);

		facade.removeEntity("TesteCabecalho", new Object[] { nuCab });
		assertTrue(RegistroEventosListener.EVENTOS.contains("beforeDelete " + nuCab));
		assertThrows(ObjectNotFoundException.class, () -> facade.findEntityByPrimaryKeyAsVO("TesteCabecalho", nuCab));
		assertTrue(facade.findByDynamicFinderAsVO(new FinderWrapper("TesteItem", "this.NUCAB = ?", nuCab)).isEmpty());
	}

	@Test
	void finderAndNativeSqlTakeTheirParameters() throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		BigDecimal a = novoCabecalho(facade, "Finder A").asBigDecimal("NUCAB");
		BigDecimal b = novoCabecalho(facade, "Finder B").asBigDecimal("NUCAB");

		FinderWrapper finder = new FinderWrapper("TesteCabecalho", "this.DESCRICAO LIKE ? AND this.NUCAB >= ?", "Finder%", a);
		finder.setOrderBy("this.NUCAB DESC");
		List<BigDecimal> achados = new ArrayList<BigDecimal>();
		for (DynamicVO vo : facade.findByDynamicFinderAsVO(finder)) {
			achados.add(vo.asBigDecimal("NUCAB"));
		}
		assertEquals(List.of(b, a), achados);

		JdbcWrapper jdbc = facade.getJdbcWrapper();
		jdbc.openSession();
		try {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCRICAO FROM TSTCAB WHERE NUCAB = :NUCAB AND DESCRICAO <> 'x:y' AND STATUS = ?");
			sql.setNamedParameter("NUCAB", b);
			sql.addParameter("A");
			ResultSet rs = sql.executeQuery();
			assertTrue(rs.next());
			assertEquals("Finder B", rs.getString(1));
			NativeSql.releaseResources(sql);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	@Test
	void rollbackUndoesTheTransaction() throws Exception {
		EntityFacade facade = EntityFacadeFactory.getDWFFacade();
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			Transaction tx = hnd.beginTransaction();
			novoCabecalho(facade, "Desfeito");
			tx.rollback();

			hnd.execWithTX(() -> novoCabecalho(facade, "Gravado"));
			hnd.execWithTX(() -> {
				novoCabecalho(facade, "Gravado");
				throw new JapeSession.CanceledTransactionException();
			});
		} finally {
			JapeSession.close(hnd);
		}
		assertTrue(facade.findByDynamicFinderAsVO(new FinderWrapper("TesteCabecalho", "this.DESCRICAO = ?", "Desfeito")).isEmpty());
		assertEquals(1, facade.findByDynamicFinderAsVO(new FinderWrapper("TesteCabecalho", "this.DESCRICAO = ?", "Gravado")).size());
	}
}
