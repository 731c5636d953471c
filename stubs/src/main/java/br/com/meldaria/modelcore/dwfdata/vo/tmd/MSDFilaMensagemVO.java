// Stand-in for the ERP platform's typed view of the outgoing message queue (TMDFMG, entity MSDFilaMensagem).
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Typed view over a MSDFilaMensagem value object: one message waiting in the platform's outgoing
 * queue (TIPOENVIO "E" is e-mail; STATUS "Pendente" until it is sent).
 */
public interface MSDFilaMensagemVO extends DynamicVO {

	void setCODCON(BigDecimal value);

	void setCODMSG(BigDecimal value);

	void setEMAIL(String value);

	void setASSUNTO(String value);

	void setMENSAGEM(char[] value);

	void setSTATUS(String value);

	void setTIPOENVIO(String value);

	void setMAXTENTENVIO(BigDecimal value);

	void setDTENTRADA(Timestamp value);
}
