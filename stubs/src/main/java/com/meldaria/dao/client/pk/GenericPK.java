// Stand-in for the ERP platform's legacy DAO primary-key marker.
package com.meldaria.dao.client.pk;

import java.io.Serializable;

/**
 * Primary key of a legacy entity bean; its public fields are the key columns.
 */
public interface GenericPK extends Serializable {
}
