/*
 * Flattens one service-order record, an optional vehicle-control record and the order's item
 * records into a single bean of plain fields, all filled once by the constructor. Items are spread
 * by their TURNO value into four parallel sets of start hour, end hour, interval and reason code,
 * so a caller reads each period's figures from its own getters. Vehicle fields get empty-string or
 * false defaults when no vehicle record is given. Every field also has a plain getter and setter,
 * so values can be overwritten after construction.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Iterator;

public class Apontamento {

  /**
   * Taken from the CODPARC property of the order record; nomParc comes from the same record
   * through the Parceiro path.
   */
  private BigDecimal codParc;
  /**
   * Project code, project description and observacao are rewritten for every item, so after
   * construction they hold the values of the last item the iterator returns.
   */
  private BigDecimal codProjeto;
  private BigDecimal codVeiculo;
  /**
   * Each of the four period groups (madrugada, manha, tarde, noite) has an end hour, start hour,
   * interval and reason code; a group stays null when no item carries its TURNO number.
   */
  private BigDecimal madrugadaHoraFinal;
  private BigDecimal madrugadaHoraInicial;
  private BigDecimal madrugadaIntervalo;
  private BigDecimal madrugadaCodMotivo;
  private BigDecimal manhaHoraFinal;
  private BigDecimal manhaHoraInicial;
  private BigDecimal manhaIntervalo;
  private BigDecimal manhaCodMotivo;
  private BigDecimal tardeHoraFinal;
  private BigDecimal tardeHoraInicial;
  private BigDecimal tardeIntervalo;
  private BigDecimal tardeCodMotivo;
  private BigDecimal noiteHoraFinal;
  private BigDecimal noiteHoraInicial;
  private BigDecimal noiteIntervalo;
  private BigDecimal noiteCodMotivo;
  /**
   * Odometer readings come from KMCHEGADA and KMSAIDA of the vehicle record and stay null when
   * that record is absent.
   */
  private BigDecimal kmFinal;
  private BigDecimal kmInicial;
  private BigDecimal numContrato;
  /**
   * Not assigned by the constructor; it stays null until setNumItem is called.
   */
  private BigDecimal numItem;
  private BigDecimal numOs;
  private String descProjeto;
  private String marcaModelo;
  private String nomParc;
  private String observacao;
  private String placa;
  private String obsVeiculoApto;
  private Timestamp dataApontamento;
  /**
   * Not assigned by the constructor, so it starts false and changes only through setLiberado.
   */
  private boolean liberado;
  /**
   * True only when the vehicle record's Veiculo.PROPRIO property equals "S"; it also decides which
   * property the plate is read from.
   */
  private boolean proprio;
  private String localidade;

  /**
   * osVO is dereferenced unguarded in the first statement, so it must be non-null;
   * controleVeiculoVO and itens may be null. Each element of itens is cast to DynamicVO, so a
   * collection holding other types fails with ClassCastException.
   */
  public Apontamento(DynamicVO osVO, DynamicVO controleVeiculoVO, Collection itens) {
    this.codParc = (BigDecimal) osVO.getProperty("CODPARC");
    this.nomParc = (String) osVO.getProperty("Parceiro.NOMEPARC");
    // A null collection skips the whole item loop, leaving project, observation and all period
    // fields null.
    if (itens != null) {
      Iterator ite = itens.iterator();

      while (ite.hasNext()) {
        DynamicVO itemVO = (DynamicVO) ite.next();
        this.codProjeto = (BigDecimal) itemVO.getProperty("CODPROJ");
        this.descProjeto = (String) itemVO.getProperty("Projeto.IDENTIFICACAO");
        this.observacao = (String) itemVO.getProperty("SOLUCAO");
        // A null TURNO leaves that item's hours unused, while its project and observation still
        // overwrite the shared fields.
        BigDecimal turno = (BigDecimal) itemVO.getProperty("TURNO");
        if (turno != null) {

          // Maps 1 to manha, 2 to tarde, 3 to noite and 4 to madrugada; for example an item with
          // TURNO 3 fills only the noite fields. intValue truncates, so 2.7 lands in tarde, and
          // when two items share a turno the later one's values remain.
          switch (turno.intValue()) {
            case 1:
              this.manhaHoraFinal = (BigDecimal) itemVO.getProperty("HRFINAL");
              this.manhaHoraInicial = (BigDecimal) itemVO.getProperty("HRINICIAL");
              this.manhaIntervalo = (BigDecimal) itemVO.getProperty("INTERVALO");
              this.manhaCodMotivo = (BigDecimal) itemVO.getProperty("CODOCOROS");
              break;
            case 2:
              this.tardeHoraFinal = (BigDecimal) itemVO.getProperty("HRFINAL");
              this.tardeHoraInicial = (BigDecimal) itemVO.getProperty("HRINICIAL");
              this.tardeIntervalo = (BigDecimal) itemVO.getProperty("INTERVALO");
              this.tardeCodMotivo = (BigDecimal) itemVO.getProperty("CODOCOROS");
              break;
            case 3:
              this.noiteHoraFinal = (BigDecimal) itemVO.getProperty("HRFINAL");
              this.noiteHoraInicial = (BigDecimal) itemVO.getProperty("HRINICIAL");
              this.noiteIntervalo = (BigDecimal) itemVO.getProperty("INTERVALO");
              this.noiteCodMotivo = (BigDecimal) itemVO.getProperty("CODOCOROS");
              break;
            case 4:
              this.madrugadaHoraFinal = (BigDecimal) itemVO.getProperty("HRFINAL");
              this.madrugadaHoraInicial = (BigDecimal) itemVO.getProperty("HRINICIAL");
              this.madrugadaIntervalo = (BigDecimal) itemVO.getProperty("INTERVALO");
              this.madrugadaCodMotivo = (BigDecimal) itemVO.getProperty("CODOCOROS");
              break;
            // Any other number, such as 0 or 5, is ignored without error, and that item
            // contributes only project and observation.
            default:
              break;
          }
        }
      }
    }

    // Without a vehicle record, codVeiculo, the odometer fields and obsVeiculoApto stay null,
    // while the else branch gives the display fields non-null defaults.
    if (controleVeiculoVO != null) {

      this.codVeiculo = (BigDecimal) controleVeiculoVO.getProperty("CODVEICULO");
      this.kmFinal = (BigDecimal) controleVeiculoVO.getProperty("KMCHEGADA");
      this.kmInicial = (BigDecimal) controleVeiculoVO.getProperty("KMSAIDA");
      this.marcaModelo = (String) controleVeiculoVO.getProperty("Veiculo.MARCAMODELO");
      // Calling equals on the literal "S" keeps a null PROPRIO from throwing and counts it as not
      // proprio.
      this.proprio =
          "S".equals((String) controleVeiculoVO.getProperty("Veiculo.PROPRIO")) ? true : false;
      // Proprio vehicles take the plate from the joined Veiculo path; others take it from the
      // PLACA property of the control record itself.
      if (this.proprio) {
        this.placa = (String) controleVeiculoVO.getProperty("Veiculo.PLACA");
      } else {
        this.placa = (String) controleVeiculoVO.getProperty("PLACA");
      }

      this.obsVeiculoApto = (String) controleVeiculoVO.getProperty("OBSERVACAO");

    } else {
      // Empty strings rather than null for brand/model and plate, so callers reading these two get
      // a non-null value whenever the vehicle record is missing.
      this.marcaModelo = "";
      this.proprio = false;
      this.placa = "";
    }

    // These four come only from the order record and depend on nothing read above.
    this.dataApontamento = (Timestamp) osVO.getProperty("DHCHAMADA");
    this.numContrato = (BigDecimal) osVO.getProperty("NUMCONTRATO");
    this.numOs = (BigDecimal) osVO.getProperty("NUMOS");
    this.localidade = (String) osVO.getProperty("CIDADE");
  }

  public void setCodParc(BigDecimal codParc) {
    this.codParc = codParc;
  }

  public BigDecimal getCodParc() {
    return this.codParc;
  }

  public void setCodProjeto(BigDecimal codProjeto) {
    this.codProjeto = codProjeto;
  }

  public BigDecimal getCodProjeto() {
    return this.codProjeto;
  }

  public void setCodVeiculo(BigDecimal codVeiculo) {
    this.codVeiculo = codVeiculo;
  }

  public BigDecimal getCodVeiculo() {
    return this.codVeiculo;
  }

  public void setDataApontamento(Timestamp dataApontamento) {
    this.dataApontamento = dataApontamento;
  }

  public Timestamp getDataApontamento() {
    return this.dataApontamento;
  }

  public void setDescProjeto(String descProjeto) {
    this.descProjeto = descProjeto;
  }

  public String getDescProjeto() {
    return this.descProjeto;
  }

  public void setMadrugadaHoraFinal(BigDecimal horaFinal) {
    this.madrugadaHoraFinal = horaFinal;
  }

  public BigDecimal getMadrugadaHoraFinal() {
    return this.madrugadaHoraFinal;
  }

  public void setMadrugadaHoraInicial(BigDecimal horaInicial) {
    this.madrugadaHoraInicial = horaInicial;
  }

  public BigDecimal getMadrugadaHoraInicial() {
    return this.madrugadaHoraInicial;
  }

  public void setMadrugadaIntervalo(BigDecimal intervalo) {
    this.madrugadaIntervalo = intervalo;
  }

  public BigDecimal getMadrugadaIntervalo() {
    return this.madrugadaIntervalo;
  }

  public void setKmFinal(BigDecimal kmFinal) {
    this.kmFinal = kmFinal;
  }

  public BigDecimal getKmFinal() {
    return this.kmFinal;
  }

  public void setKmInicial(BigDecimal kmInicial) {
    this.kmInicial = kmInicial;
  }

  public BigDecimal getKmInicial() {
    return this.kmInicial;
  }

  public void setLiberado(boolean liberado) {
    this.liberado = liberado;
  }

  public boolean isLiberado() {
    return this.liberado;
  }

  public void setMarcaModelo(String marcaModelo) {
    this.marcaModelo = marcaModelo;
  }

  public String getMarcaModelo() {
    return this.marcaModelo;
  }

  public void setNomParc(String nomParc) {
    this.nomParc = nomParc;
  }

  public String getNomParc() {
    return this.nomParc;
  }

  public void setNumContrato(BigDecimal numContrato) {
    this.numContrato = numContrato;
  }

  public BigDecimal getNumContrato() {
    return this.numContrato;
  }

  public void setNumItem(BigDecimal numItem) {
    this.numItem = numItem;
  }

  public BigDecimal getNumItem() {
    return this.numItem;
  }

  public void setNumOs(BigDecimal numOs) {
    this.numOs = numOs;
  }

  public BigDecimal getNumOs() {
    return this.numOs;
  }

  public void setObservacao(String observacao) {
    this.observacao = observacao;
  }

  public String getObservacao() {
    return this.observacao;
  }

  /**
   * Overwrites the plate chosen by the proprio rule; a later setProprio does not re-read the
   * plate.
   */
  public void setPlaca(String placa) {
    this.placa = placa;
  }

  public String getPlaca() {
    return this.placa;
  }

  /**
   * Changes only the flag; the plate and other vehicle fields keep the values chosen at
   * construction.
   */
  public void setProprio(boolean proprio) {
    this.proprio = proprio;
  }

  public boolean isProprio() {
    return this.proprio;
  }

  public BigDecimal getManhaHoraFinal() {
    return manhaHoraFinal;
  }

  public void setManhaHoraFinal(BigDecimal manhaHoraFinal) {
    this.manhaHoraFinal = manhaHoraFinal;
  }

  public BigDecimal getManhaHoraInicial() {
    return manhaHoraInicial;
  }

  public void setManhaHoraInicial(BigDecimal manhaHoraInicial) {
    this.manhaHoraInicial = manhaHoraInicial;
  }

  public BigDecimal getManhaIntervalo() {
    return manhaIntervalo;
  }

  public void setManhaIntervalo(BigDecimal manhaIntervalo) {
    this.manhaIntervalo = manhaIntervalo;
  }

  public BigDecimal getNoiteHoraFinal() {
    return noiteHoraFinal;
  }

  public void setNoiteHoraFinal(BigDecimal noiteHoraFinal) {
    this.noiteHoraFinal = noiteHoraFinal;
  }

  public BigDecimal getNoiteHoraInicial() {
    return noiteHoraInicial;
  }

  public void setNoiteHoraInicial(BigDecimal noiteHoraInicial) {
    this.noiteHoraInicial = noiteHoraInicial;
  }

  public BigDecimal getNoiteIntervalo() {
    return noiteIntervalo;
  }

  public void setNoiteIntervalo(BigDecimal noiteIntervalo) {
    this.noiteIntervalo = noiteIntervalo;
  }

  public BigDecimal getTardeHoraFinal() {
    return tardeHoraFinal;
  }

  public void setTardeHoraFinal(BigDecimal tardeHoraFinal) {
    this.tardeHoraFinal = tardeHoraFinal;
  }

  public BigDecimal getTardeHoraInicial() {
    return tardeHoraInicial;
  }

  public void setTardeHoraInicial(BigDecimal tardeHoraInicial) {
    this.tardeHoraInicial = tardeHoraInicial;
  }

  public BigDecimal getTardeIntervalo() {
    return tardeIntervalo;
  }

  public void setTardeIntervalo(BigDecimal tardeIntervalo) {
    this.tardeIntervalo = tardeIntervalo;
  }

  public BigDecimal getMadrugadaCodMotivo() {
    return madrugadaCodMotivo;
  }

  public void setMadrugadaCodMotivo(BigDecimal madrugadaCodMotivo) {
    this.madrugadaCodMotivo = madrugadaCodMotivo;
  }

  public BigDecimal getManhaCodMotivo() {
    return manhaCodMotivo;
  }

  public void setManhaCodMotivo(BigDecimal manhaCodMotivo) {
    this.manhaCodMotivo = manhaCodMotivo;
  }

  public BigDecimal getNoiteCodMotivo() {
    return noiteCodMotivo;
  }

  public void setNoiteCodMotivo(BigDecimal noiteCodMotivo) {
    this.noiteCodMotivo = noiteCodMotivo;
  }

  public BigDecimal getTardeCodMotivo() {
    return tardeCodMotivo;
  }

  public void setTardeCodMotivo(BigDecimal tardeCodMotivo) {
    this.tardeCodMotivo = tardeCodMotivo;
  }

	public String getObsVeiculoApto() {
		return obsVeiculoApto;
	}

	public void setObsVeiculoApto(String obsVeiculoApto) {
		this.obsVeiculoApto = obsVeiculoApto;
	}

	public String getLocalidade() {
		return localidade;
	}

	public void setLocalidade(String localidade) {
		this.localidade = localidade;
	}

  
}
