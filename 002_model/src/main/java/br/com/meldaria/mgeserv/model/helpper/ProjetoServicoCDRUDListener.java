/*
 * CRUD listener for project (FAP) records with three hooks. afterResult fills a missing cost
 * center from the linked sales note. beforeLoadRecord sets QTDHORAS to the summed hours of the
 * record's NUFAP. beforeFind turns the "FAP.filtro.*" session properties into AND-joined criteria
 * and positional arguments. In beforeFind, every criterion and its values are appended together in
 * the same order, which keeps each "?" bound to the right value. Any where clause and values
 * already on the finder, including those from the cost-center filter, are kept at the front.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.model.util.CentroResultadoUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import javax.ejb.FinderException;

public class ProjetoServicoCDRUDListener extends CRUDServiceListenerAdapter
{

    @Override
    public void afterResult( Collection result ) throws Exception
    {
        // A null or empty result is left untouched.
        if( !( result == null || result.isEmpty() ) )
        {
            Iterator ite = result.iterator();
            while( ite.hasNext() )
            {
                DynamicVO vo = ( DynamicVO ) ite.next();
                // Only records without CODCENCUS are filled. The sales note is looked up by the
                // record's NUNOTA, and both the code and the CentroResultado object are copied
                // from it.
                if( vo.asBigDecimal( "CODCENCUS" ) == null )
                {
                	try {
	                    DynamicVO pedidoVO = ( DynamicVO ) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO( "CabecalhoNota", vo.asBigDecimal( "NUNOTA" ) );
	                    vo.setProperty( "CODCENCUS", pedidoVO.asBigDecimal( "CODCENCUS" ) );
	                    vo.setProperty( "CentroResultado", pedidoVO.getProperty( "CentroResultado" ) );
                	}
                	catch( FinderException ignore ) {}
                }
            }
        }
    }

	@Override
	public void beforeLoadRecord( DynamicVO vo ) throws Exception
	{
		// Opens its own JDBC session, which the finally block closes together with the statement
		// resources, even when the query fails.
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = new NativeSql( jdbc );
		sql.appendSql( "SELECT SUM(QTDHORAS)" );
		sql.appendSql( " FROM TCSFPD" );
		sql.appendSql( " WHERE NUFAP = ?" );
		sql.addParameter( vo.asBigDecimal( "NUFAP" ) );
		BigDecimal qtdHoras = null;
		try
		{
			ResultSet rset = sql.executeQuery();
			if( rset.next() )
			{
				qtdHoras = rset.getBigDecimal( 1 );
			}
		}
		finally
		{
			NativeSql.releaseResources( sql );
			JdbcWrapper.closeSession( jdbc );
		}
		// SUM returns NULL when the project has no TCSFPD rows, so QTDHORAS is set to null rather
		// than zero in that case.
		vo.setProperty( "QTDHORAS", qtdHoras );
	}

	@Override
	public void beforeFind( FinderWrapper finder ) throws Exception
	{
		// Blank properties become null, so a filter left empty on screen adds no criterion.
		String propCodCR      = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.codCR" ) );
		String propCodParc    = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.codParc" ) );
		String propCodCoord   = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.codCoord") );
		String propEtapasAtraso = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.etapasAtraso" ) );
		String propNuMin      = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.nuMin" ) );
		String propNuMax      = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.nuMax" ) );
		String propCodColab   = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.codColab" ) );
		String propCodFunc    = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.codFunc" ) );
		String propStatus     = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.status" ) );
		String propTipo       = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.tipo" ) );
		String propDtInicial  = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.dtInicial" ) );
		String propDtFinal    = StringUtils.getEmptyAsNull( ( String )JapeSession.getProperty( "FAP.filtro.dtFinal" ) );

		Collection<String> criteria = new ArrayList<String>();
		Collection<Object> param = new ArrayList<Object>();

		// The cost-center filter runs first and writes into the finder itself. The where clause
		// and values read afterwards therefore already include its condition and arguments.
		if( propCodCR != null )
		{
			BigDecimal codCR = BigDecimalUtil.valueOf( propCodCR );
			CentroResultadoUtils.montaFiltro( finder, codCR );
		}
		
		String where = StringUtils.getEmptyAsNull( finder.getWhere() );
		if( where != null )
		{
			criteria.add( where );
		}
		
		// Existing values go into the list first so they line up with the placeholders of the
		// existing where clause, which is the first criterion.
		Object[] values = finder.getValues();
		if( values != null )
		{
			for( Object value : values )
			{
				param.add( value );
			}
		}
		
		if( propCodParc != null )
		{
			BigDecimal codParc = BigDecimalUtil.valueOf( propCodParc );
			criteria.add( "this.CODPARC = ?" );
			param.add( codParc );
		}
		
		if( propCodCoord != null )
		{
			BigDecimal codCoord = BigDecimalUtil.valueOf( propCodCoord );
			criteria.add( "this.CODCOORD = ?" );
			param.add( codCoord );
		}

		// Only "S" enables this filter. It keeps pending projects (STATUS 'P') with at least one
		// unfinished stage that has no child stage and whose planned end date falls before today.
		// Today is passed with its time cleared.
		if( "S".equals( propEtapasAtraso ) )
		{
			StringBuffer sb = new StringBuffer();
			sb.append( "(this.STATUS = 'P'" );
			sb.append( " AND EXISTS(" );
			sb.append( "   SELECT 1 FROM TCSFET FET" );
			sb.append( "   WHERE FET.NUFAP = this.NUFAP" );
			sb.append( "   AND (FET.CONCLUIDA IS NULL OR FET.CONCLUIDA = 'N')" );
			sb.append( "   AND onlydate(FET.DTCEDOFIMPREV) < ?" );
			sb.append( "   AND NOT EXISTS (SELECT 1 FROM TCSFET WHERE NUFAP = this.NUFAP AND NUMETAPAPAI = FET.NUMETAPA)))" );
			criteria.add( sb.toString() );
			param.add( TimeUtils.clearTime( new Timestamp( System.currentTimeMillis() ) ) );
		}

		if( propNuMin != null )
		{
			BigDecimal nuMin = BigDecimalUtil.valueOf( propNuMin );
			criteria.add( "this.NUFAP >= ?" );
			param.add( nuMin );
		}

		if( propNuMax != null )
		{
			BigDecimal nuMax = BigDecimalUtil.valueOf( propNuMax );
			criteria.add( "this.NUFAP <= ?" );
			param.add( nuMax );
		}

		// Both conditions sit inside one EXISTS, so collaborator and function must match the same
		// team row. Each argument is added right after its placeholder text.
		if( propCodColab != null || propCodFunc != null )
		{
			StringBuffer sb = new StringBuffer();
			sb.append( "exists(select 1 from TCSFEQ equipe where equipe.NUFAP = this.NUFAP" );
			if( propCodColab != null )
			{
				BigDecimal codColab = BigDecimalUtil.valueOf( propCodColab );
				sb.append( " and equipe.CODUSU = ?" );
				param.add( codColab );
			}
			if( propCodFunc != null )
			{
				BigDecimal codFunc = BigDecimalUtil.valueOf( propCodFunc );
				sb.append( " and equipe.CODTIPFUNCAO = ?" );
				param.add( codFunc );
			}
			sb.append( ")" );
			criteria.add( sb.toString() );
		}
		
		// "T" means all statuses, so no status criterion is added.
		if( propStatus != null && !"T".equals( propStatus ) )
		{
			criteria.add( "this.STATUS = ?" );
			param.add( propStatus );
		}

		// Supplying only one of the two dates raises SVC_E00819. The type picks which date is
		// compared: IP is the earliest planned stage start, FP the latest planned stage end, IR
		// the earliest execution start, and FR the latest execution start of completed projects.
		// Any other type, including null, raises SVC_E00820.
		if( propDtInicial != null || propDtFinal != null )
		{
			if( propDtInicial == null || propDtFinal == null )
			{
				throw ( Exception ) SKError.registry( TSLevel.ERROR, "SVC_E00819", new Exception( "As datas inicial e final do Período devem ser informadas" ) );
			}

			if( "IP".equals( propTipo ) )
			{
				criteria.add( "((select min(fet.DTCEDOINIPREV) from tcsfet fet where fet.NUFAP = this.NUFAP) between ? and ?)" );
			}
			else if( "FP".equals( propTipo ) )
			{
				criteria.add( "((select max(fet.DTCEDOFIMPREV) from tcsfet fet where fet.NUFAP = this.NUFAP) between ? and ?)" );
			}
			else if( "IR".equals( propTipo ) )
			{
				criteria.add( "((SELECT MIN(SUB.INICEXEC) PRIEXEC FROM TCSITE SUB INNER JOIN TCSOSE O ON (O.NUMOS = SUB.NUMOS) WHERE O.NUFAP = this.NUFAP AND SUB.INICEXEC IS NOT NULL GROUP BY O.NUFAP) BETWEEN ? AND ?)" );
			}
			else if( "FR".equals( propTipo ) )
			{
				criteria.add( "((select max(osi.INICEXEC) from tcsose ose,tcsite osi where this.STATUS = 'C' and ose.NUMOS = osi.NUMOS and ose.NUFAP = this.NUFAP) between ? and ?)" );
			}
			else
			{
				throw ( Exception ) SKError.registry( TSLevel.ERROR, "SVC_E00820", new Exception( "Tipo de período inválido: "+propTipo ) );
			}
			// These two arguments bind to the BETWEEN ? and ? of whichever subquery was chosen
			// above.
			param.add( TimeUtils.buildTimestamp( propDtInicial ) );
			param.add( TimeUtils.buildTimestamp( propDtFinal ) );
		}

		// For example, criteria "this.CODPARC = ?" and "this.NUFAP >= ?" produce "this.CODPARC = ?
		// AND this.NUFAP >= ?". With no criteria at all, the finder's where clause is not changed.
		if( !criteria.isEmpty() )
		{
			StringBuffer sb = new StringBuffer();
			boolean isFirst = true;
			for( String criterion : criteria )
			{
				if( isFirst )
				{
					isFirst = false;
				}
				else
				{
					sb.append( " AND " );
				}
				sb.append( criterion );
			}
			finder.setWhere( sb.toString() );
		}
		
		// The arguments are replaced only when at least one exists; otherwise the finder keeps its
		// original arguments.
		if( !param.isEmpty() )
		{
			finder.setFinderArguments( param.toArray() );
		}

	}

}
