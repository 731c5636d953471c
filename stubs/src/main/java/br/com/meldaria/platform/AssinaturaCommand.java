// Stand-in for the ERP platform's digital signature screen: hands a signature request or revocation to the module's manager registered for the document type.
package br.com.meldaria.platform;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.assinaturadigital.DigitalSignatureManager;
import br.com.meldaria.modelcore.assinaturadigital.ISignatureManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

/**
 * {@code assinatura solicitar|revogar <tipo> <params.json> [mensagem]}: the manager registered for
 * the type of document (e.g. OS) gets the request or the revocation, with the JSON text of the
 * file as its params, in a service call of the logged-in user.
 */
final class AssinaturaCommand {

	private AssinaturaCommand() {
	}

	static int run(String[] args, PrintStream out) throws Exception {
		if (args.length < 4 || !("solicitar".equals(args[1]) || "revogar".equals(args[1]))) {
			throw new IllegalArgumentException("uso: assinatura solicitar|revogar <tipo> <params.json> [mensagem]");
		}
		ISignatureManager manager = DigitalSignatureManager.getSignatureManager(args[2]);
		String params = new String(Files.readAllBytes(Paths.get(args[3])), StandardCharsets.UTF_8);
		String mensagem = args.length > 4 ? args[4] : "";
		JapeSession.SessionHandle hnd = JapeSession.open();
		try {
			ServiceContext ctx = new ServiceContext("AssinaturaDigital." + args[1], null, null, Start.loggedIn());
			ServiceContext.setCurrent(ctx);
			if ("solicitar".equals(args[1])) {
				manager.requestSignature(ctx, mensagem, params);
			} else {
				manager.revokeSignature(ctx, mensagem, params);
			}
			out.println("assinatura " + ("solicitar".equals(args[1]) ? "solicitada" : "revogada") + ": " + params.trim());
			return 0;
		} finally {
			ServiceContext.setCurrent(null);
			AuthenticationInfo.setCurrent(null);
			JapeSession.close(hnd);
		}
	}
}
