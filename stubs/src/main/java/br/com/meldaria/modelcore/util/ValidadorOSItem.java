// Stand-in for the ERP platform's service order item validations (closed OS, motives/status per service, hours, conflicts).
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import com.meldaria.util.TimeUtils;

/**
 * Checks on service order items (TCSITE) and their order (TCSOSE).
 */
public class ValidadorOSItem {

	/**
	 * The item whose time is checked against the executor's other items.
	 */
	public static class OSAnalisarConflito {

		private BigDecimal numOS;
		private BigDecimal numItem;
		private BigDecimal hrInicial;
		private BigDecimal hrFinal;
		private BigDecimal codUsuExec;
		private Timestamp inicExec;
		private Timestamp dhPrevista;
		private Timestamp tempoPrevisto;

		public BigDecimal getNumOS() {
			return numOS;
		}

		public void setNumOS(BigDecimal numOS) {
			this.numOS = numOS;
		}

		public BigDecimal getNumItem() {
			return numItem;
		}

		public void setNumItem(BigDecimal numItem) {
			this.numItem = numItem;
		}

		public BigDecimal getHrInicial() {
			return hrInicial;
		}

		public void setHrInicial(BigDecimal hrInicial) {
			this.hrInicial = hrInicial;
		}

		public BigDecimal getHrFinal() {
			return hrFinal;
		}

		public void setHrFinal(BigDecimal hrFinal) {
			this.hrFinal = hrFinal;
		}

		public BigDecimal getCodUsuExec() {
			return codUsuExec;
		}

		public void setCodUsuExec(BigDecimal codUsuExec) {
			this.codUsuExec = codUsuExec;
		}

		public Timestamp getInicExec() {
			return inicExec;
		}

		public void setInicExec(Timestamp inicExec) {
			this.inicExec = inicExec;
		}

		public Timestamp getDhPrevista() {
			return dhPrevista;
		}

		public void setDhPrevista(Timestamp dhPrevista) {
			this.dhPrevista = dhPrevista;
		}

		/** The planned duration, as a time of day (hours and minutes). */
		public Timestamp getTempoPrevisto() {
			return tempoPrevisto;
		}

		public void setTempoPrevisto(Timestamp tempoPrevisto) {
			this.tempoPrevisto = tempoPrevisto;
		}
	}

	/**
	 * @throws IllegalStateException when the order is closed (SITUACAO "F").
	 */
	public static void validaAlteracaoOSFechada(DynamicVO osVO) throws Exception {
		if (osVO != null && "F".equals(osVO.asString("SITUACAO"))) {
			throw new IllegalStateException("A OS " + osVO.asBigDecimal("NUMOS") + " está fechada e não pode ser alterada.");
		}
	}

	/**
	 * Checks the motive against the service's motive list (TCSSEM): with MOTIVOINCEXC "I" only listed
	 * motives are accepted, with "E" the listed ones are refused, empty accepts any.
	 */
	public static void validaMotivosServico(BigDecimal codServ, BigDecimal codMotivo, JdbcWrapper jdbc) throws Exception {
		if (codServ == null || codMotivo == null) {
			return;
		}
		validaRelacao(jdbc, codServ, codMotivo, "MOTIVOINCEXC", "SELECT 1 FROM TCSSEM WHERE CODPROD = ? AND CODOCOROS = ?", "motivo");
	}

	/**
	 * Checks the status against the service's status list (TCSSES): with STATUSINCEXC "I" only listed
	 * statuses are accepted, with "E" the listed ones are refused, empty accepts any.
	 */
	public static void validaStatusServico(BigDecimal codServ, BigDecimal codSit, JdbcWrapper jdbc) throws Exception {
		if (codServ == null || codSit == null) {
			return;
		}
		validaRelacao(jdbc, codServ, codSit, "STATUSINCEXC", "SELECT 1 FROM TCSSES WHERE CODPROD = ? AND CODSIT = ?", "status");
	}

