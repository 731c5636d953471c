package com.meldaria.model.entities.japeadapters;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.DynamicVOImpl;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.dao.DAOSyncException;
import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalObject;
import javax.ejb.FinderException;
import javax.ejb.RemoveException;

/**
 * Base of the adapters that serve the old local interfaces of the legacy entity beans over the
 * persistence layer's entities. An adapter is at once the local home (the instance bound in
 * JNDI) and the local object: each finder and create returns a new adapter of the same class that
 * holds one entity in {@link #japeEntity}.
 * <p>
 * Value objects are copied by name: a field of the value object matches the entity property of
 * the same name in upper case, or the path given for it by {@link #getExternalFields()}.
 */
public abstract class Adapter {

	/** The entity this adapter stands for; null on the instance that serves as home. */
	protected PersistentLocalEntity japeEntity;

	/**
	 * Condition added to every finder of the adapter, or null.
	 */
	protected abstract String getDefaultFilter();

	/**
	 * Value-object fields read from related entities: field name to property path (e.g.
	 * "Executante.CODGRUPO"), or null.
	 */
	protected abstract Map<String, String> getExternalFields();

	/**
	 * Every entity of the given name that passes the default filter.
	 */
	protected Collection findAll(String entityName) throws FinderException {
		return findGeneric(entityName, null, null, null);
	}

	/**
	 * The entities matching the where clause (with "this." for the entity and "?" for the
	 * parameters) and the default filter, as adapters of this class.
	 */
	protected Collection findGeneric(String entityName, String where, Object[] params, String orderBy) throws FinderException {
		try {
			String filter = getDefaultFilter();
			StringBuffer criteria = new StringBuffer();
			if (filter != null && filter.trim().length() > 0) {
				criteria.append('(').append(filter).append(')');
			}
			if (where != null && where.trim().length() > 0) {
				if (criteria.length() > 0) {
					criteria.append(" AND ");
				}
				criteria.append('(').append(where).append(')');
			}
			FinderWrapper finder = new FinderWrapper(entityName, criteria.toString());
			finder.setFinderArguments(params == null ? new Object[0] : params);
			if (orderBy != null) {
				finder.setOrderBy(orderBy);
			}
			Collection result = new ArrayList();
			for (Iterator ite = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder).iterator(); ite.hasNext();) {
				Adapter adp = getClass().getDeclaredConstructor().newInstance();
				adp.japeEntity = (PersistentLocalEntity) ite.next();
				result.add(adp);
			}
			return result;
		} catch (FinderException e) {
			throw e;
		} catch (Exception e) {
			FinderException error = new FinderException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * A value object of the given class with the entity's current values.
	 */
	protected <T extends GenericVO> T fillGenericVO(Class<T> voClass) {
		try {
			DynamicVO japeVO = japeEntity.getValueObject();
			Map<String, String> external = getExternalFields();
			T vo = voClass.getDeclaredConstructor().newInstance();
			for (Field field : voClass.getFields()) {
				if (Modifier.isStatic(field.getModifiers())) {
					continue;
				}
				String path = external == null ? null : external.get(field.getName());
				String name = path != null ? path : field.getName().toUpperCase();
				if (path == null && !japeVO.containsProperty(name)) {
					continue;
				}
				Object value = japeVO.getProperty(name);
				if (DBColumn.class.isAssignableFrom(field.getType())) {
					DBColumn column = (DBColumn) field.get(vo);
					if (column == null) {
						column = new DBColumn(Object.class);
						field.set(vo, column);
					}
					column.loadData(value);
				} else {
					Object converted = DBColumn.convert(value, field.getType());
					if (converted != null || !field.getType().isPrimitive()) {
						field.set(vo, converted);
					}
				}
			}
			return vo;
		} catch (InvocationTargetException e) {
			throw new IllegalStateException(e.getTargetException().getMessage(), e.getTargetException());
		} catch (Exception e) {
			throw new IllegalStateException("Erro ao montar " + voClass.getName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Copies the value object's filled fields into the entity's value object (fields the value
	 * object leaves empty keep the entity's values).
	 */
	protected void fillDynamicVO(GenericVO vo, DynamicVO japeVO) throws Exception {
		copyToDynamicVO(vo, japeVO, false);
	}

	public GenericVO getValueObjectByType(Class voClass) {
		return fillGenericVO(voClass);
	}

	/**
	 * Saves the value object's fields over the entity (empty fields are saved empty; the key and
	 * the fields of related entities are not changed).
	 */
	public void setValueObject(GenericVO vo) throws DAOSyncException {
		try {
			DynamicVO japeVO = japeEntity.getValueObject();
			copyToDynamicVO(vo, japeVO, true);
			japeEntity.setValueObject((EntityVO) japeVO);
		} catch (Exception e) {
			throw new DAOSyncException(e.getMessage(), e);
		}
	}

	public void remove() throws RemoveException, EJBException {
		try {
			japeEntity.remove();
		} catch (Exception e) {
			RemoveException error = new RemoveException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Removes the entity of the given key (through the adapter's findByPrimaryKey).
	 */
	public void remove(Object primaryKey) throws RemoveException, EJBException {
		try {
			Object local = getClass().getMethod("findByPrimaryKey", primaryKey.getClass()).invoke(this, primaryKey);
			((EJBLocalObject) local).remove();
		} catch (InvocationTargetException e) {
			RemoveException error = new RemoveException(e.getTargetException().getMessage());
			error.initCause(e.getTargetException());
			throw error;
		} catch (RemoveException e) {
			throw e;
		} catch (Exception e) {
			RemoveException error = new RemoveException(e.getMessage());
			error.initCause(e);
			throw error;
		}
	}

	public boolean isIdentical(EJBLocalObject obj) throws EJBException {
		return obj != null && obj.getClass() == getClass() && ((EJBLocalObject) this).getPrimaryKey().equals(obj.getPrimaryKey());
	}

	private void copyToDynamicVO(GenericVO vo, DynamicVO japeVO, boolean copyNulls) throws Exception {
		Map<String, String> external = getExternalFields();
		String table = japeVO instanceof DynamicVOImpl && ((DynamicVOImpl) japeVO).getMetaData() != null
				? ((DynamicVOImpl) japeVO).getMetaData().getTableName() : null;
		for (Field field : vo.getClass().getFields()) {
			if (Modifier.isStatic(field.getModifiers()) || (external != null && external.containsKey(field.getName()))) {
				continue;
			}
			String name = field.getName().toUpperCase();
			if (table != null && !JapeSession.columnExists(table, name)) {
				continue;
			}
			if (table != null && copyNulls && ((DynamicVOImpl) japeVO).getMetaData().isKeyField(name)) {
				continue;
			}
			Object value = field.get(vo);
			if (value instanceof DBColumn) {
				value = ((DBColumn) value).getData();
			}
			if (value instanceof Boolean) {
				value = ((Boolean) value).booleanValue() ? "S" : "N";
			} else if (value instanceof Number && !(value instanceof java.math.BigDecimal)) {
				value = new java.math.BigDecimal(value.toString());
			}
			if (value != null || copyNulls) {
				japeVO.setProperty(name, value);
			}
		}
	}
}
