// Stand-in for the ERP platform's e-mail sender (queues the message in the outgoing mail queue, TMDFMG).
package br.com.meldaria.modelcore.senders;

import br.com.meldaria.modelcore.util.AcessoBanco;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Sends e-mail the way the platform does: the message goes into the outgoing mail queue (TMDFMG,
 * entity MSDFilaMensagem) with status "Pendente", and the platform's mail dispatcher delivers it.
 */
public class EMailSender {

	/**
	 * One message to send: sender, recipient(s) (comma separated), SMTP account, body, subject,
	 * connection type and body MIME type.
	 */
	public static class MailParam {

		private final String remetente;
		private final String destinatario;
		private final String servidorSMTP;
		private final String usuario;
		private final String senha;
		private final String mensagem;
		private final String assunto;
		private final String tipoConexao;
		private final String mimeType;

		public MailParam(String remetente, String destinatario, String servidorSMTP, String usuario, String senha, String mensagem, String assunto,
				String tipoConexao, String mimeType) {
			this.remetente = remetente;
			this.destinatario = destinatario;
			this.servidorSMTP = servidorSMTP;
			this.usuario = usuario;
			this.senha = senha;
			this.mensagem = mensagem;
			this.assunto = assunto;
			this.tipoConexao = tipoConexao;
			this.mimeType = mimeType;
		}

		public String getRemetente() {
			return remetente;
		}

		public String getDestinatario() {
			return destinatario;
		}

		public String getServidorSMTP() {
			return servidorSMTP;
		}

		public String getUsuario() {
			return usuario;
		}

		public String getSenha() {
			return senha;
		}

		public String getMensagem() {
			return mensagem;
		}

		public String getAssunto() {
			return assunto;
		}

		public String getTipoConexao() {
			return tipoConexao;
		}

		public String getMimeType() {
			return mimeType;
		}
	}

	/**
	 * Puts the message in the outgoing mail queue.
	 *
	 * @return the queue code (CODFILA) of the message.
	 * @throws Exception when there is no recipient or the queue cannot be written.
	 */
	public static BigDecimal sendMail(MailParam param) throws Exception {
		if (param.getDestinatario() == null || param.getDestinatario().trim().length() == 0) {
			throw new Exception("E-mail sem destinatário: a mensagem '" + param.getAssunto() + "' não foi enviada.");
		}
		BigDecimal codFila = AcessoBanco.proximoCodigo("TMDFMG", "CODFILA");
		AcessoBanco.executa("INSERT INTO TMDFMG (CODFILA, CODCON, DTENTRADA, STATUS, TIPOENVIO, EMAIL, ASSUNTO, MENSAGEM, MIMETYPE, REMETENTE, MAXTENTENVIO)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", codFila, BigDecimal.ZERO, new Timestamp(System.currentTimeMillis()), "Pendente", "E",
				param.getDestinatario().trim(), param.getAssunto(), param.getMensagem(), param.getMimeType(), param.getRemetente(), BigDecimal.valueOf(3));
		return codFila;
	}
}
