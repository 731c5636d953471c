package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.ws.ServiceContext;

import java.rmi.RemoteException;

import javax.ejb.EJBObject;

/**
 * Remote interface of the SLA time recalculation, returned by RecalculoTempoSlaSPHome.create(). The
 * request and the reply travel in the ServiceContext.
 */
public interface RecalculoTempoSlaSP extends EJBObject {

	public void recalcular(ServiceContext ctx) throws MGEModelException, RemoteException;

}
