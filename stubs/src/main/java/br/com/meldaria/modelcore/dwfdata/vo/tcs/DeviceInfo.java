// Stand-in for the ERP platform's mobile device licence record (one device of a licensed app).
package br.com.meldaria.modelcore.dwfdata.vo.tcs;

/**
 * A device registered for a licensed mobile app: its id, app code and name, the request that
 * registered it and who released it. Dates are kept as text ("dd/MM/yyyy HH:mm:ss.S").
 */
public class DeviceInfo {

	private String id;
	private String idDestino;
	private String app;
	private String nome;
	private String codSolicitacao;
	private String codUsuario;
	private String codUsuarioLiberador;
	private String data;
	private String dataLiberacao;
	private String mensagem;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setIdDestino(String idDestino) {
		this.idDestino = idDestino;
	}

	public String getApp() {
		return app;
	}

	public void setApp(String app) {
		this.app = app;
	}

	public String getNome() {
		return nome;
	}

	public void setNome(String nome) {
		this.nome = nome;
	}

	public String getCodSolicitacao() {
		return codSolicitacao;
	}

	public void setCodSolicitacao(String codSolicitacao) {
		this.codSolicitacao = codSolicitacao;
	}

	public String getCodUsuario() {
		return codUsuario;
	}

	public void setCodUsuario(String codUsuario) {
		this.codUsuario = codUsuario;
	}

	public void setCodUsuarioLiberador(String codUsuarioLiberador) {
		this.codUsuarioLiberador = codUsuarioLiberador;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setDataLiberacao(String dataLiberacao) {
		this.dataLiberacao = dataLiberacao;
	}

	public void setMensagem(String mensagem) {
		this.mensagem = mensagem;
	}
}
