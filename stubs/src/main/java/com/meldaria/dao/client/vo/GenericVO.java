// Stand-in for the ERP platform's legacy DAO value-object marker.
package com.meldaria.dao.client.vo;

import java.io.Serializable;

/**
 * Value object of a legacy entity; its public DBColumn fields carry the column values.
 */
public interface GenericVO extends Serializable {
}
