/*
 * Holds one user row as fourteen public DBColumn fields, each created non-null with its Class
 * token as BigDecimal, String or Timestamp.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Valores de uma linha da entidade Usuario. Cada campo corresponde, pelo nome, a uma coluna do bean.
 */
public class UsuarioVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> codCenCusPad = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codGrupo = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codParc = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * codemp, codusu and nomeusu keep their lower-case spelling beside camel-case names such as
	 * codParc.
	 */
	public DBColumn<BigDecimal> codemp = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codusu = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * dtLimAcesso is the only Timestamp field in this class.
	 */
	public DBColumn<Timestamp> dtLimAcesso = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<String> email = new DBColumn<String>(String.class);
	public DBColumn<String> interno = new DBColumn<String>(String.class);
	public DBColumn<String> nomeusu = new DBColumn<String>(String.class);
	/**
	 * The five SMTP fields sit together; portaSmtp is the only one held as BigDecimal, and the
	 * other four are Strings.
	 */
	public DBColumn<String> senhaSmtp = new DBColumn<String>(String.class);
	public DBColumn<String> servidorSmtp = new DBColumn<String>(String.class);
	public DBColumn<String> tipoSmtp = new DBColumn<String>(String.class);
	public DBColumn<String> usuarioSmtp = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> portaSmtp = new DBColumn<BigDecimal>(BigDecimal.class);
}
