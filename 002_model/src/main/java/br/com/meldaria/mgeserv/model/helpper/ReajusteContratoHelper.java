package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.vo.DynamicVO;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.GregorianCalendar;

public class ReajusteContratoHelper {

	/**
	 * End of the current month as computed by TimeUtils.getMonthEnd for the current time.
	 */
	public static Timestamp getDataReajuste() throws Exception{
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTimeInMillis( TimeUtils.getMonthEnd( System.currentTimeMillis() ) );
		return new Timestamp( calendar.getTimeInMillis() );
	}

	/**
	 * Calcula a próxima data em que o contrato deverá reajustar seus preços.
	 * Pegando como base a data base do reajuste, o método soma a ela a quantidade de
     * meses da frequência de reajuste do contrato e retorna esta data.
	 *
	 * @param contratoVO - DynamicVO contendo os dados do contrato.
	 *
	 * @return data em que o contrato deverá reajustar seus preços.
	 */
	public static Timestamp getDataProximoMes ( DynamicVO contratoVO  ) {
		GregorianCalendar calendar = new GregorianCalendar();
		// DTBASEREAJ must not be null. Its time of day is cleared.
		calendar.setTimeInMillis( TimeUtils.clearTime( contratoVO.asTimestamp( "DTBASEREAJ" ).getTime() ) );
		// Adding months clamps the day, so a base on day 31 plus one month lands on the last day
		// of a 30-day month.
		calendar.add( GregorianCalendar.MONTH, contratoVO.asInt( "FREQREAJ" ) );		
		return new Timestamp ( calendar.getTimeInMillis() );
	}
}
