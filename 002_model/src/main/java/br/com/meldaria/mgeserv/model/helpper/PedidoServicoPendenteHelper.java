/*
 * Builds an XML summary of the service orders tied to one sales note (NUNOTA). A first query finds
 * the most recent execution item and its user. A second query sums the minutes spent on items that
 * are neither rework nor billable. That sum is then subtracted from the total returned by
 * PedidoUtil.getTotalServicosNegociado. The two statements run one after the other, and each is
 * closed in its own finally block before the next is prepared. The root element "dadosOSPedido"
 * holds "infoUltimaOS" followed by "totaisPedido".
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mgeserv.model.utils.PedidoUtil;

import com.meldaria.model.util.ParameterAdapter;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;

import org.jdom.Element;

public class PedidoServicoPendenteHelper {

	/**
	 * Closes the result set before its statement, with each close in its own try, so a failing
	 * close neither stops the other from running nor hides an exception already leaving the
	 * caller's try block.
	 */
	private static void fechar( ResultSet rs, PreparedStatement pstm ) {
		try { if( rs != null ) rs.close(); } catch( Exception ignored ) { }
		try { if( pstm != null ) pstm.close(); } catch( Exception ignored ) { }
	}

	public Element calculaResultadoOSPedido( JdbcWrapper jdbcWrapper, BigDecimal nuNota ) throws Exception {

		// These defaults are what the XML carries when the note has no executed items: a null date
		// and numbers, and an empty executant name.
		BigDecimal ultNumOS = null;
		BigDecimal ultItem = null;
		Timestamp ultDtExec  = null;
		String ultExecutante = "";
		
		StringBuffer sqlBuf = new StringBuffer( 512 );
		sqlBuf.append( "SELECT " );
		sqlBuf.append( "MAX(ITE.INICEXEC), " );
		sqlBuf.append( "ITE.NUMOS, " );
		sqlBuf.append( "ITE.NUMITEM, " );
		sqlBuf.append( "USU.NOMEUSU " );
		sqlBuf.append( "FROM TCSITE ITE " );
		sqlBuf.append( "INNER JOIN TSIUSU USU ON (USU.CODUSU = ITE.CODUSU) ");
		sqlBuf.append( "INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) ");
		sqlBuf.append( "WHERE OSE.NUNOTA = ? " );
		// MAX is taken per user/OS/item group, and ORDER BY 1 DESC puts the group with the latest
		// start time first. Ties go to the highest OS number and then the highest item, so the
		// single row read below is the most recent execution.
		sqlBuf.append( "GROUP BY USU.NOMEUSU, ITE.NUMOS, ITE.NUMITEM ORDER BY 1 DESC, ITE.NUMOS DESC, ITE.NUMITEM DESC " );
		
		PreparedStatement pstm = jdbcWrapper.getPreparedStatementForSearch( sqlBuf.toString() );
		ResultSet rs = null;
		try {
			pstm.setBigDecimal( 1, nuNota );
			rs = pstm.executeQuery();
			if( rs.next() ) {
				ultDtExec = rs.getTimestamp( 1 );
				// A null OS or item number is reported as zero instead of null.
				ultNumOS = ( rs.getBigDecimal( 2 ) == null ? BigDecimalUtil.ZERO_VALUE : rs.getBigDecimal( 2 ) );
				ultItem = ( rs.getBigDecimal( 3 ) == null ? BigDecimalUtil.ZERO_VALUE : rs.getBigDecimal( 3 ) );
				ultExecutante = rs.getString( 4 );
			}
		} finally {
			fechar( rs, pstm );
		}

		int tempoGasto = 0;
		int saldo      = 0;
		
		StringBuffer sqlBuf2 = new StringBuffer( 512 );
		sqlBuf2.append( "SELECT " );
		sqlBuf2.append( "	SUM(ITE.TEMPGASTO) " );
		sqlBuf2.append( " FROM TCSITE ITE " );
		sqlBuf2.append( "	INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS) " );
		sqlBuf2.append( " WHERE OSE.NUNOTA = ? " );
		// Only items flagged 'N' for both rework and billing count toward the time spent.
		sqlBuf2.append( " AND ITE.RETRABALHO = 'N' " );
		sqlBuf2.append( " AND ITE.COBRAR = 'N' " );
		
		rs = null;
		pstm = jdbcWrapper.getPreparedStatement( sqlBuf2.toString() );
		try {
			pstm.setBigDecimal( 1, nuNota );
			rs = pstm.executeQuery();

			if( rs.next() ) {
				// SUM yields SQL NULL when no item matches, and getInt turns that into 0, so
				// tempoGasto stays 0 either way.
				tempoGasto = rs.getInt( 1 );
			}
		} finally {
			fechar( rs, pstm );
		}
		
		Element infoUltimaOSElem = new Element( "infoUltimaOS" );
		XMLUtils.addAttributeElement( infoUltimaOSElem, "ultDtExec", ultDtExec );
		XMLUtils.addAttributeElement( infoUltimaOSElem, "ultNumOS", ultNumOS );
		XMLUtils.addAttributeElement( infoUltimaOSElem, "ultItem", ultItem );
		XMLUtils.addAttributeElement( infoUltimaOSElem, "ultExecutante", ultExecutante );
		
		// Both values are cast directly. If "grupo.servicos.software" is absent, intValue below
		// throws a NullPointerException.
		String paramVolumeServico = ( String ) ParameterAdapter.getParameter( "volume.referencial.servico" );
		BigDecimal grupoServicos  = ( BigDecimal ) ParameterAdapter.getParameter( "grupo.servicos.software" );
		
		int tempo = PedidoUtil.getTotalServicosNegociado( nuNota.intValue(), grupoServicos.intValue(), paramVolumeServico );
		// The balance is in minutes and can go negative. For example, a total of 480 with 300
		// spent gives 180, while 300 spent against a total of 240 gives -60.
		saldo = ( tempo - tempoGasto );
		
		Element totaisPedidoElem = new Element( "totaisPedido" );
		// All three totals are minute counts, converted with minutes2Time and then formatted for
		// display.
		XMLUtils.addAttributeElement( totaisPedidoElem, "tempoGasto", TimeUtils.getDisplayableTime( TimeUtils.minutes2Time( tempoGasto ) ) );
		XMLUtils.addAttributeElement( totaisPedidoElem, "tempoTotalNeg", TimeUtils.getDisplayableTime( TimeUtils.minutes2Time( tempo ) ) );
		XMLUtils.addAttributeElement( totaisPedidoElem, "saldo", TimeUtils.getDisplayableTime( TimeUtils.minutes2Time( saldo ) ) );

        Element dadosOSPedidoElem = new Element( "dadosOSPedido" );
		dadosOSPedidoElem.addContent( infoUltimaOSElem );
		dadosOSPedidoElem.addContent( totaisPedidoElem );
		
		return dadosOSPedidoElem;

	}
	
}
