package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.xml.EscapedCharsElement;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;

import org.jdom.Element;

/**
 * Adds NUMOTIVO and DESCRMOTIVO, read from TCSFAT joined to TCSMTE by NUMOS and NUMITEM, to each
 * result row and to the returned XML.
 */
public class ExcecaoFaturamentoOSCrudListener extends CRUDServiceListenerAdapter {

	/* Indica se as colunas extras foram mapeadas via metadata */
	private boolean useMetadata;
	
	/**
	 * These names must match the properties set in afterResult and the fields added in
	 * interceptMetadataFields.
	 */
	private String[] colunasNaoMapeadas = new String[]{"NUMOTIVO","DESCRMOTIVO"};
	
	@Override
	public void beforeFind(FinderWrapper finderWrapper) throws Exception{
		// Método para interceptações que podem ser feitas antes
		// de alguma função sendo executada.
		// Exemplificando, aqui podem ser incrementados novos objetos (restrições) num FinderWrapper
		// que não seriam levados em consideração por causa do filtro padrão
	}
	
	@SuppressWarnings("rawtypes")
	public void afterResult(Collection result) throws Exception{
		// Preenche, para cada item, o motivo de exceção de faturamento
		JdbcWrapper jdbc = null; 
		try{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			NativeSql queTcsfat = new NativeSql(jdbc);
			// The same statement runs once per result row, with only the parameters changing.
			queTcsfat.setReuseStatements(true);
			queTcsfat.appendSql(" SELECT MTE.NUMOTIVO, ");
			queTcsfat.appendSql("        MTE.DESCRMOTIVO  ");
			queTcsfat.appendSql("   FROM TCSFAT FAT  ");
			queTcsfat.appendSql("  INNER JOIN TCSMTE MTE ON (MTE.NUMOTIVO = FAT.NUMOTIVO) ");
			queTcsfat.appendSql("  WHERE FAT.NUMOS = :NUMOS ");
			queTcsfat.appendSql("    AND FAT.NUMITEM = :NUMITEM ");
			
			Iterator<?> ite = result.iterator();
			while(ite.hasNext()){
				DynamicVO subOsVO = (DynamicVO)ite.next();
				/* É necessário liberar a visão para atualizar com campos que não estão sendo retornardos */
				subOsVO.setAceptTransientProperties(true);
				// The fields are cleared first so rows without a billing exception get null
				// instead of missing properties.
				subOsVO.setProperty("NUMOTIVO", null);
				subOsVO.setProperty("DESCRMOTIVO", null);
				queTcsfat.setNamedParameter("NUMOS", subOsVO.asBigDecimal("NUMOS"));
				queTcsfat.setNamedParameter("NUMITEM", subOsVO.asBigDecimal("NUMITEM"));
				ResultSet rset = null;
				try{
					rset = queTcsfat.executeQuery();
					// If several rows match, only the first one is used.
					if(rset.next()){
						subOsVO.setProperty("NUMOTIVO", rset.getBigDecimal(1));
						subOsVO.setProperty("DESCRMOTIVO", rset.getString(2));
					}
				} finally {
					JdbcUtils.closeResultSet(rset);
				}
			}
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	public void interceptMetadataFields(Element fieldsMetadataElem) throws Exception {
		/* Mapeia colunas que não estão no Metadata */
		if (colunasNaoMapeadas != null && colunasNaoMapeadas.length > 0) {
			for (String fieldName : colunasNaoMapeadas) {
				Element fieldMetadataElem = new Element("field");
				fieldMetadataElem.setAttribute("name", fieldName);
				fieldsMetadataElem.addContent(fieldMetadataElem);
			}
		}

		// Once metadata has been intercepted, extra values are sent with positional names instead
		// of column names.
		useMetadata = true;
	}

	public void interceptEntitiesElement(Element entityElem, DynamicVO vo)
			throws Exception {
		/* Insere dinamicamente dados a serem retornados */
		if (colunasNaoMapeadas != null && colunasNaoMapeadas.length > 0) {
			for (String fieldName : colunasNaoMapeadas) {
				if (StringUtils.getEmptyAsNull(fieldName) != null) {
					EscapedCharsElement campoElem = null;

					if (useMetadata) {
						// The name comes from the current child count, so the extra fields must be
						// appended after the mapped ones and in array order. Example: with 5
						// children already present, NUMOTIVO becomes f5 and DESCRMOTIVO f6.
						campoElem = new EscapedCharsElement("f"+ entityElem.getChildren().size());
					} else {
						campoElem = new EscapedCharsElement(fieldName);
					}

					// A null value is sent as empty text.
					campoElem.addContent(vo.getProperty(fieldName) == null ? "" : vo.getProperty(fieldName).toString());
					entityElem.addContent(campoElem);
				}
			}
		}
	}
}
