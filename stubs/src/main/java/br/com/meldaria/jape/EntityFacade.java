// Stand-in for the ERP platform's entity facade (persistence over H2).
package br.com.meldaria.jape;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;

/**
 * Entry point of the persistence: entities by name (see the entity definitions), finders, value objects,
 * and the JDBC wrapper over the current session's connection.
 */
public class EntityFacade {

	/** Describes the data source: dialect 0 is Oracle (H2 in Oracle mode). */
	public static class DSDescriptor {
		public int getDialect() {
			return JdbcWrapper.ORACLE_DIALECT;
		}
	}

	private static final DSDescriptor DS_DESCRIPTOR = new DSDescriptor();

	public EntityFacade() {
	}

	public JdbcWrapper getJdbcWrapper() {
		return new JdbcWrapper();
	}

	/** The wrapper for an entity's data source (all entities share the one database). */
	public JdbcWrapper getJdbcWrapper(String entityName) {
		return new JdbcWrapper();
	}

	public DSDescriptor getDSDescriptor() {
		return DS_DESCRIPTOR;
	}

	public EntityDAO getDAOInstance(String entityName) {
		return EntityDAO.getInstance(entityName);
	}

	// ------------------------------------------------------------------ value objects

	/** A new value object of the entity with the columns' default values. */
	public DynamicVO getDefaultValueObjectInstance(String entityName) throws Exception {
		return EntityDAO.getInstance(entityName).getDefaultValueObjectInstance();
	}

	public <T> T getDefaultValueObjectInstance(String entityName, Class<T> voInterface) throws Exception {
		return getDefaultValueObjectInstance(entityName).wrapInterface(voInterface);
	}

	// ------------------------------------------------------------------ by key

	/**
	 * The entity's row with the given key: an {@code EntityPrimaryKey}, an {@code Object[]} in key order or the
	 * value of a single-column key. Fails with {@link javax.ejb.ObjectNotFoundException} when there is none.
	 */
	public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object key) throws Exception {
		return EntityDAO.getInstance(entityName).getEntity(key);
	}

	/** The value object of the row with the given key; {@link javax.ejb.ObjectNotFoundException} when there is none. */
	public DynamicVO findEntityByPrimaryKeyAsVO(String entityName, Object key) throws Exception {
		return EntityDAO.getInstance(entityName).findByPrimaryKeyRequired(key);
	}

	public <T> T findEntityByPrimaryKeyAsVO(String entityName, Object key, Class<T> voInterface) throws Exception {
		return findEntityByPrimaryKeyAsVO(entityName, key).wrapInterface(voInterface);
	}

	// ------------------------------------------------------------------ finders

	/** The finder's rows within the entity's criteria (see the entity definitions), when it has one. */
	private static List<DynamicVO> find(FinderWrapper finder) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(finder.getEntityName());
		String criteria = dao.getMetaData().getCriteria();
		String where = finder.getWhere();
		if (criteria == null) {
			return dao.find(finder);
		}
		finder.setWhere(where == null || where.trim().length() == 0 ? criteria : "(" + criteria + ") AND (" + where + ")");
		try {
			return dao.find(finder);
		} finally {
			finder.setWhere(where);
		}
	}

	public Collection<PersistentLocalEntity> findByDynamicFinder(FinderWrapper finder) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(finder.getEntityName());
		List<PersistentLocalEntity> result = new ArrayList<PersistentLocalEntity>();
		for (DynamicVO vo : find(finder)) {
			result.add(dao.getEntityFor(vo));
		}
		return result;
	}

	public Collection<DynamicVO> findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
		return new ArrayList<DynamicVO>(find(finder));
	}

	public <T> Collection<T> findByDynamicFinderAsVO(FinderWrapper finder, Class<T> voInterface) throws Exception {
		List<T> result = new ArrayList<T>();
		for (DynamicVO vo : find(finder)) {
			result.add(vo.wrapInterface(voInterface));
		}
		return result;
	}

	// ------------------------------------------------------------------ writes

	/** Creates a row from the value object (listeners fire); the value object receives the key and defaults. */
	public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws Exception {
		EntityDAO dao = EntityDAO.getInstance(entityName);
		DynamicVO dvo = asEntityVO(entityName, vo);
		dao.insert(dvo);
		return dao.getEntityFor(dvo);
	}

	/** A value object of another entity (or detached) is copied into one of this entity before it is created. */
	private static DynamicVO asEntityVO(String entityName, EntityVO vo) {
		DynamicVOImpl impl = DynamicVOImpl.unwrap(vo);
		if (entityName.equals(impl.getEntityName())) {
			return (DynamicVO) vo;
		}
		DynamicVO copy = DynamicVOImpl.newInstance(entityName);
		for (String prop : impl.getPropertyNames()) {
			copy.setProperty(prop, impl.getProperty(prop));
		}
		copy.setAceptTransientProperties(impl.isAceptTransientProperties());
		return copy;
	}

	/** Removes the row with the given key (listeners fire); {@link javax.ejb.ObjectNotFoundException} when there is none. */
	public void removeEntity(String entityName, Object key) throws Exception {
		EntityDAO.getInstance(entityName).delete(key);
	}

	/** Removes every row the finder selects (listeners fire for each); answers how many. */
	public int removeByCriteria(FinderWrapper finder) throws Exception {
		return EntityDAO.getInstance(finder.getEntityName()).removeByCriteria(finder);
	}

	/** The stand-in keeps no per-session entity cache; nothing to clear. */
	public void clearSessionCache(String entityName) {
	}
}
