/*
 * Records field service reports (apontamentos) received as XML, turns their items into service
 * lines of an RM, links RMs to a billing (faturamento) and rebuilds that billing's per-service
 * summary. Each public method opens its own JapeSession and closes it in finally. Write methods
 * report failure through throwMGEExceptionRollingBack, which marks the container transaction
 * rollback-only, while read methods only rethrow. Input arrives as JDOM elements or maps and is
 * copied into DynamicVOs persisted through the DWF entity facade, while queries run as native SQL
 * on a JdbcWrapper. Most writes gather a table-name to object-id map and finish with
 * FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento so the billing forecast of the touched
 * objects is refreshed.
 */
package br.com.meldaria.mgeserv.model.facades;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObjectManager;
import br.com.meldaria.mgeserv.model.utils.CentralApontamentoUtil;
import br.com.meldaria.mgeserv.model.utils.Equipe;
import br.com.meldaria.mgeserv.model.utils.Equipe.MembroEquipe;
import br.com.meldaria.mgeserv.model.utils.FaturamentoApontamentoHelper;
import br.com.meldaria.mgeserv.model.utils.FaturamentoApontamentoHelper.FormulaEvalCallBack;
import br.com.meldaria.mgeserv.model.utils.FaturamentoApontamentoHelper.ObjetoApontamento;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import br.com.meldaria.modelcore.util.BuilderHierarqUtil;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.MGEUtils;
import br.com.meldaria.modelcore.util.ModelSessionManager;

import com.meldaria.model.util.LogApontamentoHelpper;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.Pair;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * The only instance state is the container SessionContext; everything else lives in locals or in
 * JapeSessionContext, so a bean instance carries nothing from one call to the next apart from that
 * context.
 */
public abstract class CentralApontamentoFacadeBean implements SessionBean {

  /**
   * Set by the container through setSessionContext and read only by throwMGEExceptionRollingBack
   * to mark the transaction rollback-only.
   */
  private SessionContext ctx;

