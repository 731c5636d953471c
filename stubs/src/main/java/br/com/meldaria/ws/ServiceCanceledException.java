// Stand-in for the ERP platform's exception that ends a service call the user canceled.
package br.com.meldaria.ws;

public class ServiceCanceledException extends Exception {

	private static final long serialVersionUID = 1L;

	public ServiceCanceledException() {
		super();
	}
}
