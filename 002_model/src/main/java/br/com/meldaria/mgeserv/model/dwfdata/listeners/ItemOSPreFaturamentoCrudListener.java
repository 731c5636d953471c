/*
 * Adapts CRUD requests for pre-invoicing items of service orders. Finds are filtered by the
 * central certification rules for the current user. Each loaded record gets business-unit codes
 * and its invoicing authorization as three extra columns. The two intercept methods add those
 * columns to the metadata and to each entity element, and interceptMetadataFields must run first
 * for positional field names to be used.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import org.jdom.Element;

public class ItemOSPreFaturamentoCrudListener extends CRUDServiceListenerAdapter {
	/**
	 * Set once metadata has been sent; from then on this instance writes entity fields with
	 * positional names.
	 */
	private boolean useMetadata;
	/**
	 * Extra columns filled in beforeLoadRecord that are not mapped on the entity.
	 */
	private String[] colunasNaoMapeadas = new String[] { "AUTORIZADO", "NUMOTIVO", "DESCRMOTIVO" };

	@Override
	public void beforeFind(FinderWrapper finder) throws Exception {
		CentralCertificacaoUtils.aplicaRegrasCentral("TGFCAB", finder, AuthenticationInfo.getCurrent().getUserID(),
				"OrdemServico->CabecalhoNota", true);
		super.beforeFind(finder);
	}

	@Override
	public void beforeLoadRecord(DynamicVO vo) throws Exception {
		DynamicVO centroResultadoOSVo = vo.asDymamicVO("OrdemServico").asDymamicVO("CentroResultado");
		if (centroResultadoOSVo != null && centroResultadoOSVo.asBigDecimal("CODUNN") != null) {
			vo.setProperty("CODUNNOS", centroResultadoOSVo.asBigDecimal("CODUNN"));
		}
		DynamicVO grupoUsuVo = vo.asDymamicVO("Executante").asDymamicVO("GrupoUsuario");
		if (grupoUsuVo != null && grupoUsuVo.asBigDecimal("CODUNN") != null) {
			vo.setProperty("CODUNNEXEC", grupoUsuVo.asBigDecimal("CODUNN"));
		}
		DynamicVO autVO = vo.asDymamicVO("AutorizacaoFaturamentoOS");
		// Transient properties must be allowed before the extra columns are set; resetting them to
		// null first means every record carries them, empty when no authorization exists.
		vo.setAceptTransientProperties(true);
		vo.setProperty("AUTORIZADO", null);
		vo.setProperty("NUMOTIVO", null);
		vo.setProperty("DESCRMOTIVO", null);
		if (autVO != null) {
			// Authorized gives S with no motive; refused gives N plus the motive number and its
			// description.
			if (autVO.asBoolean("AUTORIZADO")) {
				vo.setProperty("AUTORIZADO", "S");
			} else {
				vo.setProperty("AUTORIZADO", "N");
				vo.setProperty("NUMOTIVO", autVO.asBigDecimal("NUMOTIVO"));
				vo.setProperty("DESCRMOTIVO", autVO.asString("MotivoExcecaoFaturamento.DESCRMOTIVO"));
			}
		}
	}



	public void interceptMetadataFields(Element fieldsMetadataElem) throws Exception {
		if (colunasNaoMapeadas != null && colunasNaoMapeadas.length > 0) {
			for (String fieldName : colunasNaoMapeadas) {
				Element fieldMetadataElem = new Element("field");
				fieldMetadataElem.setAttribute("name", fieldName);
				fieldsMetadataElem.addContent(fieldMetadataElem);
			}
		}
		useMetadata = true;
	}

	public void interceptEntitiesElement(Element entityElem, DynamicVO vo) throws Exception {
		if (colunasNaoMapeadas != null && colunasNaoMapeadas.length > 0) {
			for (String fieldName : colunasNaoMapeadas) {
				if (StringUtils.getEmptyAsNull(fieldName) != null) {
					EscapedCharsElement campoElem = null;
					if (useMetadata) {
						// Positional name after the existing children: an element with five
						// children gets f5, f6 and f7 for the three columns.
						campoElem = new EscapedCharsElement("f" + entityElem.getChildren().size());
					} else {
						campoElem = new EscapedCharsElement(fieldName);
					}
					// Null values are written as empty text.
					campoElem.addContent(vo.getProperty(fieldName) == null ? "" : vo.getProperty(fieldName).toString());
					entityElem.addContent(campoElem);
				}
			}
		}
	}
}
