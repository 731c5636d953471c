// Stand-in for the ERP platform's dynamic value object (an entity row as named properties, with relations).
package br.com.meldaria.jape.vo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;

/**
 * An entity row as named properties. Names may be paths through the entity's relations, e.g.
 * {@code "Parceiro.NOMEPARC"}; relations come with {@link #asDymamicVO(String)} and
 * {@link #asCollection(String)}.
 */
public interface DynamicVO extends EntityVO {

	/** Name of the entity this value object belongs to (null when detached from any entity). */
	String getValueObjectID();

	Object getProperty(String name);

	void setProperty(String name, Object value);

	boolean containsProperty(String name);

	/** The properties held, as name/value pairs. */
	java.util.Iterator<VOProperty> iterator();

	/** Names of the properties held (columns and transient properties). */
	Collection<String> getPropertyNames();

	BigDecimal asBigDecimal(String name);

	BigDecimal asBigDecimalOrZero(String name);

	String asString(String name);

	Timestamp asTimestamp(String name);

	int asInt(String name);

	long asLong(String name);

	double asDouble(String name);

	/** "S", "true" and non-zero numbers are true. */
	boolean asBoolean(String name);

	/** The related row named by a reference of the entity (or a path of references). */
	DynamicVO asDymamicVO(String relationName);

	/** The detail rows named by a collection of the entity. */
	Collection<DynamicVO> asCollection(String relationName);

	/** Forgets the related rows already loaded, so the next access reads them again. */
	void clearReferences();

	/** A copy of the properties and key (not of the loaded relations), same entity. */
	DynamicVO buildClone();

	/** Copies the entity's persistent properties (columns) into the target. */
	void copyPersistentPropertiesTo(DynamicVO target);

	/** The row this object was loaded from or created as ({@code EntityPrimaryKey}); null when new. */
	Object getPrimaryKey();

	/** Sets the row identity; null detaches the object so it can be created as a new row. */
	void setPrimaryKey(Object primaryKey);

	/** Whether properties that are not columns of the entity may be set. */
	void setAceptTransientProperties(boolean accept);

	/** This same object seen through an entity VO interface (its getters and setters map to the properties). */
	<T> T wrapInterface(Class<T> voInterface);
}