  /**
   * Adds one service to an existing apontamento, creating one ItemApontamento per listed object.
   * The header's date and project decide which teams are valid. Team members and equipment are
   * resolved once and cloned into every item. An optional atributosServico block adds one
   * attribute row per created item. When all items exist, the billing forecast of the objects is
   * refreshed.
   */
  public void adicionaServicoApontamento(Element apontamentoElem, AuthenticationInfo authenticationInfo) throws MGEModelException {
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      // Runs before any entity is touched so the logged user, company, current date and auth info
      // are already in JapeSessionContext for everything created in this session.
      setupContext(authenticationInfo);

      BigDecimal nuAponta = XMLUtils.getAttributeAsBigDecimal(apontamentoElem, "nuAponta");
      if (nuAponta == null) {
        throw new Exception("Número do apontamento é obrigatório.");
      }

      EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
      // Throws if the number does not identify an existing header. DHMOV and CODPROJ from it drive
      // the team lookup in montaListaEquipesApontamento and the forecast refresh at the end.
      DynamicVO apontamentoVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("MovimentoApontamento", nuAponta);
      Timestamp dhMovApontamento = (Timestamp) apontamentoVO.getProperty("DHMOV");
      BigDecimal codProjetoApontamento = (BigDecimal) apontamentoVO.getProperty("CODPROJ");

      // servico, objetos, equipes and equipamentos are used without null checks, so the request
      // must carry all four; only atributosServico is tested for absence below.
      Element servicoElem = apontamentoElem.getChild("servico");
      Element objetosElem = apontamentoElem.getChild("objetos");
      Element equipesElem = apontamentoElem.getChild("equipes");
      Element equipamentosElem = apontamentoElem.getChild("equipamentos");
      Element atributosServicoElem = apontamentoElem.getChild("atributosServico");

      BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(servicoElem, "codServ");
      // A qtdServ on servico overrides the per-object quantity. Example: qtdServ=5 with two
      // objects gives both items 5. Without it, every objeto must carry its own required qtd
      // attribute.
      BigDecimal qtdGlobalServ = XMLUtils.getAttributeAsBigDecimal(servicoElem, "qtdServ");
      String codVol = XMLUtils.getRequiredAttributeAsString(servicoElem, "codVol");
      String tipoObjeto = XMLUtils.getRequiredAttributeAsString(objetosElem, "tipo");
      List objetoList = objetosElem.getChildren("objeto");
      if (objetoList.isEmpty()) {
        throw new Exception("Nenhum objeto de projeto foi informado.");
      }

      List membroEquipeList = equipesElem.getChildren("membro");
      List equipamentoList = equipamentosElem.getChildren("equipamento");

      // Turns the member elements into EquipeApontamento VOs, checked against the teams linked to
      // the project on the movement date; the result serves as a template copied into every item.
      Collection membrosEquipeApontamento = montaListaEquipesApontamento(codProjetoApontamento, dhMovApontamento, membroEquipeList);

      // Equipment templates carry only CODPROD and CODBEM; an empty equipamentos element yields an
      // empty collection, and every item then gets no equipment.
      Collection equipamentosApontamento = new ArrayList();
      if (!equipamentoList.isEmpty()) {
        Iterator ite = equipamentoList.iterator();
        while (ite.hasNext()) {
          Element equipamentoElem = (Element) ite.next();
          BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(equipamentoElem, "codProd");
          String codBem = XMLUtils.getAttributeAsString(equipamentoElem, "codBem");
          DynamicVO vo = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("EquipamentoApontamento");
          vo.setProperty("CODPROD", codProd);
          vo.setProperty("CODBEM", codBem);
          equipamentosApontamento.add(vo);
        }
      }

      String nomeInstanciaAtributosServico = null;
      DynamicVO voAtributosServico = null;

      if (atributosServicoElem != null) {
        String nomeTabela = XMLUtils.getAttributeAsString(atributosServicoElem, "nomeTabela");
        if (nomeTabela == null) {
          throw new MGEModelException("Nome da tabela é obrigatório em registro de atividade.");
        }

        // The attribute entity name is the table name prefixed with "INS_", used as given without
        // changing case; for a table "X" the DAO instance is "INS_X".
        nomeInstanciaAtributosServico = "INS_" + nomeTabela;
        EntityDAO dao = dwfEntityfacade.getDAOInstance(nomeInstanciaAtributosServico);
        voAtributosServico = (DynamicVO) dao.getDefaultValueObjectInstance();

        Iterator ite = atributosServicoElem.getChildren().iterator();
        while (ite.hasNext()) {
          Element campoElem = (Element) ite.next();
          // Each child element becomes a field: its name is upper-cased, empty text is turned into
          // null, and the DAO converts the text into the field's declared type.
          String nomeCampo = campoElem.getName().toUpperCase();
          Object typedValue = dao.getFieldTypedValue(StringUtils.getEmptyAsNull(campoElem.getText()), nomeCampo);
          voAtributosServico.setProperty(nomeCampo, typedValue);
        }
      }

      // Every object in this request belongs to the single table named by tipo, so the map has
      // exactly one entry. Its value is a list, so an id repeated in the request is listed twice.
      Collection objetosFaturamento = new ArrayList();
      Map faturamentoPorTabela = new HashMap();
      faturamentoPorTabela.put(tipoObjeto, objetosFaturamento);

      Iterator ite = objetoList.iterator();
      while (ite.hasNext()) {
        Element objetoElem = (Element) ite.next();
        String idObjeto = XMLUtils.getRequiredAttributeAsString(objetoElem, "id");
        // Required only when no global quantity was given; a missing qtd then aborts the whole
        // request.
        BigDecimal qtdServ = qtdGlobalServ != null ? qtdGlobalServ : XMLUtils.getRequiredAttributeAsBigDecimal(objetoElem, "qtd");

        objetosFaturamento.add(idObjeto);

        DynamicVO itemApontaVO = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("ItemApontamento");
        itemApontaVO.setProperty("CODSERV", codServ);
        itemApontaVO.setProperty("QTDSERV", qtdServ);
        itemApontaVO.setProperty("CODVOL", codVol);
        itemApontaVO.setProperty("NUAPONTA", nuAponta);
        itemApontaVO.setProperty("NOMETAB", tipoObjeto);
        itemApontaVO.setProperty("IDOBJETO", idObjeto);
        itemApontaVO.setProperty("CODUSU", authenticationInfo.getUserID());
        // Each item receives its own copies of the team and equipment VOs, so creating one item
        // does not hand the same VO instances to the next item.
        itemApontaVO.setProperty("EquipeApontamento", ValueObjectManager.getSingleton().cloneValueObjectCollection(membrosEquipeApontamento));
        itemApontaVO.setProperty("EquipamentoApontamento", ValueObjectManager.getSingleton().cloneValueObjectCollection(equipamentosApontamento));
        // The VO taken from the created entity carries the NUMITEM assigned on creation, which the
        // attribute row below needs as part of its link.
        itemApontaVO = (DynamicVO) dwfEntityfacade.createEntity("ItemApontamento", (EntityVO) itemApontaVO).getValueObject();

        // The same attribute VO is reused for every item: only NUAPONTA and NUMITEM change, so
        // each object gets one attribute row with identical field values.
        if (voAtributosServico != null) {
          voAtributosServico.setProperty("NUAPONTA", nuAponta);
          voAtributosServico.setProperty("NUMITEM", itemApontaVO.getProperty("NUMITEM"));
          dwfEntityfacade.createEntity(nomeInstanciaAtributosServico, (EntityVO) voAtributosServico);
        }
      }

      // Called once after the loop so the forecast is computed with every new item already
      // present.
      FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorTabela, codProjetoApontamento);
    } catch (Exception e) {
      // Marks the transaction rollback-only, so items created earlier in the loop are undone along
      // with the failing one.
      throwMGEExceptionRollingBack(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Rebuilds the retention ('R') links of a billing. It first removes the existing retention links
   * of this billing, then links every RM that qualifies for retention, and finally recomputes the
   * billing summary.
   */
  public void adicionarRetencoes(BigDecimal nuFat) throws Exception {
    SessionHandle hld = null;
    JdbcWrapper jdbc = null;
    try {
      if (nuFat == null) {
        throw new Exception("Erro interno: Número do faturamento é obrigatório!");
      }
      hld = JapeSession.open();
      EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
      // Excluir todos os RMs de retenção anteriores:
      dwfEntityfacade.removeByCriteria(new FinderWrapper("FaturamentoRM", "this.NUFAT = ? AND this.TIPO = 'R'", nuFat));

      // A separate JDBC session serves the native query and is closed in finally, independently of
      // the JapeSession.
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();
      StringBuffer sqlBuf = new StringBuffer();
      Collection params = new ArrayList();
      // DISTINCT is needed because the join with TAPIRM repeats an RM once per item line. The
      // selected RMs belong to projects with retention enabled and a non-zero percentage, have an
      // 'F' link in TAPFRM and no 'R' link. Because this billing's 'R' links were just removed,
      // RMs retained here before qualify again.
      sqlBuf.append(" SELECT DISTINCT");
      sqlBuf.append(" MRM.NURM AS NURM,");
      sqlBuf.append(" PRJ.PERCRETENCAO AS PERCENT");
      sqlBuf.append(" FROM TAPMRM MRM");
      sqlBuf.append(" INNER JOIN TAPIRM IRM ON (MRM.NURM = IRM.NURM)");
      sqlBuf.append(" INNER JOIN TCSPRJ PRJ ON (MRM.CODPROJ = PRJ.CODPROJ)");
      // Condições para trazer apenas RMs que sofrerão retenção e que ainda não possuem RM de retenção vinculado:
      sqlBuf.append(" WHERE");
      // RETENCAOATIVA is compared as the string 'true', so any other stored value disables
      // retention for that project.
      sqlBuf.append(" PRJ.RETENCAOATIVA = 'true' AND");
      sqlBuf.append(" (PRJ.PERCRETENCAO <> 0 AND PRJ.PERCRETENCAO IS NOT NULL) AND");
      sqlBuf.append(" EXISTS (");
      sqlBuf.append(" SELECT 1");
      sqlBuf.append(" FROM TAPFRM FRM");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" MRM.NURM = FRM.NURM AND");
      sqlBuf.append(" FRM.TIPO = 'F'");
      sqlBuf.append(" ) AND");
      sqlBuf.append(" NOT EXISTS (");
      sqlBuf.append(" SELECT 1");
      sqlBuf.append(" FROM TAPFRM FRM");
      sqlBuf.append(" WHERE");
      sqlBuf.append(" MRM.NURM = FRM.NURM AND");
      sqlBuf.append(" FRM.TIPO = 'R'");
      sqlBuf.append(" )");
      jdbc.setTranslateMacros(true);
      // A negative max row count is passed so that every qualifying RM is returned.
      jdbc.setMaxRows(-1);
      NativeSql nativeSql = new NativeSql(jdbc);
      ResultSet rset = nativeSql.executeQuery(sqlBuf, params);
      while (rset.next()) {
        // Linkar os RMs de retenção no faturamento:
        DynamicVO faturamentoRMVO = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("FaturamentoRM");
        faturamentoRMVO.setProperty("NUFAT", nuFat);
        faturamentoRMVO.setProperty("NURM", rset.getBigDecimal("NURM"));
        faturamentoRMVO.setProperty("TIPO", "R");
        // PERCFAT stores the retention as a fraction. Example: PERCRETENCAO 10 gives 10/100 =
        // 0.10, while vincularProducoes links the same RM as 'F' with 1 - 0.10 = 0.90, so the two
        // shares add up to the whole RM.
        faturamentoRMVO.setProperty("PERCFAT", BigDecimalUtil.valueOf(rset.getDouble("PERCENT") / 100.0));
        PersistentLocalEntity entity = dwfEntityfacade.createEntity("FaturamentoRM", (EntityVO) faturamentoRMVO);
        entity.setValueObject((EntityVO) faturamentoRMVO);
      }
      // The summary depends on every FaturamentoRM link of the billing, so it is recomputed after
      // the links change.
      executaRecalculoFaturamento(nuFat);
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
      JapeSession.close(hld);
    }
  }

  /**
   * Runs the service formulas for the given ItemApontamento keys against the RM's project and
   * movement date. The results are merged per service code through the callback and written as RM
   * lines by salvarServicosIRM. Then the forecast is refreshed for every object those items
   * reference.
   */
  public void aplicarFormula(Collection apontamentosPK, BigDecimal nuRM) throws MGEModelException {
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      // Final so the anonymous callback can fill it; keyed by the BigDecimal service code, one
      // ServicoRM per service.
      final Map servicosRM = new HashMap();
      DynamicVO rmVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("MovimentoRM", new Object[]{nuRM});
      FaturamentoApontamentoHelper.processaFormulaApontamentos(apontamentosPK, (BigDecimal) rmVO.getProperty("CODPROJ"), (Timestamp) rmVO.getProperty("DHMOV"),
              new FormulaEvalCallBack() {
        @Override
        public void onResult(BigDecimal codServ, double qtd, double vlrUnit, Collection apontamentos, ObjetoApontamento obj) throws Exception {
          ServicoRM servicoRM = (ServicoRM) servicosRM.get(codServ);
          if (servicoRM == null) {
            servicoRM = new ServicoRM();
            // The code is kept as an int and turned back into a BigDecimal by salvarServicosIRM,
            // so only the integer part of the code is carried over.
            servicoRM.servico = codServ.intValue();
            servicoRM.vlrunit = vlrUnit;
            servicosRM.put(codServ, servicoRM);
          }
          servicoRM.qtd += qtd;
          servicoRM.apontamentos.addAll(apontamentos);
        }
      });
      // Called only after every formula has been evaluated, so each service is written once with
      // its summed quantity.
      salvarServicosIRM(nuRM, servicosRM.values());

      // Sets deduplicate object ids, so several items on the same object trigger one forecast
      // entry.
      Map faturamentoPorTabela = new HashMap();
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      Iterator ite = apontamentosPK.iterator();
      while (ite.hasNext()) {
        EntityPrimaryKey itemApontamentoPK = (EntityPrimaryKey) ite.next();
        DynamicVO itemApontamentoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ItemApontamento", itemApontamentoPK);
        String idObjeto = (String) itemApontamentoVO.getProperty("IDOBJETO");
        String nomeTabela = (String) itemApontamentoVO.getProperty("NOMETAB");
        Set objetos = (Set) faturamentoPorTabela.get(nomeTabela);
        if (objetos == null) {
          objetos = new HashSet();
          faturamentoPorTabela.put(nomeTabela, objetos);
        }
        objetos.add(idObjeto);
      }
      FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorTabela, (BigDecimal) rmVO.getProperty("CODPROJ"));
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Removes FaturamentoRM links named in the XML, each identified by the billing's NUFAT plus the
   * child's NURM and TIPO. A child missing either attribute aborts the call and rolls back the
   * links already removed. The summary is recomputed once at the end.
   */
  public void desvincularProducoes(Element producoes) throws Exception {
    SessionHandle hld = null;
    try {
      hld = JapeSession.open();
      EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();

      BigDecimal nuFat = XMLUtils.getAttributeAsBigDecimal(producoes, "NUFAT");
      if (nuFat == null) {
        throw new Exception("Erro interno: Número do faturamento é obrigatório!");
      }

      Iterator ite = producoes.getChildren().iterator();
      while (ite.hasNext()) {
        Element producao = (Element) ite.next();
        BigDecimal nuRM = XMLUtils.getAttributeAsBigDecimal(producao, "NURM");
        if (nuRM == null) {
          throw new Exception("Erro interno: Número do RM é obrigatório!");
        }
        String tipo = XMLUtils.getAttributeAsString(producao, "TIPO");
        if (tipo == null) {
          throw new Exception("Erro interno: Tipo é obrigatório!");
        }
        Object[] params = new Object[]{nuFat, nuRM, tipo};
        // Key order is NUFAT, NURM, TIPO; the removal throws if no such link exists.
        dwfEntityfacade.removeEntity("FaturamentoRM", params);
      }
      executaRecalculoFaturamento(nuFat);
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
    } finally {
      JapeSession.close(hld);
    }
  }

  /**
   * Delegates without opening a session of its own.
   */
  public Collection getAfastamentoMembro(BigDecimal codFunc, BigDecimal codEmp, Timestamp dtInicio, Timestamp dtFim) throws MGEModelException {
    return CentralApontamentoUtil.getAfastamentoMembro(codFunc, codEmp, dtInicio, dtFim);
  }

  /**
   * Lists the apontamento items linked to one RM service line (NURM plus SEQUENCIA) through
   * TAPARM, as apontamento elements ordered by apontamento number and item. Both arguments are
   * checked before any session is opened.
   */
  public Collection getApontamentosRelacionados(BigDecimal nuRM, BigDecimal sequencia) throws MGEModelException {
    JdbcWrapper jdbc = null;
    SessionHandle hnd = null;
    Collection apontamento = new ArrayList();
    try {
      if (nuRM == null) {
        throw new Exception("O número do RM deve ser informado!");
      }
      if (sequencia == null) {
        throw new Exception("A seqüência do serviço do RM deve ser informada!");
      }
      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();
      StringBuffer sqlBuf = new StringBuffer();
      Collection params = new ArrayList();
      sqlBuf.append(" SELECT IAP.NUAPONTA, ");
      sqlBuf.append(" MAP.DHMOV, ");
      sqlBuf.append(" IAP.CODSERV, ");
      sqlBuf.append(" IAP.QTDSERV, ");
      sqlBuf.append(" IAP.CODVOL, ");
      sqlBuf.append(" IAP.IDOBJETO, ");
      sqlBuf.append(" PRO.DESCRPROD, ");
      sqlBuf.append(" ARM.NUMITEM, ");
      sqlBuf.append(" ARM.NURM, ");
      sqlBuf.append(" ARM.SEQUENCIA ");
      // TAPARM holds the links, TAPIAP the items, TAPMAP gives the header date and TGFPRO the
      // service description, with the service code matched against the product code.
      sqlBuf.append(" FROM TAPARM ARM, TAPIAP IAP, TGFPRO PRO, TAPMAP MAP ");
      sqlBuf.append(" WHERE ARM.NUAPONTA = IAP.NUAPONTA AND ");
      sqlBuf.append(" ARM.NUMITEM = IAP.NUMITEM AND ");
      sqlBuf.append(" MAP.NUAPONTA = IAP.NUAPONTA AND ");
      sqlBuf.append(" IAP.CODSERV = PRO.CODPROD AND ");
      sqlBuf.append(" ARM.NURM = ? AND ");
      sqlBuf.append(" ARM.SEQUENCIA = ? ");
      sqlBuf.append(" ORDER BY NUAPONTA, NUMITEM");
      params.add(nuRM);
      params.add(sequencia);
      jdbc.setTranslateMacros(true);
      jdbc.setMaxRows(-1);
      NativeSql nativeSql = new NativeSql(jdbc);
      ResultSet rset = nativeSql.executeQuery(sqlBuf, params);

      Element apontamentoElem;
      // Dates are sent as day/month/year only; the time part of DHMOV is dropped.
      DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
      while (rset.next()) {
        apontamentoElem = new Element("apontamento");
        apontamentoElem.setAttribute("dhMov", df.format(rset.getTimestamp("DHMOV")));
        apontamentoElem.setAttribute("nuAponta", rset.getString("NUAPONTA"));
        apontamentoElem.setAttribute("nuAponta", rset.getString("NUAPONTA"));
        apontamentoElem.setAttribute("codServ", rset.getString("CODSERV"));
        apontamentoElem.setAttribute("descrServ", rset.getString("DESCRPROD"));
        apontamentoElem.setAttribute("qtdServ", rset.getString("QTDSERV"));
        apontamentoElem.setAttribute("codVol", rset.getString("CODVOL"));
        apontamentoElem.setAttribute("nuAponta", rset.getString("NUAPONTA"));
        apontamentoElem.setAttribute("numItem", rset.getString("NUMITEM"));
        apontamentoElem.setAttribute("nuRm", rset.getString("NURM"));
        apontamentoElem.setAttribute("sequencia", rset.getString("SEQUENCIA"));
        apontamentoElem.setAttribute("idObjeto", rset.getString("IDOBJETO"));
        apontamento.add(apontamentoElem);
      }
      return apontamento;
    } catch (Exception e) {
      // Read-only path: errors are rethrown through MGEModelException.throwMe without marking the
      // transaction rollback-only.
      MGEModelException.throwMe(e);
      return null;
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
      JapeSession.close(hnd);
    }
  }

  /**
   * Wraps the contract lookup in a session of its own; errors are rethrown without a rollback
   * mark.
   */
  public BigDecimal getContratoPorProjeto(BigDecimal codProj) throws MGEModelException {
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      return MGEUtils.getContratoPorProjeto(codProj);
    } catch (Exception e) {
      MGEModelException.throwMe(e);
      return null;
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Returns the teams linked to a project, and to the projects under it in the hierarchy, that are
   * active on the given date. Each team carries the members active on that date. Members of type
   * 'F' are left out when a vacation or a leave occurrence covers the date. The result is keyed by
   * team number, and nuEquipeFiltro, when given, keeps only that team.
   */
  public Map getEquipePorProjetoData(BigDecimal codProjeto, Timestamp dhMovimento, BigDecimal nuEquipeFiltro) throws MGEModelException {
    JdbcWrapper jdbc = null;
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();
      StringBuffer sqlBuf = new StringBuffer();
      Collection params = new ArrayList();

      sqlBuf.append(" SELECT ");
      sqlBuf.append(" EQJ.NUEQUIPE,");
      sqlBuf.append(" MEQ.SEQUENCIA AS SEQMEMBRO,");
      sqlBuf.append(" EQP.NOME AS NOMEEQUIPE,");
      sqlBuf.append(" MEQ.NOME AS NOMEMEMBRO,");
      sqlBuf.append(" FCO.DESCRFUNCAO AS FUNCAO");
      sqlBuf.append(" FROM TAPEQJ EQJ");
      sqlBuf.append(" INNER JOIN TCSEQP EQP ON (EQP.NUEQUIPE = EQJ.NUEQUIPE)");
      sqlBuf.append(" INNER JOIN TCSMEQ MEQ ON (MEQ.NUEQUIPE = EQP.NUEQUIPE)");
      sqlBuf.append(" LEFT  JOIN TFPFCO FCO ON (FCO.CODFUNCAO= MEQ.CODFUNCAO)");
      sqlBuf.append(" WHERE");

      // Teams and members count as active unless flagged 'N', and only when the date falls between
      // their start and their end; a null end means still open. onlydate compares dates without
      // time.
      sqlBuf.append(" EQP.ATIVA <> 'N' AND");
      sqlBuf.append(" onlydate(EQJ.DHINICIAL) <= ? AND");
      sqlBuf.append(" (EQJ.DHFINAL IS NULL OR onlydate(EQJ.DHFINAL) >= ?) AND");
      sqlBuf.append(" MEQ.ATIVO <> 'N' AND");
      sqlBuf.append(" onlydate(MEQ.INICIOPARTICIPA) <= ? AND");
      sqlBuf.append(" (MEQ.FINALPARTICIPA IS NULL OR onlydate(MEQ.FINALPARTICIPA) >= ?) AND");
      // The project test is a half-open range, from the parent-level code inclusive up to the next
      // code at that level exclusive, so the parent and every project below it fall inside it.
      sqlBuf.append(" EQJ.CODPROJ >= ? AND");
      sqlBuf.append(" EQJ.CODPROJ < ? AND");
      // Members of other types skip the availability test. Type 'F' members are excluded when a
      // vacation period, from DTPREVISTA to DTPREVISTA plus NUMDIASFER, or an occurrence whose
      // AFASTAMENTO code is in the list covers the date.
      sqlBuf.append(" (MEQ.TIPOMEMBRO <> 'F' OR");
      sqlBuf.append(" NOT EXISTS ((SELECT 1");
      sqlBuf.append(" FROM TFPFER FER");
      sqlBuf.append(" WHERE FER.CODFUNC = MEQ.CODMEMBRO AND");
      sqlBuf.append(" FER.CODEMP = MEQ.CODEMPFUN AND");
      sqlBuf.append(" onlydate(FER.DTPREVISTA) <= ? AND");
      sqlBuf.append(" onlydate((FER.DTPREVISTA + FER.NUMDIASFER)) >= ?)");
      sqlBuf.append(" UNION ALL");
      sqlBuf.append(" (SELECT 1");
      sqlBuf.append(" FROM TFPOCO OCO INNER JOIN TFPHIS HIS ON (HIS.CODHISTOCOR = OCO.CODHISTOCOR)");
      sqlBuf.append(" WHERE OCO.CODFUNC = MEQ.CODMEMBRO AND");
      sqlBuf.append(" OCO.CODEMP = MEQ.CODEMPFUN AND");
      sqlBuf.append(" HIS.AFASTAMENTO IN ('S','A','M','G','P','D') AND");
      sqlBuf.append(" onlydate(OCO.DTINICOCOR) <= ? AND");
      sqlBuf.append(" onlydate(OCO.DTFINALOCOR) >= ?)))");
      // Parameters are bound by position: four dates for the team and member periods, the two
      // project bounds, four dates for the vacation and occurrence tests, then the optional team
      // filter. A new placeholder needs its value inserted at the matching position.
      params.add(dhMovimento);
      params.add(dhMovimento);
      params.add(dhMovimento);
      params.add(dhMovimento);
      // !!! CUIDADO: Devido ao projeto ser hierarquizado, para conseguir pegar as equipes de um determiando projeto e de seus projetos filhos
      // é preciso fazer uma verificação diferente com a clausula maior e menor, conforme abaixo !!!
      int[] mascaraProjeto = getMascaraPorParametro("mge.mascara.projeto");
      // The hierarchy mask comes from the mge.mascara.projeto parameter and gives the bounds used
      // by the range test above.
      BigDecimal codProjPai = MGEUtils.getNivelAnterior(mascaraProjeto, codProjeto);
      BigDecimal codProjProxPai = MGEUtils.getProximoNivel(mascaraProjeto, codProjPai);
      params.add(codProjPai);
      params.add(codProjProxPai);
      params.add(dhMovimento);
      params.add(dhMovimento);
      params.add(dhMovimento);
      params.add(dhMovimento);

      if (nuEquipeFiltro != null) {
        // Appended after the closing parentheses of the availability test, so it is ANDed with the
        // whole condition.
        sqlBuf.append(" AND EQJ.NUEQUIPE = ?");
        params.add(nuEquipeFiltro);
      }
      sqlBuf.append(" ORDER BY EQP.NOME, MEQ.NOME");
      jdbc.setTranslateMacros(true);
      jdbc.setMaxRows(-1);
      NativeSql nativeSql = new NativeSql(jdbc);
      ResultSet rset = nativeSql.executeQuery(sqlBuf, params);
      // LinkedHashMap keeps the ORDER BY order of team names. Rows of the same team are merged
      // into one Equipe even when other rows come between them.
      Map equipesPorCodigo = new LinkedHashMap();
      while (rset.next()) {
        // Columns are read by position and rely on the SELECT order: 1 team number, 2 member
        // sequence, 3 team name, 4 member name.
        BigDecimal nuEquipe = rset.getBigDecimal(1);
        Equipe equipe = (Equipe) equipesPorCodigo.get(nuEquipe);
        if (equipe == null) {
          equipe = new Equipe(rset.getString(3), nuEquipe);
          equipesPorCodigo.put(nuEquipe, equipe);
        }
        MembroEquipe membroEquipe = new MembroEquipe(rset.getString(4), nuEquipe, rset.getBigDecimal(2));
        equipe.addMembroEquipe(membroEquipe);
      }
      return equipesPorCodigo;
    } catch (Exception e) {
      MGEModelException.throwMe(e);
      return null;
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
      JapeSession.close(hnd);
    }
  }

  /**
   * Reads the mask parameter as a string and turns it into the int array used by the hierarchy
   * helpers. It has no catch, so errors reach the caller unchanged, and its session is closed in
   * finally.
   */
  public int[] getMascaraPorParametro(String paramMask) throws Exception {
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      String mascara = (String) MGECoreParameter.getParameter(paramMask);
      return BuilderHierarqUtil.buildMascara(mascara);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Builds a producoes element listing RMs with their totals. With a contract number it lists that
   * contract's RMs not yet linked as 'F' to any billing. Otherwise it lists the RMs linked to the
   * given billing, one row per link type. The total attribute sums the listed values.
   */
  public Element getProducoes(BigDecimal numContrato, BigDecimal nuFat) throws Exception {
    // Checked before any session is opened, so this exception reaches the caller without
    // MGEModelException wrapping.
    if (numContrato == null && nuFat == null) {
      throw new Exception("Número do contrato ou o número do faturamento é obrigatório!");
    }
    JdbcWrapper jdbc = null;
    SessionHandle hnd = null;
    try {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      hnd = JapeSession.open();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      StringBuffer sqlBuf = new StringBuffer();
      Collection params = new ArrayList();

      Element producoesElem = new Element("producoes");
      producoesElem.setAttribute("vinculada", "false");

      // When both arguments are given, the contract mode is used to choose the query.
      if (numContrato != null) {
        // Trazer apenas os RM's relacionados ao contrato e que ainda não estão vinculados a nenhum faturamento:
        sqlBuf.append(" SELECT");
        sqlBuf.append(" MRM.NURM AS NURM,");
        sqlBuf.append(" MRM.CODPROJ AS CODPROJ,");
        sqlBuf.append(" PRJ.ABREVIATURA AS ABREVIATURA,");
        sqlBuf.append(" MRM.DHMOV AS DHMOV,");
        // An RM's value is the sum of unit price times quantity over its lines. In billing mode
        // each line is weighted by PERCFAT, so an RM linked as both 'F' at 0.9 and 'R' at 0.1 with
        // lines worth 1000 gives two rows, 900 and 100.
        sqlBuf.append(" SUM(IRM.VLRUNI * IRM.QTDSERV) AS VLRTOT");
        sqlBuf.append(" FROM TAPIRM IRM");
        sqlBuf.append(" INNER JOIN TAPMRM MRM ON (IRM.NURM = MRM.NURM)");
        sqlBuf.append(" INNER JOIN TCSPRJ PRJ ON (MRM.CODPROJ = PRJ.CODPROJ)");
        sqlBuf.append(" WHERE MRM.NUMCONTRATO = ? AND");
        sqlBuf.append(" NOT EXISTS (");
        sqlBuf.append(" SELECT 1");
        sqlBuf.append(" FROM TAPFRM FRM");
        sqlBuf.append(" WHERE MRM.NURM = FRM.NURM AND");
        sqlBuf.append(" FRM.TIPO = 'F'");
        sqlBuf.append(" )");
        sqlBuf.append(" GROUP BY MRM.NURM,");
        sqlBuf.append(" MRM.CODPROJ,");
        sqlBuf.append(" PRJ.ABREVIATURA,");
        sqlBuf.append(" MRM.DHMOV");
        sqlBuf.append(" ORDER BY MRM.NURM ASC");
        params.add(numContrato);
      } else {
        // Trazer apenas os RM's vinculados ao número do faturamento:
        sqlBuf.append(" SELECT");
        sqlBuf.append(" MRM.NURM AS NURM,");
        sqlBuf.append(" MRM.CODPROJ AS CODPROJ,");
        sqlBuf.append(" PRJ.ABREVIATURA AS ABREVIATURA,");
        sqlBuf.append(" FAT.DHMOV AS DHMOV,");
        sqlBuf.append(" SUM(IRM.VLRUNI * IRM.QTDSERV * FRM.PERCFAT) AS VLRTOT,");
        sqlBuf.append(" FRM.TIPO AS TIPO");
        sqlBuf.append(" FROM TAPFRM FRM");
        sqlBuf.append(" INNER JOIN TAPFAT FAT ON (FRM.NUFAT = FAT.NUFAT)");
        sqlBuf.append(" INNER JOIN TAPMRM MRM ON (FRM.NURM = MRM.NURM)");
        sqlBuf.append(" INNER JOIN TCSPRJ PRJ ON (MRM.CODPROJ = PRJ.CODPROJ)");
        sqlBuf.append(" INNER JOIN TAPIRM IRM ON (MRM.NURM = IRM.NURM)");
        sqlBuf.append(" WHERE FRM.NUFAT = ?");
        sqlBuf.append(" GROUP BY MRM.NURM,");
        sqlBuf.append(" MRM.CODPROJ,");
        sqlBuf.append(" PRJ.ABREVIATURA,");
        sqlBuf.append(" FAT.DHMOV,");
        sqlBuf.append(" FRM.TIPO");
        sqlBuf.append(" ORDER BY MRM.NURM ASC");
        params.add(nuFat);
      }

      jdbc.setTranslateMacros(true);
      NativeSql nativeSql = new NativeSql(jdbc);
      ResultSet rset = nativeSql.executeQuery(sqlBuf, params);
      Element producaoElem;
      DateFormat df = new SimpleDateFormat("dd/MM/yyyy");
      double prodTot = 0.0;
      // The vinculada flag depends only on whether nuFat was given.
      if (nuFat != null) {
        producoesElem.setAttribute("vinculada", "true");
      }
      while (rset.next()) {
        producaoElem = new Element("producao");
        if (nuFat != null) {
          producaoElem.setAttribute("TIPO", StringUtils.getEmptyAsNull(rset.getString("TIPO")));
        }
        // Null key columns become zero and a null date becomes the current time, so every row gets
        // all its attributes.
        BigDecimal nuRM = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("NURM"));
        BigDecimal codProj = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("CODPROJ"));
        String abreviatura = StringUtils.getEmptyAsNull(rset.getString("ABREVIATURA"));
        String dhMov = df.format(TimeUtils.getValueOrNow(rset.getTimestamp("DHMOV")));
        // Each row is rounded to two decimals before it is added to prodTot, so the total is the
        // sum of the shown values, kept as a double and formatted with BigDecimalUtil.toCurrency.
        BigDecimal vlrTot = BigDecimalUtil.getRounded(rset.getBigDecimal("VLRTOT"), 2);
        prodTot += vlrTot.doubleValue();
        producaoElem.setAttribute("NURM", nuRM.toString());
        producaoElem.setAttribute("CODPROJ", codProj.toString());
        producaoElem.setAttribute("ABREVIATURA", abreviatura);
        producaoElem.setAttribute("DHMOV", dhMov);
        producaoElem.setAttribute("VLRTOT", vlrTot.toString());
        producoesElem.addContent(producaoElem);
      }
      producoesElem.setAttribute("total", BigDecimalUtil.toCurrency(BigDecimalUtil.valueOf(prodTot)));
      return producoesElem;
    } catch (Exception e) {
      MGEModelException.throwMe(e);
      return null;
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
      JapeSession.close(hnd);
    }
  }

  /**
   * Starts from the contract's services as returned by MGEUtils.getServicosContrato, dated by the
   * RM's movement date when nuRM is given. Then it overlays the RM's own lines: services already
   * in the map get the RM's quantity, price, total, sequence and note, and services only in the RM
   * are added as new elements. The result is sorted by the ordem attribute.
   */
  public Collection getServicos(BigDecimal numContrato, BigDecimal nuRM) throws MGEModelException {
    JdbcWrapper jdbc = null;
    SessionHandle hnd = null;
    Map servicos = null;
    try {
      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      hnd = JapeSession.open();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      // Without nuRM no RM is loaded, a null date is passed for the contract services and the RM
      // query is skipped.
      DynamicVO rmVO = nuRM == null ? null : (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("MovimentoRM", new Object[]{nuRM});
      servicos = MGEUtils.getServicosContrato(numContrato, rmVO == null ? null : (Timestamp) rmVO.getProperty("DHMOV"));
      if (nuRM != null) {
        jdbc.openSession();
        StringBuffer sqlBuf = new StringBuffer();
        Collection params = new ArrayList();
        sqlBuf.append(" SELECT");
        sqlBuf.append(" IRM.NURM,");
        sqlBuf.append(" IRM.SEQUENCIA,");
        sqlBuf.append(" IRM.CODSERV,");
        sqlBuf.append(" IRM.CODVOL,");
        sqlBuf.append(" IRM.QTDSERV,");
        sqlBuf.append(" IRM.VLRUNI,");
        sqlBuf.append(" IRM.OBSERVACAO,");
        sqlBuf.append(" IRM.QTDSERV * IRM.VLRUNI AS TOTAL,");
        sqlBuf.append(" PRO.DESCRPROD,");
        sqlBuf.append(" PSC.GRUPIMPRESSAO");
        sqlBuf.append(" FROM");
        sqlBuf.append(" TAPIRM IRM");
        sqlBuf.append(" INNER JOIN TGFPRO PRO ON (PRO.CODPROD = IRM.CODSERV)");
        sqlBuf.append(" INNER JOIN TAPMRM MRM ON (MRM.NURM = IRM.NURM)");
        // The join with TCSPSC keeps only RM lines whose service belongs to the RM's contract.
        sqlBuf.append(" INNER JOIN TCSPSC PSC ON (PSC.CODPROD = IRM.CODSERV AND PSC.NUMCONTRATO = MRM.NUMCONTRATO)");
        sqlBuf.append(" WHERE IRM.NURM = ?");
        params.add(nuRM);
        jdbc.setTranslateMacros(true);
        jdbc.setMaxRows(-1);
        NativeSql nativeSql = new NativeSql(jdbc);
        ResultSet rset = nativeSql.executeQuery(sqlBuf, params);
        BigDecimal codServ;
        Element servicoRM;
        String observacao;
        BigDecimal vlrUnit;
        BigDecimal qtdServ;
        BigDecimal total;
        while (rset.next()) {
          codServ = rset.getBigDecimal(3);
          servicoRM = (Element) servicos.get(codServ);
          vlrUnit = BigDecimalUtil.getValueOrZero(rset.getBigDecimal("VLRUNI"));
          // The total is unit price times quantity in BigDecimal. Example: 12.50 × 3 gives 37.50;
          // a null unit price counts as zero.
          qtdServ = BigDecimalUtil.buildFromDouble(rset.getDouble("QTDSERV"));
          total = vlrUnit.multiply(qtdServ);
          observacao = rset.getString("OBSERVACAO");
          // An element already in the map keeps its description and ordem; only the RM-specific
          // attributes are overwritten.
          if (servicoRM != null) {
            String volume = rset.getString("CODVOL");
            servicoRM.setAttribute("codVol", volume != null ? volume : "");
            servicoRM.setAttribute("qtdServ", qtdServ.toString());
            servicoRM.setAttribute("total", total.toString());
            servicoRM.setAttribute("vlrUnit", vlrUnit.toString());
            servicoRM.setAttribute("sequencia", rset.getString("SEQUENCIA"));
            servicoRM.setAttribute("observacao", observacao != null ? observacao : "");
          } else {
            servicoRM = new Element("servico");
            servicoRM.setAttribute("sequencia", rset.getString("SEQUENCIA"));
            servicoRM.setAttribute("codProd", rset.getString("CODSERV"));
            servicoRM.setAttribute("descrProd", rset.getString("DESCRPROD"));
            servicoRM.setAttribute("codVol", rset.getString("CODVOL"));
            servicoRM.setAttribute("qtdServ", qtdServ.toString());
            servicoRM.setAttribute("vlrUnit", vlrUnit.toString());
            servicoRM.setAttribute("total", total.toString());
            // The print group becomes the sort key, with zero when it is null.
            servicoRM.setAttribute("ordem", BigDecimalUtil.getValueOrZero(rset.getBigDecimal("GRUPIMPRESSAO")).toString());
            servicoRM.setAttribute("observacao", observacao != null ? observacao : "");
            servicos.put(codServ, servicoRM);
          }
        }
      }
      List result = new ArrayList(servicos.values());
      // Sorts ascending by ordem. Collections.sort is stable, so elements with equal ordem keep
      // their order from the map's values.
      Collections.sort(result, new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
          BigDecimal seq1 = XMLUtils.getAttributeAsBigDecimal((Element) o1, "ordem");
          BigDecimal seq2 = XMLUtils.getAttributeAsBigDecimal((Element) o2, "ordem");
          return seq1.compareTo(seq2);
        }
      });
      return result;
    } catch (Exception e) {
      MGEModelException.throwMe(e);
      return null;
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
      JapeSession.close(hnd);
    }
  }

  /**
   * Same as the two-argument form with no apontamento items to link.
   */
  public void incluirAlterarServicosRM(Map campos) throws MGEModelException {
    incluirAlterarServicosRM(campos, null);
  }

  /**
   * Creates or edits one RM service line from the field map, then links the given apontamento
   * items to it. A SEQUENCIA value in campos selects editing of the line keyed by NURM and
   * SEQUENCIA; otherwise a new line is created. Each item map becomes a FaturamentoItemApontamento
   * row, and the forecast is refreshed for the objects of those items.
   */
  public void incluirAlterarServicosRM(Map campos, Collection itensApontamento) throws MGEModelException {
    JdbcWrapper jdbc = null;
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();

      PersistentLocalEntity itemRm;
      DynamicVO itemMovimentoVO;
      final String itemMovimentoEntityName = "ItemMovimentoRM";
      final String itemApontamentoEntityName = "FaturamentoItemApontamento";

      if (campos.get("SEQUENCIA") != null) {
        // EDICAO
        itemRm = dwfEntityfacade.findEntityByPrimaryKey(itemMovimentoEntityName, new Object[]{campos.get("NURM"), campos.get("SEQUENCIA")});
        itemMovimentoVO = (DynamicVO) itemRm.getValueObject();
        // Only the keys present in campos are copied onto the stored VO. It is read back after
        // saving so the NURM and SEQUENCIA below come from the stored entity.
        ValueObjectManager.getSingleton().updateValueObject(itemMovimentoVO, campos);
        itemRm.setValueObject((EntityVO) itemMovimentoVO);
        itemMovimentoVO = (DynamicVO) itemRm.getValueObject();
      } else {
        // INCLUSAO
        EntityDAO itemMovimentoDAO = dwfEntityfacade.getDAOInstance(itemMovimentoEntityName);
        DynamicVO saveItemMovVO = (DynamicVO) itemMovimentoDAO.getDefaultValueObjectInstance();
        ValueObjectManager.getSingleton().updateValueObject(saveItemMovVO, campos);
        // On creation, the VO of the new entity supplies the sequence assigned to the line, which
        // the item links below need.
        itemMovimentoVO = (DynamicVO) dwfEntityfacade.createEntity(itemMovimentoEntityName, (EntityVO) saveItemMovVO).getValueObject();
      }
      BigDecimal nuRm = (BigDecimal) itemMovimentoVO.getProperty("NURM");
      BigDecimal sequencia = (BigDecimal) itemMovimentoVO.getProperty("SEQUENCIA");
      EntityDAO faturamentoItemApontamentoDAO = dwfEntityfacade.getDAOInstance(itemApontamentoEntityName);
      Map faturamentoPorTabela = new HashMap();
      // Sem itens de apontamento quando chamado pela sobrecarga de um argumento
      Iterator ite = itensApontamento != null ? itensApontamento.iterator() : Collections.emptyList().iterator();
      while (ite.hasNext()) {
        DynamicVO itemApontamentoFatVO = (DynamicVO) faturamentoItemApontamentoDAO.getDefaultValueObjectInstance();
        Map itemApontamentoCampos = (Map) ite.next();
        // The caller's maps are changed in place: NURM and SEQUENCIA of this line are put into
        // each of them before the link row is built.
        itemApontamentoCampos.put("NURM", nuRm);
        itemApontamentoCampos.put("SEQUENCIA", sequencia);
        ValueObjectManager.getSingleton().updateValueObject(itemApontamentoFatVO, itemApontamentoCampos);
        dwfEntityfacade.createEntity(itemApontamentoEntityName, (EntityVO) itemApontamentoFatVO);
        BigDecimal nuAponta = (BigDecimal) itemApontamentoCampos.get("NUAPONTA");
        BigDecimal numItem = (BigDecimal) itemApontamentoCampos.get("NUMITEM");
        // NUAPONTA and NUMITEM in each map must identify an existing ItemApontamento; otherwise
        // the lookup throws and everything done in the call is rolled back.
        DynamicVO itemApontamentoVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("ItemApontamento", new Object[]{nuAponta, numItem});
        String nomeTab = (String) itemApontamentoVO.getProperty("NOMETAB");
        String idObjeto = (String) itemApontamentoVO.getProperty("IDOBJETO");
        Set objetos = (Set) faturamentoPorTabela.get(nomeTab);
        if (objetos == null) {
          objetos = new HashSet();
          faturamentoPorTabela.put(nomeTab, objetos);
        }
        objetos.add(idObjeto);
      }
      DynamicVO rmVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("MovimentoRM", new Object[]{nuRm});
      FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorTabela, (BigDecimal) rmVO.getProperty("CODPROJ"));
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
      JapeSession.close(hnd);
    }
  }

  /**
   * True when TAPARM holds at least one link for the apontamento, meaning it already feeds an RM
   * line. Also called from receberApontamento, where it opens a nested session.
   */
  public boolean isApontamentoJaFaturado(BigDecimal numApontamento) throws MGEModelException {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    try {
      hnd = JapeSession.open();
      Collection params = new ArrayList();
      params.add(numApontamento);
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();
      NativeSql nativeSql = new NativeSql(jdbc);
      ResultSet rset = nativeSql.executeQuery("SELECT 1 FROM TAPARM WHERE NUAPONTA = ?", params);
      return rset.next();
    } catch (Exception e) {
      MGEModelException.throwMe(e);
      return false;
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
      JapeSession.close(hnd);
    }
  }

  /**
   * Recomputes the summary of an existing billing on request, with the same null check as the
   * internal method done before the session opens.
   */
  public void recalcularResumoFaturamento(BigDecimal nuFat) throws Exception {
    SessionHandle hld = null;
    try {
      if (nuFat == null) {
        throw new Exception("Erro interno: Número do faturamento é obrigatório!");
      }
      hld = JapeSession.open();
      executaRecalculoFaturamento(nuFat);
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
    } finally {
      JapeSession.close(hld);
    }
  }

  /**
   * Saves a full apontamento sent as XML and answers with its number plus any persistence
   * messages. A positive numApontamentoMGE resends an existing one: it is refused when closed or
   * already billed, and its child rows are deleted first. The header is then written with STATUS
   * 'F', and vehicles, expenses, stoppages, equipment, teams, attachments, project objects, items
   * and topography surveys are created from the sections present. Finally the project's last RDO
   * number and the billing forecast are updated.
   */
  public Element receberApontamento(Element apontamentoElem, AuthenticationInfo authenticationInfo) throws MGEModelException {
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      setupContext(authenticationInfo);

      EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();

      BigDecimal numApontamento = XMLUtils.getAttributeAsBigDecimal(apontamentoElem, "numApontamentoMGE");
      BigDecimal codProjeto = XMLUtils.getAttributeAsBigDecimal(apontamentoElem, "codProj");
      Timestamp dhMov = XMLUtils.getAttributeAsTimestamp(apontamentoElem, "dhMov");
      BigDecimal hrInicial = XMLUtils.getAttributeAsBigDecimal(apontamentoElem, "hrInicial");
      BigDecimal hrFinal = XMLUtils.getAttributeAsBigDecimal(apontamentoElem, "hrFinal");
      BigDecimal intervalo = XMLUtils.getAttributeAsBigDecimal(apontamentoElem, "intervalo");
      BigDecimal numRdo = XMLUtils.getAttributeAsBigDecimal(apontamentoElem, "numRdo");
      String condClimaticaManha = XMLUtils.getAttributeAsString(apontamentoElem, "condClimaticaManha");
      String condClimaticaTarde = XMLUtils.getAttributeAsString(apontamentoElem, "condClimaticaTarde");
      Element observacaoElem = apontamentoElem.getChild("observacao");
      String observacao = observacaoElem != null ? observacaoElem.getText() : null;

      Element conteudoRdoElem = apontamentoElem.getChild("conteudordo");
      byte[] pdfRdo = null;
      if (conteudoRdoElem != null) {
        pdfRdo = Base64Impl.decode(conteudoRdoElem.getText());
      }

      // Only a value whose integer part is above zero counts as a resend; absent, zero or negative
      // numbers create a new header.
      boolean isRetransmissao = numApontamento != null && numApontamento.intValue() > 0;
      DynamicVO apontamentoVO = null;
      PersistentLocalEntity persistentLocalEntity = null;
      Map faturamentoPorTabela = new HashMap();
      if (isRetransmissao) {
        persistentLocalEntity = dwfEntityfacade.findEntityByPrimaryKey("MovimentoApontamento", new Object[]{numApontamento});
        apontamentoVO = (DynamicVO) persistentLocalEntity.getValueObject();
        if ("F".equals(apontamentoVO.getProperty("STATUS"))) {
          throw new MGEModelException("Apontamento fechado. Não pode ser retransmitido.");
        }
        if (isApontamentoJaFaturado(numApontamento)) {
          throw new MGEModelException("Apontamento já faturado. Não pode ser retransmitido.");
        }

        // The old items' tables and object ids are collected before deletion, so objects dropped
        // by the resend also get their forecast refreshed at the end.
        FinderWrapper finderItens = new FinderWrapper("ItemApontamento", "this.NUAPONTA = ?", new Object[]{numApontamento});
        Collection itens = dwfEntityfacade.findByDynamicFinderAsVO(finderItens);
        Iterator ite = itens.iterator();
        while (ite.hasNext()) {
          DynamicVO vo = (DynamicVO) ite.next();
          String nomeTabela = (String) vo.getProperty("NOMETAB");
          String idObjeto = (String) vo.getProperty("IDOBJETO");
          Set objetosFaturamento = (Set) faturamentoPorTabela.get(nomeTabela);
          if (objetosFaturamento == null) {
            objetosFaturamento = new HashSet();
            faturamentoPorTabela.put(nomeTabela, objetosFaturamento);
          }
          objetosFaturamento.add(idObjeto);
        }
        // Stores FALSE under this key in the session context before the dependent rows are
        // deleted; the forecast is refreshed once at the end with the collected map.
        JapeSessionContext.putProperty("ItemApontamentoListener.atualizaPrevisaoFaturamento", Boolean.FALSE);
        // Deletes every dependent row of the header so the resent XML replaces them completely
        // instead of adding to them.
        excluiDependenciasApontamento(numApontamento);
      } else {
        apontamentoVO = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("MovimentoApontamento");
      }

      // Header fields are written in both paths; an attribute missing from the XML stores null,
      // even over a value kept from the earlier send.
      apontamentoVO.setProperty("CODPROJ", codProjeto);
      apontamentoVO.setProperty("DHMOV", dhMov);
      apontamentoVO.setProperty("HRINICIAL", hrInicial);
      apontamentoVO.setProperty("INTERVALO", intervalo);
      apontamentoVO.setProperty("HRFINAL", hrFinal);
      apontamentoVO.setProperty("NUMRDO", numRdo);
      apontamentoVO.setProperty("CONDCLIMATICAMANHA", condClimaticaManha);
      apontamentoVO.setProperty("CONDCLIMATICATARDE", condClimaticaTarde);
      apontamentoVO.setProperty("OBSERVACAO", observacao);
      apontamentoVO.setProperty("STATUS", "F"); // FECHADO

      // The PDF is only written when the decoded content is non-empty, so a resend without it
      // keeps the stored document.
      if (pdfRdo != null && pdfRdo.length > 0) {
        apontamentoVO.setProperty("CONTEUDORDO", pdfRdo);
      }

      if (isRetransmissao) {
        persistentLocalEntity.setValueObject((EntityVO) apontamentoVO);
      } else {
        apontamentoVO = (DynamicVO) dwfEntityfacade.createEntity("MovimentoApontamento", (EntityVO) apontamentoVO).getValueObject();
      }

      // On creation this is the number assigned to the new header; every child row below is tied
      // to it.
      BigDecimal nuAponta = (BigDecimal) apontamentoVO.getProperty("NUAPONTA");

      Element veiculosElem = apontamentoElem.getChild("veiculos");
      if (veiculosElem != null) {
        Map extra = new HashMap();
        // Every vehicle row gets the current time as DTALTER, converted to the field type by the
        // DAO.
        extra.put("DTALTER", new Timestamp(System.currentTimeMillis()));
        incluirEntidadesApontamento(veiculosElem.getChildren(), nuAponta, "ControleVeiculo", extra);
      }

      Element despesasElem = apontamentoElem.getChild("despesas");
      if (despesasElem != null) {
        // Looked up once and final so the expense callback can use it for every row.
        final DynamicVO usuLogadoVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{authenticationInfo.getUserID()});
        Map args = new HashMap();
        // These fixed values are applied to every expense row after its XML fields, so they
        // override any matching field sent by the client.
        BigDecimal top = (BigDecimal) MGECoreParameter.getParameter("top.despesas.apontamento");
        args.put("CODTIPOPER", top);
        args.put("DHMOV", dhMov);
        args.put("DTNEG", dhMov);
        args.put("DTVENC", dhMov);
        args.put("CODPROJ", codProjeto);
        args.put("RECDESP", BigDecimalUtil.valueOf(-1L));
        args.put("NUMNOTA", BigDecimalUtil.ZERO_VALUE);
        incluirEntidadesApontamento(despesasElem.getChildren(), nuAponta, "Financeiro", args, new CreateListenerEntidadeApontamento() {
          @Override
          public void beforeCreate(DynamicVO vo) throws Exception {
            BigDecimal codUsu = (BigDecimal) vo.getProperty("CODUSU");
            DynamicVO usuVO = usuLogadoVO;
            if (codUsu != null) {
              usuVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsu});
            }
            BigDecimal codParc = (BigDecimal) usuVO.getProperty("CODPARC");
            if (codParc == null) {
              throw new Exception("Usuário '" + usuVO.getProperty("NOMEUSU") + "' não possui um parceiro definido, impossível registrar despesas.");
            }
            DynamicVO voParceiro = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKey("Parceiro", new Object[]{codParc}).getValueObject();
            BigDecimal contaBancaria = (BigDecimal) voParceiro.getProperty("CODCTABCOINT");
            if (contaBancaria == null) {
              throw new Exception("O parceiro '" + voParceiro.getProperty("NOMEPARC")
                      + "' não possui uma conta bancária configurada, impossível registrar despesas.");
            }
            vo.setProperty("CODPARC", codParc);
            vo.setProperty("CODCTABCOINT", contaBancaria);
            // After the partner is chosen, CODUSU is replaced by the logged user's code.
            vo.setProperty("CODUSU", usuLogadoVO.getProperty("CODUSU")); // Usuário do ejb logado
          }
        });
      }

      Element paralisacoesElem = apontamentoElem.getChild("paralisacoes");
      if (paralisacoesElem != null) {
        incluirEntidadesApontamento(paralisacoesElem.getChildren(), nuAponta, "ParalisacaoPorApontamento");
      }

      Element equipamentosElem = apontamentoElem.getChild("equipamentos");
      if (equipamentosElem != null) {
        Map extra = new HashMap();
        // Header-level equipment and team rows get NUMITEM zero; rows under an item carry the
        // NUMITEM given in their own XML.
        extra.put("NUMITEM", BigDecimalUtil.ZERO_VALUE);
        incluirEntidadesApontamento(equipamentosElem.getChildren(), nuAponta, "EquipamentoApontamento", extra);
      }

      Element equipesElem = apontamentoElem.getChild("equipes");
      if (equipesElem != null) {
        // Runs before any team row is inserted and throws when a selected member is unavailable on
        // the movement date.
        validaMembros(equipesElem.getChildren(), dhMov);
        Map extra = new HashMap();
        extra.put("NUMITEM", BigDecimalUtil.ZERO_VALUE);
        incluirEntidadesApontamento(equipesElem.getChildren(), nuAponta, "EquipeApontamento", extra);
      }

      Element anexosElem = apontamentoElem.getChild("anexos");
      if (anexosElem != null) {
        incluirAnexosApontamento(anexosElem.getChildren(), apontamentoVO, authenticationInfo, dhMov);
      }

      Element objetosElem = apontamentoElem.getChild("objetos");
      if (objetosElem != null) {
        // Updates project objects keyed by the header's project; objects not found are skipped
        // without error.
        atualizaObjetosProjeto(objetosElem.getChildren(), codProjeto);
      }

      Element itensElem = apontamentoElem.getChild("itens");
      if (itensElem != null) {
        Iterator ite = itensElem.getChildren().iterator();
        while (ite.hasNext()) {
          Element item = (Element) ite.next();
          // Every item shares faturamentoPorTabela, so the objects they reference are added to the
          // single refresh at the end.
          processaItensApontamento(item, nuAponta, dhMov, faturamentoPorTabela);
        }
      }

      Element topografiasElem = apontamentoElem.getChild("topografias");
      if (topografiasElem != null) {
        Iterator ite = topografiasElem.getChildren().iterator();
        while (ite.hasNext()) {
          Element item = (Element) ite.next();
          // Insert-or-update: the VO is filled from the element, its primary key is taken from
          // those fields, and the stored row is updated when found or created on
          // ObjectNotFoundException.
          EntityDAO daoTopografia = dwfEntityfacade.getDAOInstance("Topografia");
          EntityVO topografiaVO = daoTopografia.getDefaultValueObjectInstance();
          ValueObjectManager.getSingleton().updateValueObject((DynamicVO) topografiaVO, item, daoTopografia);
          try {
            PersistentLocalEntity entity = dwfEntityfacade.findEntityByPrimaryKey("Topografia", daoTopografia.getPrimaryKeyFromValueObject((DynamicVO) topografiaVO));
            entity.setValueObject(topografiaVO);
          } catch (ObjectNotFoundException e) {
            dwfEntityfacade.createEntity("Topografia", topografiaVO);
          }
        }
      }

      // Runs after all children are saved; it only ever raises the project's last RDO number.
      atualizaNumeroRdo(codProjeto, numRdo, dwfEntityfacade);
      FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorTabela, codProjeto);
      Element responseElem = new Element("apontamento");
      XMLUtils.setAttibuteValue(responseElem, "NUAPONTA", nuAponta);
      // Messages left by the persistence tier during this call are joined with newlines into one
      // message element. Example: messages "A" and "B" give the text "A\nB"; with none, no element
      // is added.
      Collection messages = PersistenceTierMessages.getSingleton().popMessages();
      if (messages.size() > 0) {
        StringBuffer fullMsg = new StringBuffer();
        Iterator ite = messages.iterator();
        while (ite.hasNext()) {
          PersistenceTierMessages.Message message = (PersistenceTierMessages.Message) ite.next();
          if (fullMsg.length() > 0) {
            fullMsg.append("\n");
          }
          fullMsg.append(message.getMessage());
        }
        Element msgElem = new Element("message");
        msgElem.addContent(fullMsg.toString());
        responseElem.addContent(msgElem);
      }
      return responseElem;
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
      return null;
    } finally {
      JapeSession.close(hnd);
    }

  }

  /**
   * Wraps the send log in a session; failures roll back.
   */
  public void registraLogEnvio(DynamicVO vo, BigDecimal qtdBytes) throws MGEModelException {
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      LogApontamentoHelpper.registraLogEnvio(vo, qtdBytes);
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Wraps the receive log in a session and returns the VO the helper produces; failures roll back.
   */
  public DynamicVO registraLogRecebido(BigDecimal codUsuario, BigDecimal evento, BigDecimal qtdBytes, Timestamp dhMov) throws MGEModelException {
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      return LogApontamentoHelpper.registraLogRebebido(codUsuario, evento, qtdBytes, dhMov);
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
      return null;
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Removes the links between apontamento items and one RM service line. Each map must carry
   * NUAPONTA and NUMITEM of an existing item. The item is read before its link is removed so its
   * object is collected for the forecast refresh, which runs once with the RM's project.
   */
  public void removerServicosRM(BigDecimal numRM, BigDecimal sequencia, Collection itens) throws MGEModelException {
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
      Map faturamentoPorTabela = new HashMap();
      Iterator ite = itens.iterator();
      while (ite.hasNext()) {
        Map itemMap = (Map) ite.next();
        DynamicVO itemApontaVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("ItemApontamento", new Object[]{itemMap.get("NUAPONTA"), itemMap.get("NUMITEM")});
        String nomeTab = (String) itemApontaVO.getProperty("NOMETAB");
        String idObjeto = (String) itemApontaVO.getProperty("IDOBJETO");
        Set objetos = (Set) faturamentoPorTabela.get(nomeTab);
        if (objetos == null) {
          objetos = new HashSet();
          faturamentoPorTabela.put(nomeTab, objetos);
        }
        objetos.add(idObjeto);
        dwfEntityfacade.removeEntity("FaturamentoItemApontamento",
                new Object[]{itemMap.get("NUAPONTA"), itemMap.get("NUMITEM"), numRM, sequencia});
      }
      DynamicVO rmVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("MovimentoRM", new Object[]{numRM});
      FaturamentoApontamentoHelper.atualizaPrevisaoFaturamento(faturamentoPorTabela, (BigDecimal) rmVO.getProperty("CODPROJ"));
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
    } finally {
      JapeSession.close(hnd);
    }
  }

  /**
   * Container callback; it must run before any write method can roll back.
   */
  public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
    this.ctx = ctx;
  }

  /**
   * Links each listed RM to the billing as 'F', storing the invoiced share as 1 minus the
   * project's retention fraction. Example: PERCRETENCAO 5 gives PERCFAT 0.95, and a null
   * percentage gives 1.0. The summary is recomputed once after every link exists.
   */
  public void vincularProducoes(Element producoes) throws Exception {
    SessionHandle hld = null;
    try {
      hld = JapeSession.open();
      EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();

      BigDecimal nuFat = XMLUtils.getAttributeAsBigDecimal(producoes, "NUFAT");
      if (nuFat == null) {
        throw new Exception("Erro interno: Número do faturamento é obrigatório!");
      }

      Iterator ite = producoes.getChildren().iterator();
      while (ite.hasNext()) {
        Element producao = (Element) ite.next();
        BigDecimal nuRM = XMLUtils.getAttributeAsBigDecimal(producao, "NURM");
        if (nuRM == null) {
          throw new Exception("Erro interno: Número do RM é obrigatório!");
        }
        DynamicVO movimentoRMVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("MovimentoRM", nuRM);
        // A null project code becomes zero before the project lookup.
        BigDecimal codProj = BigDecimalUtil.getValueOrZero((BigDecimal) movimentoRMVO.getProperty("CODPROJ"));
        DynamicVO projetoVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("Projeto", codProj);
        double percent = BigDecimalUtil.getValueOrZero((BigDecimal) projetoVO.getProperty("PERCRETENCAO")).doubleValue() / 100.0;

        DynamicVO faturamentoRMVO = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("FaturamentoRM");
        faturamentoRMVO.setProperty("NUFAT", nuFat);
        faturamentoRMVO.setProperty("NURM", nuRM);
        faturamentoRMVO.setProperty("TIPO", "F");
        faturamentoRMVO.setProperty("PERCFAT", BigDecimalUtil.valueOf(1.0 - percent));
        dwfEntityfacade.createEntity("FaturamentoRM", (EntityVO) faturamentoRMVO);
      }
      executaRecalculoFaturamento(nuFat);
    } catch (Exception e) {
      throwMGEExceptionRollingBack(e);
    } finally {
      JapeSession.close(hld);
    }
  }

  /**
   * Raises the project's ULTIMORDO only when the new number is higher. Example: stored 12 and
   * received 15 store 15; received 10 leaves 12. Integer parts are compared, and a null numRdo
   * leaves the project untouched.
   */
  private void atualizaNumeroRdo(BigDecimal codProjeto, BigDecimal numRdo, EntityFacade dwfEntityfacade) throws Exception {
    if (numRdo != null) {

      PersistentLocalEntity entity = dwfEntityfacade.findEntityByPrimaryKey("Projeto", codProjeto);
      DynamicVO voProjeto = (DynamicVO) entity.getValueObject();
      BigDecimal ultimoRdo = (BigDecimal) voProjeto.getProperty("ULTIMORDO");

      if (ultimoRdo == null || ultimoRdo.intValue() < numRdo.intValue()) {
        voProjeto.setProperty("ULTIMORDO", numRdo);
        entity.setValueObject((EntityVO) voProjeto);
      }

    }
  }

  /**
   * For each objeto element, updates the existing row of the "INS_" entity named by its
   * upper-cased name attribute. The key is the given project plus the IDLINHA child. Fields are
   * copied from the element through the DAO, and a row that is not found is skipped without error.
   */
  private void atualizaObjetosProjeto(List listaObjetos, BigDecimal codProjeto) throws Exception {
    EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
    String nomeTabela;
    String nomeInstancia;
    String idLinha;
    EntityDAO dao;
    DynamicVO objetoVO;
    Iterator ite = listaObjetos.iterator();
    while (ite.hasNext()) {
      Element objetoElem = (Element) ite.next();

      nomeTabela = XMLUtils.getAttributeAsString(objetoElem, "name");
      // The name attribute is required in practice, since it is upper-cased before use.
      nomeInstancia = "INS_" + nomeTabela.toUpperCase();
      idLinha = XMLUtils.getRequiredContentChildAsString(objetoElem, "IDLINHA");

      dao = dwfEntityfacade.getDAOInstance(nomeInstancia);

      try {

        PersistentLocalEntity objetoEntity = dwfEntityfacade.findEntityByPrimaryKey(nomeInstancia, new Object[]{codProjeto, idLinha});
        objetoVO = (DynamicVO) objetoEntity.getValueObject();
        ValueObjectManager.getSingleton().updateValueObject(objetoVO, objetoElem, dao);
        objetoEntity.setValueObject((EntityVO) objetoVO);

      } catch (FinderException e) {
        // !!! Não fazer nada porque eu não achei, mas não quero retornar erro !!!
      }
    }
  }

  /**
   * Deletes every row hanging off an apontamento. Attachments are matched by CODATA with TIPO 'Y',
   * the same pair incluirAnexosApontamento writes.
   */
  private void excluiDependenciasApontamento(BigDecimal numApontamento) throws Exception {
    EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
    Object[] params = new Object[]{numApontamento};
    dwfEntityfacade.removeByCriteria(new FinderWrapper("ItemApontamento", "this.NUAPONTA = ?", params));
    dwfEntityfacade.removeByCriteria(new FinderWrapper("ParalisacaoPorApontamento", "this.NUAPONTA = ?", params));
    dwfEntityfacade.removeByCriteria(new FinderWrapper("EquipeApontamento", "this.NUAPONTA = ?", params));
    dwfEntityfacade.removeByCriteria(new FinderWrapper("EquipamentoApontamento", "this.NUAPONTA = ?", params));
    dwfEntityfacade.removeByCriteria(new FinderWrapper("Financeiro", "this.NUAPONTA = ?", params));
    dwfEntityfacade.removeByCriteria(new FinderWrapper("Anexo", "this.CODATA = ? AND TIPO='Y'", params));
    dwfEntityfacade.removeByCriteria(new FinderWrapper("ControleVeiculo", "this.NUAPONTA = ?", params));
  }

  /**
   * Recomputes a billing's ItemResumoFaturamento rows from its FaturamentoRM links. The quantities
   * are zeroed first. Each linked RM's lines are then accumulated per service into the four
   * quantity fields. A summary row is created for any service not yet present, and all rows are
   * written back at the end.
   */
  private void executaRecalculoFaturamento(BigDecimal nuFat) throws Exception {

    if (nuFat == null) {
      throw new Exception("Erro interno: Número do faturamento é obrigatório!");
    }

    EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();

    // Zeroing first makes the accumulation start from nothing; services no longer in any linked RM
    // keep their rows with zero quantities.
    limparQuantidadesItensResumoFaturamentoRM(nuFat);

    // Maps each service code to a pair of the summary VO and its entity, so the VOs are changed in
    // memory and each entity is written once at the end.
    Map servicosContrato = new HashMap();
    /*
     * Coleção de itens do resumo do faturamento
     * pertencente ao faturamento em questão
     */
    Collection itensResumoFaturamento = dwfEntityfacade.findByDynamicFinder(new FinderWrapper("ItemResumoFaturamento", "this.NUFAT = ?", nuFat));
    Iterator ite = itensResumoFaturamento.iterator();
    while (ite.hasNext()) {
      PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
      DynamicVO itemResumoFaturamentoVO = (DynamicVO) entity.getValueObject();
      servicosContrato.put((BigDecimal) itemResumoFaturamentoVO.getProperty("CODSERV"), new Pair(itemResumoFaturamentoVO, entity));
    }

    double qtdComDesc;
    double qtdSemDesc;
    double qtdDesc;
    double qtdRet;
    double qtdServ;
    double percent;
    String tipo;
    BigDecimal nuRM;
    BigDecimal codServ;
    /*
     * Coleção de itens de todos os RMs
     * pertencente ao faturamento em questão
     */
    Collection faturamentosRM = dwfEntityfacade.findByDynamicFinderAsVO(new FinderWrapper("FaturamentoRM", "this.NUFAT = ?", nuFat));
    Iterator iteFaturamento = faturamentosRM.iterator();
    while (iteFaturamento.hasNext()) {
      DynamicVO faturamentoRMVO = (DynamicVO) iteFaturamento.next();
      nuRM = (BigDecimal) faturamentoRMVO.getProperty("NURM");
      // The link's share of the RM, where a null share counts as zero.
      percent = BigDecimalUtil.getValueOrZero((BigDecimal) faturamentoRMVO.getProperty("PERCFAT")).doubleValue();
      tipo = (String) faturamentoRMVO.getProperty("TIPO"); // F = faturado, R = retenção
      Collection itensMovimentoRM = dwfEntityfacade.findByDynamicFinderAsVO(new FinderWrapper("ItemMovimentoRM", "this.NURM = ?", nuRM));
      Iterator iteMovimento = itensMovimentoRM.iterator();
      while (iteMovimento.hasNext()) {
        DynamicVO itemMovimentoRMVO = (DynamicVO) iteMovimento.next();
        codServ = (BigDecimal) itemMovimentoRMVO.getProperty("CODSERV");
        // A null line quantity counts as zero, so the line still creates its summary row.
        qtdServ = BigDecimalUtil.getValueOrZero((BigDecimal) itemMovimentoRMVO.getProperty("QTDSERV")).doubleValue();
        Pair p = (Pair) servicosContrato.get(codServ);
        DynamicVO itemResumoFaturamentoVO = null;
        if (p == null) {
          // Caso o serviço não esteja no o resumo do faturamento, adicioná-lo e proceder com o recálculo:
          itemResumoFaturamentoVO = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("ItemResumoFaturamento");
          itemResumoFaturamentoVO.setProperty("NUFAT", nuFat);
          itemResumoFaturamentoVO.setProperty("CODSERV", codServ);
          // The new row is created with empty quantities and joins the map, so later lines of the
          // same service accumulate on it.
          PersistentLocalEntity entity = dwfEntityfacade.createEntity("ItemResumoFaturamento", (EntityVO) itemResumoFaturamentoVO);
          itemResumoFaturamentoVO = (DynamicVO) entity.getValueObject();
          p = new Pair(itemResumoFaturamentoVO, entity);
          servicosContrato.put(codServ, p);
        }
        itemResumoFaturamentoVO = (DynamicVO) p.getFirst();
        qtdComDesc = BigDecimalUtil.getValueOrZero((BigDecimal) itemResumoFaturamentoVO.getProperty("QTDCOMDESC")).doubleValue();
        qtdDesc = BigDecimalUtil.getValueOrZero((BigDecimal) itemResumoFaturamentoVO.getProperty("QTDDESC")).doubleValue();
        qtdSemDesc = BigDecimalUtil.getValueOrZero((BigDecimal) itemResumoFaturamentoVO.getProperty("QTDSEMDESC")).doubleValue();
        qtdRet = BigDecimalUtil.getValueOrZero((BigDecimal) itemResumoFaturamentoVO.getProperty("QTDRET")).doubleValue();
        // An 'F' link below 1.0 adds the full quantity to QTDCOMDESC and the withheld part to
        // QTDDESC; an 'F' link at 1.0 or more adds it to QTDSEMDESC; an 'R' link adds the retained
        // part to QTDRET. Example: 100 units at F 0.9 add 100 and 10, and at R 0.1 add 10.
        if ("F".equals(tipo)) {
          if (percent < 1.0) {
            qtdComDesc += qtdServ;
            qtdDesc += qtdServ * (1 - percent);
          } else {
            qtdSemDesc += qtdServ;
          }
        } else if ("R".equals(tipo)) {
          qtdRet += qtdServ * percent;
        }
        // The values are rounded to two decimals after every line, so the totals are sums of
        // rounded steps.
        itemResumoFaturamentoVO.setProperty("QTDCOMDESC", BigDecimalUtil.getRounded(qtdComDesc, 2));
        itemResumoFaturamentoVO.setProperty("QTDDESC", BigDecimalUtil.getRounded(qtdDesc, 2));
        itemResumoFaturamentoVO.setProperty("QTDSEMDESC", BigDecimalUtil.getRounded(qtdSemDesc, 2));
        itemResumoFaturamentoVO.setProperty("QTDRET", BigDecimalUtil.getRounded(qtdRet, 2));
      }
    }
    // Writes back every summary row, including the ones created above, with their final totals.
    Iterator iteServicos = servicosContrato.entrySet().iterator();
    Map.Entry entry;
    Pair p;
    while (iteServicos.hasNext()) {
      entry = (Map.Entry) iteServicos.next();
      p = (Pair) entry.getValue();
      ((PersistentLocalEntity) p.getSecond()).setValueObject((EntityVO) p.getFirst());
    }
  }

  /**
   * Loads the authenticated user's entity and exposes it through the UsuarioVO interface; it
   * throws if the user does not exist.
   */
  private UsuarioVO getUsuarioVO(AuthenticationInfo authInfo) throws Exception {
    DynamicVO vo = (DynamicVO) EntityFacadeFactory.getDWFFacade()
            .findEntityByPrimaryKey("Usuario", new Object[]{authInfo.getUserID()}).getValueObject();
    return (UsuarioVO) vo.wrapInterface(UsuarioVO.class);
  }

  /**
   * Creates one Anexo per element, holding the Base64-decoded element text with name and
   * description from attributes. TIPO 'Y' together with CODATA set to the apontamento number ties
   * it to the header. DTALTER receives the movement date passed in, not the current time.
   */
  private void incluirAnexosApontamento(List anexosElem, DynamicVO apontamentoVO, AuthenticationInfo auth, Timestamp dtAlter) throws Exception {
    EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
    EntityDAO dao = dwfEntityfacade.getDAOInstance("Anexo");
    Iterator ite = anexosElem.iterator();
    DynamicVO vo;
    while (ite.hasNext()) {
      Element anexoElem = (Element) ite.next();
      vo = (DynamicVO) dao.getDefaultValueObjectInstance();
      vo.setProperty("ARQUIVO", XMLUtils.getAttributeAsString(anexoElem, "NOME"));
      vo.setProperty("DESCRICAO", XMLUtils.getAttributeAsString(anexoElem, "DESCRICAO"));
      vo.setProperty("CONTEUDO", Base64Impl.decode(anexoElem.getText()));
      vo.setProperty("TIPO", "Y"); // Apontamento de Serviço
      vo.setProperty("CODATA", apontamentoVO.getProperty("NUAPONTA"));
      vo.setProperty("CODUSU", auth.getUserID());
      vo.setProperty("DTALTER", dtAlter);
      dwfEntityfacade.createEntity("Anexo", (EntityVO) vo);
    }
  }

  /**
   * Same as the full form with no extra fields and no callback.
   */
  private void incluirEntidadesApontamento(List listaElem, BigDecimal nuAponta, String nomeEntidade) throws Exception {
    incluirEntidadesApontamento(listaElem, nuAponta, nomeEntidade, null, null);
  }

  /**
   * Same as the full form without a callback.
   */
  private void incluirEntidadesApontamento(List listaElem, BigDecimal nuAponta, String nomeEntidade, Map camposExtras) throws Exception {
    incluirEntidadesApontamento(listaElem, nuAponta, nomeEntidade, camposExtras, null);
  }

  /**
   * Creates one nomeEntidade row per element. The VO is filled from the element's fields through
   * the DAO, then NUAPONTA is set, then each extra field converted to its type. The callback runs
   * last, before creation. Because extras come after the XML values, they override any field with
   * the same name.
   */
  private void incluirEntidadesApontamento(List listaElem, BigDecimal nuAponta, String nomeEntidade, Map camposExtras, CreateListenerEntidadeApontamento listener)
          throws Exception {
    EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
    EntityDAO dao = dwfEntityfacade.getDAOInstance(nomeEntidade);
    Iterator ite = listaElem.iterator();
    DynamicVO vo;
    Iterator ite2;
    while (ite.hasNext()) {
      Element entityElem = (Element) ite.next();
      vo = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance(nomeEntidade);
      ValueObjectManager.getSingleton().updateValueObject(vo, entityElem, dao);
      vo.setProperty("NUAPONTA", nuAponta);
      if (camposExtras != null) {
        ite2 = camposExtras.entrySet().iterator();
        while (ite2.hasNext()) {
          Map.Entry entry = (Map.Entry) ite2.next();
          vo.setProperty((String) entry.getKey(), dao.getFieldTypedValue(entry.getValue(), (String) entry.getKey()));
        }
      }
      if (listener != null) {
        listener.beforeCreate(vo);
      }
      dwfEntityfacade.createEntity(nomeEntidade, (EntityVO) vo);
    }
  }

  /**
   * Sets the four quantity fields of every summary row of the billing to zero and stores them, so
   * the recomputation starts from a clean base.
   */
  private void limparQuantidadesItensResumoFaturamentoRM(BigDecimal nuFat) throws Exception {
    EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
    /*
     * Coleção de itens do resumo do faturamento
     * pertencente ao faturamento em questão
     */
    Collection itensResumoFaturamento = dwfEntityfacade.findByDynamicFinder(new FinderWrapper("ItemResumoFaturamento", "this.NUFAT = ?", nuFat));
    Iterator ite = itensResumoFaturamento.iterator();
    while (ite.hasNext()) {
      PersistentLocalEntity entity = (PersistentLocalEntity) ite.next();
      DynamicVO itemResumoFaturamentoVO = (DynamicVO) entity.getValueObject();
      itemResumoFaturamentoVO.setProperty("QTDCOMDESC", BigDecimalUtil.ZERO_VALUE);
      itemResumoFaturamentoVO.setProperty("QTDSEMDESC", BigDecimalUtil.ZERO_VALUE);
      itemResumoFaturamentoVO.setProperty("QTDDESC", BigDecimalUtil.ZERO_VALUE);
      itemResumoFaturamentoVO.setProperty("QTDRET", BigDecimalUtil.ZERO_VALUE);
      entity.setValueObject((EntityVO) itemResumoFaturamentoVO);
    }
  }

  /**
   * Turns member elements into EquipeApontamento VOs checked against the teams active for the
   * project on the date. A nuEquipe of zero or more must be one of those teams: without seqEquipe
   * every member of that team is added, with it only that member. A negative nuEquipe, such as -1,
   * adds every member of every available team. Nothing is deduplicated, so -1 plus team 3 lists
   * team 3's members twice.
   */
  private Collection montaListaEquipesApontamento(BigDecimal codProjetoApontamento, Timestamp dhMovApontamento, List membroEquipeList) throws Exception {
    Map equipesPorCodigo = getEquipePorProjetoData(codProjetoApontamento, dhMovApontamento, null);
    EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
    Collection result = new ArrayList();
    Iterator ite = membroEquipeList.iterator();
    DynamicVO vo;
    while (ite.hasNext()) {
      Element membroElem = (Element) ite.next();
      BigDecimal nuEquipe = XMLUtils.getAttributeAsBigDecimal(membroElem, "nuEquipe");
      BigDecimal seqEquipe = XMLUtils.getAttributeAsBigDecimal(membroElem, "seqEquipe");

      if (nuEquipe == null) {
        throw new Exception("Número da equipe é obrigatório em todos os membros de equipe.");
      }

      // The integer part decides: zero and positive values select one team, negative values select
      // all teams.
      if (nuEquipe.intValue() > -1) {
        Equipe equipe = (Equipe) equipesPorCodigo.get(nuEquipe);
        if (equipe == null) {
          throw new Exception("Erro interno: Seleção de equipe não vinculada ao projeto neste período: " + nuEquipe);
        }

        if (seqEquipe == null) {
          Iterator ite2 = equipe.getMembros().entrySet().iterator();
          while (ite2.hasNext()) {
            Map.Entry entry = (Map.Entry) ite2.next();
            MembroEquipe membroEquipe = (MembroEquipe) entry.getValue();
            vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EquipeApontamento");
            vo.setProperty("NUEQUIPE", nuEquipe);
            vo.setProperty("SEQUENCIA", membroEquipe.getSeqEquipe());
            result.add(vo);
          }
        } else {
          // The sequence must belong to a member active on that date, because the member is used
          // without a null check.
          MembroEquipe membroEquipe = (MembroEquipe) equipe.getMembros().get(seqEquipe);
          vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EquipeApontamento");
          vo.setProperty("NUEQUIPE", nuEquipe);
          vo.setProperty("SEQUENCIA", membroEquipe.getSeqEquipe());
          result.add(vo);
        }
      } else {
        Iterator ite2 = equipesPorCodigo.entrySet().iterator();

        while (ite2.hasNext()) {
          Map.Entry entry = (Map.Entry) ite2.next();
          Equipe equipe = (Equipe) entry.getValue();
          Iterator ite3 = equipe.getMembros().entrySet().iterator();
          while (ite3.hasNext()) {
            Map.Entry entry2 = (Map.Entry) ite3.next();
            MembroEquipe membroEquipe = (MembroEquipe) entry2.getValue();
            vo = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("EquipeApontamento");
            vo.setProperty("NUEQUIPE", membroEquipe.getNuEquipe());
            vo.setProperty("SEQUENCIA", membroEquipe.getSeqEquipe());
            result.add(vo);
          }
        }
      }
    }
    return result;
  }

  /**
   * Creates one ItemApontamento from an item element, then its dependent rows: teams after the
   * availability check, equipment, sample collections, service attribute rows, and the update of
   * the project object it refers to. The object's table and id are added to faturamentoPorTabela
   * for the caller's single forecast refresh.
   */
  private void processaItensApontamento(Element itemElem, BigDecimal nuAponta, Timestamp dhMov, Map faturamentoPorTabela) throws Exception {
    EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
    BigDecimal numItem = XMLUtils.getAttributeAsBigDecimal(itemElem, "numItem");
    DynamicVO voItem = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("ItemApontamento");

    voItem.setProperty("NUAPONTA", nuAponta);
    voItem.setProperty("NUMITEM", numItem);
    voItem.setProperty("CODUSU", XMLUtils.getAttributeAsBigDecimal(itemElem, "codUsu"));
    voItem.setProperty("CODSERV", XMLUtils.getAttributeAsBigDecimal(itemElem, "codServ"));
    voItem.setProperty("QTDSERV", XMLUtils.getAttributeAsBigDecimal(itemElem, "qtdServ"));
    voItem.setProperty("CODVOL", XMLUtils.getAttributeAsString(itemElem, "codVol"));
    voItem.setProperty("NOMETAB", XMLUtils.getAttributeAsString(itemElem, "nomeTab"));
    voItem.setProperty("IDOBJETO", XMLUtils.getAttributeAsString(itemElem, "idObjeto"));
    Element obsElem = itemElem.getChild("observacao");
    // The observacao child is used without a null check, so every item must carry one.
    voItem.setProperty("OBSERVACAO", obsElem.getText());
    dwfEntityfacade.createEntity("ItemApontamento", (EntityVO) voItem);

    Element equipesElem = itemElem.getChild("equipes");
    Element equipamentoElement = itemElem.getChild("equipamentos");
    Element atributosServicoElement = itemElem.getChild("atributosServico");
    Element coletaElement = itemElem.getChild("coletas");
    Element amostra;
    List coletaList;
    Element objeto = itemElem.getChild("objeto");
    if (equipesElem != null) {
      validaMembros(equipesElem.getChildren(), dhMov);
      // Item-level rows get no extra fields, so NUMITEM comes from each element's own fields.
      incluirEntidadesApontamento(equipesElem.getChildren(), nuAponta, "EquipeApontamento");
    }

    if (equipamentoElement != null) {
      // Only children named EquipamentoApontamento are taken; others are ignored.
      List equipamentoList = equipamentoElement.getChildren("EquipamentoApontamento");

      incluirEntidadesApontamento(equipamentoList, nuAponta, "EquipamentoApontamento");
    }

    // A coleta either embeds a new Amostra, which is created and gives the generated NUAMOSTRA, or
    // names an existing sample in its nuAmostra child. The ColetaAmostra keyed by that sample is
    // then updated or created.
    if (coletaElement != null) {
      coletaList = coletaElement.getChildren();
      Iterator ite = coletaList.iterator();
      while (ite.hasNext()) {
        Element coleta = (Element) ite.next();
        amostra = coleta.getChild("Amostra");
        BigDecimal nuAmostra = BigDecimalUtil.valueOf(coleta.getChildText("nuAmostra"));
        DynamicVO vo;
        if (amostra != null) {
          // The Amostra is detached before the coleta's own fields are copied, so the sample block
          // does not reach the ColetaAmostra mapping.
          amostra = (Element) amostra.detach();
          vo = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("Amostra");
          EntityDAO dao = dwfEntityfacade.getDAOInstance("Amostra");
          ValueObjectManager.getSingleton().updateValueObject(vo, amostra, dao);

          vo = (DynamicVO) dwfEntityfacade.createEntity("Amostra", (EntityVO) vo).getValueObject();
          coleta.removeChild("Amostra");
          nuAmostra = (BigDecimal) vo.getProperty("NUAMOSTRA");
        }
        PersistentLocalEntity coletaEntity = null;
        DynamicVO coletaVO = null;
        try {
          coletaEntity = dwfEntityfacade.findEntityByPrimaryKey("ColetaAmostra", new Object[]{nuAmostra});
          coletaVO = (DynamicVO) coletaEntity.getValueObject();
        } catch (Exception e) {

        }
        if (coletaVO != null) {
          BigDecimal numItemApontaColeta = coletaVO.asBigDecimal("NUMITEM");
          BigDecimal nuApontaColeta = coletaVO.asBigDecimal("NUAPONTA");
          // An existing collection may only be updated by the same apontamento and item. Example:
          // one stored under apontamento 50 item 2 rejects apontamento 51 item 1 with an error.
          if (!(numItem.equals(numItemApontaColeta) && nuAponta.equals(nuApontaColeta))) {
            throw new Exception("Coleta da amotra " + coletaVO.asString("IDAMOSTRA") + " ja foi realizada no apontamento " + nuApontaColeta);
          }
        }
        EntityDAO dao = dwfEntityfacade.getDAOInstance("ColetaAmostra");
        if (coletaEntity != null) {
          ValueObjectManager.getSingleton().updateValueObject(coletaVO, coleta, dao);
          coletaEntity.setValueObject((EntityVO) coletaVO);
        } else {
          coletaVO = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("ColetaAmostra");
          ValueObjectManager.getSingleton().updateValueObject(coletaVO, coleta, dao);
          coletaVO.setProperty("NUAPONTA", nuAponta);
          coletaVO.setProperty("NUAMOSTRA", nuAmostra);
          dwfEntityfacade.createEntity("ColetaAmostra", (EntityVO) coletaVO);
        }
      }
    }

    // The objetosAtributo child is required once atributosServico exists. Each objeto creates a
    // new "INS_" row with NUAPONTA set; NUMITEM is set only when the XML carries it.
    if (atributosServicoElement != null) {
      Element objetosAtividade = atributosServicoElement.getChild("objetosAtributo");
      List objetos = objetosAtividade.getChildren("objeto");
      Iterator ite = objetos.iterator();
      while (ite.hasNext()) {
        Element objetoElem = (Element) ite.next();
        String nomeTabela = XMLUtils.getAttributeAsString(objetoElem, "name");
        if (nomeTabela == null) {
          throw new MGEModelException("Nome da tabela é obrigatório em registro de atividade.");
        }
        String nomeInstancia = "INS_" + nomeTabela;
        EntityDAO dao = dwfEntityfacade.getDAOInstance(nomeInstancia);
        DynamicVO vo = (DynamicVO) dao.getDefaultValueObjectInstance();
        Iterator ite2 = objetoElem.getChildren().iterator();
        while (ite2.hasNext()) {
          Element campoElem = (Element) ite2.next();
          String nomeCampo = campoElem.getName().toUpperCase();
          Object typedValue = dao.getFieldTypedValue(StringUtils.getEmptyAsNull(campoElem.getText()), nomeCampo);
          vo.setProperty(nomeCampo, typedValue);
        }
        vo.setProperty("NUAPONTA", nuAponta);
        dwfEntityfacade.createEntity(nomeInstancia, (EntityVO) vo);
      }
    }

    // Updates the existing object row keyed by the CODPROJ and IDLINHA children, copying every
    // other child field; the row must exist or the lookup throws.
    if (objeto != null) {
      String nomeTabela = XMLUtils.getAttributeAsString(objeto, "name");
      if (nomeTabela == null) {
        throw new MGEModelException("Nome da tabela é obrigatório para o objeto.");
      }

      Set objetosFaturamento = (Set) faturamentoPorTabela.get(nomeTabela);
      if (objetosFaturamento == null) {
        objetosFaturamento = new HashSet();
        faturamentoPorTabela.put(nomeTabela, objetosFaturamento);
      }

      String nomeInstancia = "INS_" + nomeTabela;

      BigDecimal codProjeto = BigDecimalUtil.valueOf(objeto.getChildText("CODPROJ"));
      String idLinha = objeto.getChildText("IDLINHA");

      objetosFaturamento.add(idLinha);
      PersistentLocalEntity entity1 = dwfEntityfacade.findEntityByPrimaryKey(nomeInstancia, new Object[]{codProjeto, idLinha});
      DynamicVO vo = (DynamicVO) entity1.getValueObject();
      EntityDAO dao = dwfEntityfacade.getDAOInstance(nomeInstancia);
      Iterator ite = objeto.getChildren().iterator();
      while (ite.hasNext()) {
        Element campoElem = (Element) ite.next();
        String nomeCampo = campoElem.getName().toUpperCase();
        // Key fields are skipped so the update never tries to change the row's identity.
        if (!("CODPROJ".equals(nomeCampo) || "IDLINHA".equals(nomeCampo))) {
          Object typedValue = dao.getFieldTypedValue(StringUtils.getEmptyAsNull(campoElem.getText()), nomeCampo);
          vo.setProperty(nomeCampo, typedValue);
        }
      }
      entity1.setValueObject((EntityVO) vo);
    }
  }

  /**
   * Writes the summed formula results into RM lines. An existing line for the service gets the new
   * quantity added, rounded to three decimals, and keeps its unit price. Otherwise a line is
   * created with the product's unit of measure and the result's unit price. Each contributing
   * apontamento item is then linked to that line.
   */
  private void salvarServicosIRM(BigDecimal nuRM, Collection servicos) throws Exception {
    EntityFacade dwfEntityfacade = EntityFacadeFactory.getDWFFacade();
    // One finder is reused; its arguments are reset for each service before the search.
    FinderWrapper finderServicoRM = new FinderWrapper("ItemMovimentoRM", "this.CODSERV = ? AND this.NURM = ?", (Object[]) null);
    Iterator ite = servicos.iterator();
    while (ite.hasNext()) {
      ServicoRM servicoRM = (ServicoRM) ite.next();
      BigDecimal codServ = BigDecimalUtil.valueOf(servicoRM.servico);
      finderServicoRM.setFinderArguments(new Object[]{codServ, nuRM});
      Collection c = dwfEntityfacade.findByDynamicFinder(finderServicoRM);
      PersistentLocalEntity servicoRMEntity;
      DynamicVO vo = null;
      if (!c.isEmpty()) {
        // Only the first matching line is used when the service appears more than once in the RM.
        servicoRMEntity = (PersistentLocalEntity) c.iterator().next();
        vo = (DynamicVO) servicoRMEntity.getValueObject();
        // Adds to what is stored. Example: 10 stored plus 2.3456 from the formulas adds 2.3456
        // rounded to three decimals.
        vo.setProperty("QTDSERV", BigDecimalUtil.getValueOrZero((BigDecimal) vo.getProperty("QTDSERV")).add(BigDecimalUtil.getRounded(servicoRM.qtd, 3)));
        servicoRMEntity.setValueObject((EntityVO) vo);
      } else {
        DynamicVO servVO = (DynamicVO) dwfEntityfacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{BigDecimalUtil.valueOf(servicoRM.servico)});
        vo = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("ItemMovimentoRM");
        vo.setProperty("NURM", nuRM);
        vo.setProperty("CODSERV", servVO.getProperty("CODPROD"));
        vo.setProperty("QTDSERV", BigDecimalUtil.getRounded(servicoRM.qtd, 3));
        vo.setProperty("VLRUNI", BigDecimalUtil.valueOf(servicoRM.vlrunit));
        vo.setProperty("CODVOL", servVO.getProperty("CODVOL"));
        vo = (DynamicVO) dwfEntityfacade.createEntity("ItemMovimentoRM", (EntityVO) vo).getValueObject();
      }
      Iterator ite2 = servicoRM.apontamentos.iterator();
      while (ite2.hasNext()) {
        DynamicVO itemApontamentoVO = (DynamicVO) ite2.next();
        DynamicVO faturamentoItemApontamentoVo = (DynamicVO) dwfEntityfacade.getDefaultValueObjectInstance("FaturamentoItemApontamento");
        faturamentoItemApontamentoVo.setProperty("NUAPONTA", itemApontamentoVO.getProperty("NUAPONTA"));
        faturamentoItemApontamentoVo.setProperty("NUMITEM", itemApontamentoVO.getProperty("NUMITEM"));
        // The link takes NURM and SEQUENCIA from the line VO, whether it came from the existing
        // line or the newly created one.
        faturamentoItemApontamentoVo.setProperty("NURM", vo.getProperty("NURM"));
        faturamentoItemApontamentoVo.setProperty("SEQUENCIA", vo.getProperty("SEQUENCIA"));
        dwfEntityfacade.createEntity("FaturamentoItemApontamento", (EntityVO) faturamentoItemApontamentoVo);
      }
    }
  }

  /**
   * Puts the logged user, their company, the current date-time, today's date, the user VO, the
   * model session and the auth info into JapeSessionContext. The write methods that take
   * AuthenticationInfo call it right after opening their session.
   */
  private void setupContext(AuthenticationInfo authInfo) throws Exception {
    UsuarioVO usuVO = getUsuarioVO(authInfo);
    JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
    JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
    JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
    JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.getToday()));
    JapeSessionContext.putProperty("usuarioVO", usuVO);
    JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
    JapeSessionContext.putProperty("authInfo", authInfo);
  }

  /**
   * Marks the transaction rollback-only before rethrowing, so everything written in the current
   * transaction is undone.
   */
  private void throwMGEExceptionRollingBack(Throwable e) throws MGEModelException {
    ctx.setRollbackOnly();
    MGEModelException.throwMe(e);
  }

  // Verifica a disponibilidade do membro de equipe, caso o mesmo tenha sido selecionado.
  private void validaMembros(List equipesAponta, Timestamp dhMov) throws MGEModelException {
    // Checks each selected member for availability on the movement date with one query per
    // element, using the same vacation and occurrence tests as getEquipePorProjetoData. Only type
    // 'F' members are checked. The first unavailable member raises an error naming them and the
    // date.
    JdbcWrapper jdbc = null;
    SessionHandle hnd = null;
    try {
      hnd = JapeSession.open();
      jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
      jdbc.openSession();
      StringBuffer sqlBuf = new StringBuffer();
      Collection params = new ArrayList();

      SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");

      Iterator ite = equipesAponta.iterator();
      while (ite.hasNext()) {
        // The buffer and parameters are reset for every element, so each query stands alone.
        sqlBuf.setLength(0);
        params.clear();

        Element equipeAponta = (Element) ite.next();
        // nuEquipe and sequencia are read from child elements here, not attributes, and both are
        // required.
        BigDecimal nuEquipe = BigDecimalUtil.valueOf(equipeAponta.getChild("nuEquipe").getText());
        BigDecimal sequencia = BigDecimalUtil.valueOf(equipeAponta.getChild("sequencia").getText());

        sqlBuf.append(" SELECT MEQ.NOME AS NOME FROM TCSMEQ MEQ");
        sqlBuf.append(" WHERE MEQ.TIPOMEMBRO = 'F' AND");
        sqlBuf.append(" MEQ.NUEQUIPE = ? AND");
        sqlBuf.append(" MEQ.SEQUENCIA = ? AND");
        sqlBuf.append(" EXISTS((SELECT 1");
        sqlBuf.append(" FROM TFPFER FER");
        sqlBuf.append(" WHERE FER.CODFUNC = MEQ.CODMEMBRO AND");
        sqlBuf.append(" FER.CODEMP = MEQ.CODEMPFUN AND");
        sqlBuf.append(" onlydate(FER.DTPREVISTA) <= ? AND");
        sqlBuf.append(" onlydate((FER.DTPREVISTA + FER.NUMDIASFER)) >= ?)");
        sqlBuf.append(" UNION ALL ");
        sqlBuf.append(" (SELECT 1");
        sqlBuf.append(" FROM TFPOCO OCO INNER JOIN TFPHIS HIS ON (HIS.CODHISTOCOR = OCO.CODHISTOCOR)");
        sqlBuf.append(" WHERE OCO.CODFUNC = MEQ.CODMEMBRO AND");
        sqlBuf.append(" OCO.CODEMP = MEQ.CODEMPFUN AND");
        sqlBuf.append(" HIS.AFASTAMENTO IN ('S','A','M','G','P','D') AND");
        sqlBuf.append(" onlydate(OCO.DTINICOCOR) <= ? AND");
        sqlBuf.append(" onlydate(OCO.DTFINALOCOR) >= ?))");

        params.add(nuEquipe);
        params.add(sequencia);
        params.add(dhMov);
        params.add(dhMov);
        params.add(dhMov);
        params.add(dhMov);

        jdbc.setTranslateMacros(true);
        jdbc.setMaxRows(-1);
        NativeSql nativeSql = new NativeSql(jdbc);
        ResultSet rset = nativeSql.executeQuery(sqlBuf, params);

        // A single row is enough: the member is unavailable, and nothing after it is checked.
        if (rset.next()) {
          throw new Exception("Membro da equipe \"" + rset.getString(1) + "\" com indisponibilidade para a data de movimento \""
                  + simpleDateFormat.format(dhMov) + "\"!");
        }
      }
    } catch (Exception e) {
      MGEModelException.throwMe(e);
    } finally {
      if (jdbc != null) {
        jdbc.closeSession();
      }
      JapeSession.close(hnd);
    }
  }

  /**
   * Accumulates the formula results of one service: the integer service code, the first unit
   * price, the summed quantity and the contributing apontamento VOs.
   */
  private static class ServicoRM implements Serializable {

    Collection apontamentos = new ArrayList();
    double qtd;
    double vlrunit;
    int servico;
  }

  /**
   * Hook for adjusting each VO after its fields and extras are set and just before the entity is
   * created; an exception from it aborts the whole operation.
   */
  private interface CreateListenerEntidadeApontamento {

    public void beforeCreate(DynamicVO vo) throws Exception;
  }

}
