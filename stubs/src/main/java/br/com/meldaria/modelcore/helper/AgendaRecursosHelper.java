// Stand-in for the ERP platform's resource calendar helper (saves and cancels scheduled events, entity EventoAgendado).
package br.com.meldaria.modelcore.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.metadata.EntityDefinitions;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.AcessoBanco;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;

/**
 * Saves and cancels scheduled events (entity EventoAgendado) from the calendar screen. The request
 * carries {@code <evento nuEvento="n">} (nuEvento absent for a new event) with one child element per
 * column to set, e.g. {@code <DHINICIO>dd/MM/yyyy HH:mm:ss</DHINICIO>}.
 */
public class AgendaRecursosHelper {

	/**
	 * Marks the event of the request as cancelled (CANCELADO "S").
	 *
	 * @throws Exception when the request names no event or the event does not exist.
	 */
	public void cancelarEvento(EntityFacade dwfFacade, BigDecimal codUsu, Element request) throws Exception {
		Element evento = evento(request);
		BigDecimal nuEvento = nuEvento(evento);
		if (nuEvento == null) {
			throw new IllegalArgumentException("Evento não informado para cancelamento.");
		}
		PersistentLocalEntity entity = dwfFacade.findEntityByPrimaryKey("EventoAgendado", new Object[] { nuEvento });
		DynamicVO vo = (DynamicVO) entity.getValueObject();
		vo.setProperty("CANCELADO", "S");
		entity.setValueObject((EntityVO) vo);
	}

	/**
	 * Inserts the event of the request, or changes it when it has nuEvento. A new event records the
	 * user who entered it (CODUSULANCADOR) and when (DHLCTO), and is owned by that user unless CODUSU
	 * is given.
	 *
	 * @return the event's number.
	 */
	public BigDecimal salvar(EntityFacade dwfFacade, BigDecimal codUsu, Element request) throws Exception {
		Element evento = evento(request);
		BigDecimal nuEvento = nuEvento(evento);
		Map<String, Integer> tipos = AcessoBanco.tiposColunas(EntityDefinitions.get("EventoAgendado").getTableName());
		PersistentLocalEntity entity = nuEvento == null ? null : dwfFacade.findEntityByPrimaryKey("EventoAgendado", new Object[] { nuEvento });
		DynamicVO vo = entity == null ? dwfFacade.getDefaultValueObjectInstance("EventoAgendado") : (DynamicVO) entity.getValueObject();
		for (Iterator<?> it = evento.getChildren().iterator(); it.hasNext();) {
			Element campo = (Element) it.next();
			String nome = campo.getName().toUpperCase();
			if (tipos.containsKey(nome) && !"NUEVENTO".equals(nome)) {
				vo.setProperty(nome, AcessoBanco.converte(campo.getText(), tipos.get(nome)));
			}
		}
		if (entity == null) {
			if (vo.asBigDecimal("CODUSU") == null) {
				vo.setProperty("CODUSU", codUsu);
			}
			vo.setProperty("CODUSULANCADOR", codUsu);
			vo.setProperty("DHLCTO", new Timestamp(System.currentTimeMillis()));
			entity = dwfFacade.createEntity("EventoAgendado", (EntityVO) vo);
			return ((DynamicVO) entity.getValueObject()).asBigDecimal("NUEVENTO");
		}
		entity.setValueObject((EntityVO) vo);
		return nuEvento;
	}

	private static Element evento(Element request) {
		if ("evento".equals(request.getName())) {
			return request;
		}
		Element evento = request.getChild("evento");
		if (evento == null) {
			throw new IllegalArgumentException("Elemento 'evento' não informado na requisição.");
		}
		return evento;
	}

	private static BigDecimal nuEvento(Element evento) {
		String nu = evento.getAttributeValue("nuEvento");
		return nu == null || nu.trim().length() == 0 ? null : new BigDecimal(nu.trim());
	}
}
