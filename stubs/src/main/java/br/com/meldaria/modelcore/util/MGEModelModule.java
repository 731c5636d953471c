// Stand-in for the ERP platform's module contract (remote business interface of a model module).
package br.com.meldaria.modelcore.util;

import javax.ejb.EJBObject;

/**
 * Remote business interface of a module of the platform's model layer.
 */
public interface MGEModelModule extends EJBObject {
}
