// Stand-in for the ERP platform's link to the licence server (no licence server here: no count).
package br.com.meldaria.sascomm;

/**
 * Asks the licence server how many licences a resource has. This installation has no licence
 * server, so there is never an answer.
 */
public class SASComm {

	/**
	 * @return the number of licences of the resource, or null when the licence server gives no
	 *         answer - always, here.
	 */
	public static Integer getLicensesByResource(Integer codigoRecurso) {
		return null;
	}
}
