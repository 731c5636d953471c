// Stand-in for the ERP platform's table data source contract (marker implemented by table facades).
package br.com.meldaria.mge.table.client;

/**
 * Marker for beans that serve table data to the platform's table component.
 */
public interface TableDataSource {
}
