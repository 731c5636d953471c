// Stand-in for the ERP platform's digital signature manager contract.
package br.com.meldaria.modelcore.assinaturadigital;

import br.com.meldaria.ws.ServiceContext;

/**
 * A module's handler for signature requests and revocations coming from the platform's signature
 * screen. params carries the module's own description of the documents involved.
 */
public interface ISignatureManager {

	void requestSignature(ServiceContext ctx, String message, String params) throws Exception;

	void revokeSignature(ServiceContext ctx, String message, String params) throws Exception;
}
