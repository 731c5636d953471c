/*
 * Adds a computed SALDOPEDIDO column to the records of a project order CRUD service. Before each
 * record is loaded, the balance is taken from NUFAP and NUNOTA as order minutes minus minutes
 * spent. It is turned into displayable time and stored as a transient property. When metadata is
 * built, a field entry is appended for each listed column and a flag is set. From then on the
 * entity element names the value by position rather than by column name.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.math.BigDecimal;

import org.jdom.Element;

public class PedidoProjetoCrudListener extends CRUDServiceListenerAdapter {

	private String[] colunasNaoMapeadas = new String[] { "SALDOPEDIDO" };

	private boolean useMetadata;

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		// SALDOPEDIDO is not a mapped column, so transient properties must be allowed before it is
		// set.
		vo.setAceptTransientProperties(true);
		vo.setProperty("SALDOPEDIDO", getSaldoPedido(vo));
	}

	private String getSaldoPedido(DynamicVO vo) throws Exception {
		BigDecimal nuNota = vo.asBigDecimal("NUNOTA");
		BigDecimal nuFap = vo.asBigDecimal("NUFAP");

		int totalMinutosPedido = ProjetoUtils.getTotalMinutosPedido(nuFap, nuNota);
		int totalMinutosGastoPedido = ProjetoUtils.getTotalMinutosGastoProjeto(nuFap, nuNota);
		// For example, 600 order minutes with 450 spent give 150 for minutes2Time. Spending more
		// than was ordered gives a negative balance.
		int saldoPedido = totalMinutosPedido - totalMinutosGastoPedido;

		return TimeUtils.getDisplayableTime(TimeUtils.minutes2Time(saldoPedido));
	}

	@Override
	public void interceptMetadataFields(Element fieldsMetadataElem) throws Exception {
		if (colunasNaoMapeadas != null && colunasNaoMapeadas.length > 0) {
			for (String fieldName : colunasNaoMapeadas) {
				Element fieldMetadataElem = new Element("field");
				fieldMetadataElem.setAttribute("name", fieldName);
				fieldsMetadataElem.addContent(fieldMetadataElem);
			}
		}
		// The flag stays set on this instance for every later call to interceptEntitiesElement.
		useMetadata = true;
	}

	@Override
	public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {
		if (colunasNaoMapeadas != null && colunasNaoMapeadas.length > 0) {
			for (String fieldName : colunasNaoMapeadas) {
				if (StringUtils.getEmptyAsNull(fieldName) != null) {
					EscapedCharsElement campoElem = null;
					if (useMetadata) {
						// The name is f plus the number of children already present, so an element
						// with five children gets f5 for SALDOPEDIDO.
						campoElem = new EscapedCharsElement("f" + entityElem.getChildren().size());
					} else {
						campoElem = new EscapedCharsElement(fieldName);
					}
					campoElem.addContent((vo.getProperty(fieldName) == null) ? "" : vo.getProperty(fieldName).toString());
					entityElem.addContent(campoElem);
				}
			}
		}
	}
}
