/*
 * Declares mixed-case getter and setter pairs on EntityVO for a user code, a description, a type
 * string and an Inicio/Fim Timestamp pair; nothing here orders the two timestamps.
 */
package br.com.meldaria.mgeserv.model.dwfdata.vo;

import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface IndisponibilidadeVO extends EntityVO {

	public BigDecimal getCodUsuario();

	public void setCodUsuario(BigDecimal value);

	public String getDescricao();

	public void setDescricao(String value);

	public Timestamp getFim();

	public void setFim(Timestamp value);

	public Timestamp getInicio();

	public void setInicio(Timestamp value);

	public String getTipo();

	public void setTipo(String value);
}
