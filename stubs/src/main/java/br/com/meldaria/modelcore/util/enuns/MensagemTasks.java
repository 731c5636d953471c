// Stand-in for the ERP platform's messages of the mobile app licence history.
package br.com.meldaria.modelcore.util.enuns;

/**
 * Messages recorded in the licence history of a device.
 */
public enum MensagemTasks {

	LIBERACAO("Licença liberada para o dispositivo."),
	SUBSTITUICAO("Licença substituída por outro dispositivo.");

	private final String mensagem;

	MensagemTasks(String mensagem) {
		this.mensagem = mensagem;
	}

	public String getMensagem() {
		return mensagem;
	}
}
