/*
 * Forwards digital signature requests and revocations for OS records to the OrdemServicoSF session
 * bean. Both entry points parse the same JSON params into OSSignatureStatus entries. Each then
 * creates a bean local for the current authentication and passes the servlet context, the message
 * and the list to the matching bean call.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.mgeserv.model.utils.OSSignatureStatus;
import br.com.meldaria.modelcore.assinaturadigital.ISignatureManager;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.model.apps.servico.OrdemServicoSFLocal;
import com.meldaria.model.apps.servico.OrdemServicoSFLocalHome;
import com.meldaria.util.ServiceLocator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OSSignatureManager implements ISignatureManager {

	@Override
	public void requestSignature(ServiceContext ctx, String message, String params) throws Exception {
		List<OSSignatureStatus> osSignStatusList = getOSSignStatusList(params);
		
		// A new bean local is created on each call; nothing is kept between calls.
		OrdemServicoSFLocalHome localHome = (OrdemServicoSFLocalHome) ServiceLocator.getHome("ejb/OrdemServicoSFLocal", OrdemServicoSFLocalHome.class);
		OrdemServicoSFLocal local = localHome.create(AuthenticationInfo.getCurrent());

		local.solicitarAssinatura(ctx.getServletContext(), message, osSignStatusList);
	}

	@Override
	public void revokeSignature(ServiceContext ctx, String message, String params) throws Exception {
		List<OSSignatureStatus> osSignStatusList = getOSSignStatusList(params);
		
		OrdemServicoSFLocalHome localHome = (OrdemServicoSFLocalHome) ServiceLocator.getHome("ejb/OrdemServicoSFLocal", OrdemServicoSFLocalHome.class);
		OrdemServicoSFLocal local = localHome.create(AuthenticationInfo.getCurrent());

		local.revogarAssinatura(ctx.getServletContext(), message, osSignStatusList);
	}

	/**
	 * Only the keys of the JSON object are used: each key is split on dots, its first two parts
	 * become the two BigDecimal values of an entry, and the values and any further parts are
	 * ignored. {"123.4": true} yields one entry built from 123 and 4, while a key without a dot is
	 * skipped.
	 */
	private List<OSSignatureStatus> getOSSignStatusList(String params) throws Exception {
		JsonParser jsonParser = new JsonParser();
		JsonElement element = jsonParser.parse(params);
		JsonObject jObject = element.isJsonObject() ? (JsonObject) element : null;

		List<OSSignatureStatus> osSignStatusList = new ArrayList<>();
		for (Map.Entry<String, JsonElement> entry : jObject.entrySet()) {
			String key = entry.getKey();
			String[] keyArr = key.split("\\.");

			if (keyArr.length < 2) {
				continue;
			}

			// A non-numeric part makes the BigDecimal constructor throw NumberFormatException,
			// aborting the whole request.
			OSSignatureStatus osSignStatus = new OSSignatureStatus(new BigDecimal(keyArr[0]), new BigDecimal(keyArr[1]));
			osSignStatusList.add(osSignStatus);
		}
		return osSignStatusList;
	}

}
