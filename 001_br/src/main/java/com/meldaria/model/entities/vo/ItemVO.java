/*
 * Carries one service order item. numos and numitem appear together here as in ItemVOBasico and
 * FaturamentoServicoVO. Most fields are DBColumn wrappers read with getData(), while descProj,
 * descServ and tipConformidade are plain fields.
 */
package com.meldaria.model.entities.vo;

import com.meldaria.dao.client.vo.GenericVO;
import com.meldaria.dao.dbcolumns.DBColumn;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Item da ordem de serviço (TCSITE).
 */
public class ItemVO implements GenericVO {

	private static final long serialVersionUID = 1L;

	public DBColumn<BigDecimal> numos = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numitem = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * cobrar is a Boolean column, unlike the String flags of other entities. getData() gives a
	 * Boolean that may still be null, and the same holds for retrabalho.
	 */
	public DBColumn<Boolean> cobrar = new DBColumn<Boolean>(Boolean.class);
	public DBColumn<BigDecimal> codSit = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codUsuRem = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codocoros = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codprod = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codproj = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codserv = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> codusu = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> descOcoros = new DBColumn<String>(String.class);
	public DBColumn<String> descProd = new DBColumn<String>(String.class);
	/**
	 * descProj and descServ are plain Strings that start null, beside the codproj and codserv
	 * columns.
	 */
	public String descProj;
	public String descServ;
	public DBColumn<Timestamp> dhentrada = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<Timestamp> dhprevista = new DBColumn<Timestamp>(Timestamp.class);
	/**
	 * hrinicial and hrfinal are BigDecimal, not Timestamp, while inicexec and termexec hold full
	 * Timestamps.
	 */
	public DBColumn<BigDecimal> hrfinal = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> hrinicial = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Timestamp> inicexec = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<BigDecimal> intervalo = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<String> nomeUsu = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> nuFap = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> numEtapa = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<BigDecimal> prioridade = new DBColumn<BigDecimal>(BigDecimal.class);
	public DBColumn<Boolean> retrabalho = new DBColumn<Boolean>(Boolean.class);
	public DBColumn<String> serie = new DBColumn<String>(String.class);
	public DBColumn<String> solucao = new DBColumn<String>(String.class);
	public DBColumn<BigDecimal> tempgasto = new DBColumn<BigDecimal>(BigDecimal.class);
	/**
	 * This is a Timestamp, whereas CabecalhoVO.tempprevisto is a BigDecimal. tempgasto is the
	 * reverse case: a DBColumn here but a plain BigDecimal in the header.
	 */
	public DBColumn<Timestamp> tempprevisto = new DBColumn<Timestamp>(Timestamp.class);
	public DBColumn<Timestamp> termexec = new DBColumn<Timestamp>(Timestamp.class);
	/**
	 * Plain int, so it reads 0 until set and cannot be told apart from an explicit 0.
	 */
	public int tipConformidade;
}