	private static void validaRelacao(JdbcWrapper jdbc, BigDecimal codServ, BigDecimal codigo, String campoIncExc, String sqlRelacao, String nome)
			throws Exception {
		Connection conn = jdbc.getConnection();
		String incExc;
		String descrServ;
		try (PreparedStatement ps = conn.prepareStatement("SELECT " + campoIncExc + ", DESCRPROD FROM TGFPRO WHERE CODPROD = ?")) {
			ps.setBigDecimal(1, codServ);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new IllegalArgumentException("Serviço não encontrado: " + codServ);
				}
				incExc = rs.getString(1);
				descrServ = rs.getString(2);
			}
		}
		if (incExc == null || incExc.trim().length() == 0) {
			return;
		}
		boolean existe;
		try (PreparedStatement ps = conn.prepareStatement(sqlRelacao)) {
			ps.setBigDecimal(1, codServ);
			ps.setBigDecimal(2, codigo);
			try (ResultSet rs = ps.executeQuery()) {
				existe = rs.next();
			}
		}
		if ((existe && "E".equals(incExc)) || (!existe && "I".equals(incExc))) {
			throw new IllegalStateException("Relação " + nome + " '" + codigo + "' x serviço '" + codServ + " - " + descrServ + "' inválida.");
		}
	}

	/**
	 * Checks the item's hours and sets its time spent. An item with a final hour (HRFINAL, HHMM) must
	 * have a start hour and an execution date, a final hour not before the start (unless parameter
	 * os.permitir.hora.final.menor.inicial, crossing midnight) and an interval (INTERVALO, HHMM) not
	 * longer than the elapsed time; TEMPGASTO gets the minutes spent and TERMEXEC the end of execution.
	 * An item without a final hour has neither.
	 */
	public static void validarAtualizarHorarioItem(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
		BigDecimal hrInicial = itemVO.asBigDecimal("HRINICIAL");
		BigDecimal hrFinal = itemVO.asBigDecimal("HRFINAL");
		Timestamp inicExec = itemVO.asTimestamp("INICEXEC");
		if (hrFinal == null) {
			itemVO.setProperty("TEMPGASTO", null);
			itemVO.setProperty("TERMEXEC", null);
			return;
		}
		if (hrInicial == null) {
			throw new IllegalArgumentException("Hora inicial deve ser informada.");
		}
		if (inicExec == null) {
			throw new IllegalArgumentException("Data da execução deve ser informada.");
		}
		int inicio = paraMinutos(hrInicial);
		int fim = paraMinutos(hrFinal);
		int decorrido;
		if (hrFinal.intValue() >= hrInicial.intValue()) {
			decorrido = fim - inicio;
		} else {
			if (!MGECoreParameter.getParameterAsBoolean("os.permitir.hora.final.menor.inicial")) {
				throw new IllegalArgumentException("Hora inicial deve ser menor que a final.");
			}
			decorrido = 24 * 60 - inicio + fim;
		}
		int intervalo = paraMinutos(itemVO.asBigDecimal("INTERVALO"));
		if (decorrido < intervalo) {
			throw new IllegalArgumentException("Intervalo maior que tempo gasto.");
		}
		int gasto = decorrido - intervalo;
		itemVO.setProperty("TEMPGASTO", BigDecimal.valueOf(gasto));
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(TimeUtils.clearTime(inicExec.getTime()));
		cal.add(Calendar.MINUTE, inicio + gasto);
		itemVO.setProperty("TERMEXEC", new Timestamp(cal.getTimeInMillis()));
	}

	/**
	 * Services of a pre-sale methodology are not registered here, so every service is accepted.
	 */
	public static void validarServicoMetodologiaPreVenda(BigDecimal codServ) {
	}

	/**
	 * @throws ConflitoAgendamentoException when the executor has another item executed on the same day
	 *         whose hours overlap the item's.
	 */
	public static void validarConflitoTempoExecucao(OSAnalisarConflito os) throws Exception {
		if (os.getCodUsuExec() == null || os.getInicExec() == null || os.getHrInicial() == null || os.getHrFinal() == null) {
			return;
		}
		Timestamp dia = inicioDoDia(os.getInicExec());
		Timestamp diaSeguinte = new Timestamp(dia.getTime() + 24L * 60 * 60 * 1000);
		List<Map<String, Object>> outros = AcessoBanco.consulta("SELECT NUMOS, NUMITEM, HRINICIAL, HRFINAL FROM TCSITE WHERE CODUSU = ? AND INICEXEC >= ?"
				+ " AND INICEXEC < ? AND HRINICIAL IS NOT NULL AND HRFINAL IS NOT NULL", os.getCodUsuExec(), dia, diaSeguinte);
		int ini = paraMinutos(os.getHrInicial());
		int fim = paraMinutos(os.getHrFinal());
		for (Map<String, Object> outro : outros) {
			if (mesmoItem(os, outro)) {
				continue;
			}
			int oIni = paraMinutos((BigDecimal) outro.get("HRINICIAL"));
			int oFim = paraMinutos((BigDecimal) outro.get("HRFINAL"));
			if (ini < oFim && oIni < fim) {
				throw new ConflitoAgendamentoException("Conflito de horário de execução com a OS " + outro.get("NUMOS") + " item " + outro.get("NUMITEM") + " ("
						+ outro.get("HRINICIAL") + " a " + outro.get("HRFINAL") + ").");
			}
		}
	}

	/**
	 * @throws ConflitoAgendamentoException when the executor has another item planned (DHPREVISTA plus
	 *         TEMPPREVISTO) overlapping the item's planned period.
	 */
	public static void validarConflitoTempoPrevisto(OSAnalisarConflito os) throws Exception {
		if (os.getCodUsuExec() == null || os.getDhPrevista() == null) {
			return;
		}
		long ini = os.getDhPrevista().getTime();
		long fim = ini + duracao(os.getTempoPrevisto());
		Timestamp dia = inicioDoDia(os.getDhPrevista());
		List<Map<String, Object>> outros = AcessoBanco.consulta("SELECT NUMOS, NUMITEM, DHPREVISTA, TEMPPREVISTO FROM TCSITE WHERE CODUSU = ? AND DHPREVISTA >= ?"
				+ " AND DHPREVISTA < ?", os.getCodUsuExec(), new Timestamp(dia.getTime() - 24L * 60 * 60 * 1000), new Timestamp(fim));
		SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm");
		for (Map<String, Object> outro : outros) {
			if (mesmoItem(os, outro)) {
				continue;
			}
			long oIni = ((Timestamp) outro.get("DHPREVISTA")).getTime();
			long oFim = oIni + duracao((Timestamp) outro.get("TEMPPREVISTO"));
			if (ini < oFim && oIni < fim || ini == oIni) {
				throw new ConflitoAgendamentoException("Conflito de agendamento com a OS " + outro.get("NUMOS") + " item " + outro.get("NUMITEM") + " previsto para "
						+ fmt.format(new Timestamp(oIni)) + ".");
			}
		}
	}

	private static boolean mesmoItem(OSAnalisarConflito os, Map<String, Object> outro) {
		return os.getNumOS() != null && os.getNumItem() != null && os.getNumOS().compareTo((BigDecimal) outro.get("NUMOS")) == 0
				&& os.getNumItem().compareTo((BigDecimal) outro.get("NUMITEM")) == 0;
	}

	private static long duracao(Timestamp tempo) {
		if (tempo == null) {
			return 0L;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(tempo.getTime());
		return (cal.get(Calendar.HOUR_OF_DAY) * 60L + cal.get(Calendar.MINUTE)) * 60L * 1000L;
	}

	private static Timestamp inicioDoDia(Timestamp t) {
		return TimeUtils.clearTime(t);
	}

	private static int paraMinutos(BigDecimal hhmm) {
		if (hhmm == null) {
			return 0;
		}
		int v = hhmm.intValue();
		return (v / 100) * 60 + v % 100;
	}
}
