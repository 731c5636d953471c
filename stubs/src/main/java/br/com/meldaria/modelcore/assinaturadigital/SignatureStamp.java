// Stand-in for the ERP platform's signature stamp (who signed a document, for whom and when).
package br.com.meldaria.modelcore.assinaturadigital;

/**
 * The details recorded with a signed document: sender and receiver, the requesting user, request
 * and response times and the key of the signed file.
 */
public class SignatureStamp {

	private final String cgcSender;
	private final String nameSender;
	private final String cgcReciever;
	private final String nameReciever;
	private final String reqUserCode;
	private final String reqUserName;
	private final String dhRequest;
	private final String dhResp;
	private final String fileKey;

	public SignatureStamp(String cgcSender, String nameSender, String cgcReciever, String nameReciever, String reqUserCode, String reqUserName,
			String dhRequest, String dhResp, String fileKey) {
		this.cgcSender = cgcSender;
		this.nameSender = nameSender;
		this.cgcReciever = cgcReciever;
		this.nameReciever = nameReciever;
		this.reqUserCode = reqUserCode;
		this.reqUserName = reqUserName;
		this.dhRequest = dhRequest;
		this.dhResp = dhResp;
		this.fileKey = fileKey;
	}

	public String getCgcSender() {
		return cgcSender;
	}

	public String getNameSender() {
		return nameSender;
	}

	public String getCgcReciever() {
		return cgcReciever;
	}

	public String getNameReciever() {
		return nameReciever;
	}

	public String getReqUserCode() {
		return reqUserCode;
	}

	public String getReqUserName() {
		return reqUserName;
	}

	public String getDhRequest() {
		return dhRequest;
	}

	public String getDhResp() {
		return dhResp;
	}

	public String getFileKey() {
		return fileKey;
	}
}
