/*
 * Serves XML web-service requests that maintain process flows of service products: the executants
 * assigned to each activity, the transitions between activities, bulk replacement of executants,
 * and unlinking a service order from its flow. Each public method reads its arguments as
 * attributes of a child of the request body, opens a JapeSession, works through the DWF entity
 * facade or native SQL, and appends an XML element to the response body. Add and remove methods
 * end by calling the matching listing method with the same request, so their response is the
 * refreshed list. Write failures go through throwsMGEExceptionRollingBack, which needs the
 * SessionContext stored by setSessionContext, while read methods rethrow without marking rollback.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

/**
 * Stateless in practice: apart from the container context, every method keeps its data in locals
 * and a JapeSession it opens and closes itself, so calls do not depend on one another except where
 * a write method calls a listing method.
 */
public class ProcessoServicoSPBean implements SessionBean {
    /**
     * Set by the container through setSessionContext and used only to mark the current transaction
     * rollback-only when a write method fails.
     */
    private SessionContext context;

    /**
     * Links one or more users as executants of one activity, identified by product, variation,
     * service code and sequence, then answers with the full executant list of that activity.
     */
    public void addExecutantes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codProd");
            BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(param, "variacao");
            BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codServ");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "sequencia");
            // Every child of param is treated as one executant, whatever its tag name, and must
            // carry a codUsu attribute; with no children nothing is created but the list is still
            // returned.
            List<Element> executantesElem = param.getChildren();

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            for (Element executanteElem : executantesElem) {
                BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(executanteElem, "codUsu");

                // A fresh default value object per user, so no property set for one executant
                // carries over to the next.
                DynamicVO novoExecutante = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ExecutantePorFluxoProcesso");
                novoExecutante.setProperty("CODPROD", codProd);
                novoExecutante.setProperty("VARIACAO", variacao);
                novoExecutante.setProperty("SEQUENCIA", sequencia);
                novoExecutante.setProperty("CODSERV", codServ);
                novoExecutante.setProperty("CODUSU", codUsu);

                // The key of the created row is the five values codProd, variacao, codServ,
                // sequencia and codUsu, the same order removerExecutante and
                // susbstituirExecutantes use to address a single link.
                entityFacade.createEntity("ExecutantePorFluxoProcesso", (EntityVO) novoExecutante);
            }

            // Reuses the same request: getExecutantesPorFluxo reads the four attributes of this
            // same param element and ignores its children, so the response lists every executant
            // of the activity, old and new.
            getExecutantesPorFluxo(ctx);
        } catch (Exception e) {
            // Any failure, including one in the listing call, rolls back the whole batch, so a
            // list with one bad codUsu creates none of the links.
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Creates one transition from an origin activity to a destination activity within the flow of
     * a product variation, then answers with every transition leaving that origin.
     */
    public void addTransicao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            Element transicao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "transicao");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "codProd");
            BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "variacao");
            BigDecimal codServOrig = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "codServOrig");
            BigDecimal sequenciaOrig = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "sequenciaOrig");
            BigDecimal codServDest = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "codServDest");
            BigDecimal sequenciaDest = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "sequenciaDest");

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            // Origin and destination are each a service code plus sequence; the six values
            // together form the key that removerTransicao removes by.
            DynamicVO novaTransicao = (DynamicVO) entityFacade.getDefaultValueObjectInstance("TransicaoPorFluxoProcesso");
            novaTransicao.setProperty("CODPROD", codProd);
            novaTransicao.setProperty("VARIACAO", variacao);
            novaTransicao.setProperty("CODSERVORIG", codServOrig);
            novaTransicao.setProperty("SEQUENCIAORIG", sequenciaOrig);
            novaTransicao.setProperty("CODSERVDEST", codServDest);
            novaTransicao.setProperty("SEQUENCIADEST", sequenciaDest);

            entityFacade.createEntity("TransicaoPorFluxoProcesso", (EntityVO) novaTransicao);

            // getTransicoesPorFluxo reads codProd, variacao, codServOrig and sequenciaOrig from
            // this same transicao element, so the response holds all destinations of the origin,
            // sorted by destination sequence.
            getTransicoesPorFluxo(ctx);
        } catch (Exception e) {
            // A failed insert, for example a transition that already exists, marks the transaction
            // for rollback before the error is rethrown.
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Detaches a service order from its process flow by clearing the flow fields on the order
     * header and on each of its items.
     */
    public void desvincularOsDeFluxo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            // Unlike the other methods this attribute is read with the non-required accessor, and
            // its value is passed straight into the primary key lookup below.
            BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(param, "numOs");

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            // The JDBC session opened here is closed in the finally block before the JapeSession,
            // keeping the open and close order nested.
            jdbc.openSession();

            PersistentLocalEntity persistentOs = entityFacade.findEntityByPrimaryKey("OrdemServico", new Object[]{numOS});
            DynamicVO voOs = (DynamicVO) persistentOs.getValueObject();

            // Proceeds when at least one of the two flow fields is set; both are then cleared
            // together. Only an order with both fields null is rejected, so nothing has been
            // changed when that exception is thrown.
            if (!(voOs.getProperty("CODSERVFLUXO") == null && voOs.getProperty("VARIACAOFLUXO") == null)) {
                voOs.setProperty("CODSERVFLUXO", null);
                voOs.setProperty("VARIACAOFLUXO", null);

                // Writing the value object back is what persists the cleared fields; changing the
                // DynamicVO alone does not update the entity.
                persistentOs.setValueObject((EntityVO) voOs);
            } else {
                throw new IllegalStateException("OS não é de fluxo de processo!");
            }

            // Loads the items of this order as persistent entities, not plain value objects, so
            // each one can be updated in place in the loop below.
            Collection persistentItemsOs = entityFacade.findByDynamicFinder(new FinderWrapper("ItemOrdemServico", "this.NUMOS = ?", numOS));

            // Skip sub-OS validations while the flow fields of the items are cleared
            JapeSessionContext.putProperty("subos.aplica.validacoes", false);

            Iterator iterator = persistentItemsOs.iterator();
            while (iterator.hasNext()) {
                PersistentLocalEntity item = (PersistentLocalEntity) iterator.next();

                DynamicVO itemVo = (DynamicVO) item.getValueObject();
                itemVo.setProperty("SEQFLUXO", null);
                itemVo.setProperty("NUMFLUXO", null);
                itemVo.setProperty("CONTADORFLUXO", null);

                // Each item is saved one at a time; if any save fails, the rollback in the catch
                // block also undoes the header update made above.
                item.setValueObject((EntityVO) itemVo);
            }
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Container lifecycle callback; the bean holds no resources to restore, so it does nothing.
     */
    public void ejbActivate() throws EJBException, RemoteException {

    }

    /**
     * Container lifecycle callback; nothing is held that needs releasing before passivation.
     */
    public void ejbPassivate() throws EJBException, RemoteException {

    }

    /**
     * Container lifecycle callback; sessions and JDBC wrappers are already closed at the end of
     * each method.
     */
    public void ejbRemove() throws EJBException, RemoteException {

    }

    /**
     * Lists the activities of a product variation that can still be chosen as destinations of a
     * new transition from the activity given by codServ and sequencia.
     */
    public void getAtividadesDisponiveis(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "criterio");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
            BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "variacao");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "sequencia");
            BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codServ");

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            NativeSql nativeSql = new NativeSql(jdbc);

            // Reads TGFICP rows of the product variation whose CONTROLE is a single space. It
            // reports CODMATPRIMA as the service code, with its description taken from TGFPRO.
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ");
            sql.append(" \tICP.CODMATPRIMA, ");
            sql.append("\t(SELECT PRO.DESCRPROD FROM TGFPRO PRO WHERE PRO.CODPROD = ICP.CODMATPRIMA) AS DESCRSERV, ");
            sql.append(" \tICP.SEQUENCIA ");
            sql.append(" FROM ");
            sql.append(" \tTGFICP ICP ");
            sql.append(" WHERE ");
            sql.append(" \tICP.CONTROLE = ' ' AND ");
            sql.append(" \tICP.CODPROD = ? AND ");
            sql.append(" \tICP.VARIACAO = ? AND ");
            // Excludes the origin activity itself and the sequence right after it, and the NOT
            // EXISTS block drops any activity already reached by a transition from this origin.
            sql.append(" \tICP.CODMATPRIMA != ? AND ");
            sql.append(" \tICP.SEQUENCIA != ? AND ");
            sql.append(" \tICP.SEQUENCIA != ? AND ");
            sql.append(" \tNOT EXISTS(");
            sql.append(" \t\tSELECT 1 ");
            sql.append(" \t\tFROM ");
            sql.append(" \t\t\tTCSTFL TFL ");
            sql.append(" \t\tWHERE ");
            sql.append(" \t\t\tTFL.CODPROD = ICP.CODPROD AND ");
            sql.append(" \t\t\tTFL.VARIACAO = ICP.VARIACAO AND ");
            sql.append(" \t\t\tTFL.CODSERVDEST = ICP.CODMATPRIMA AND ");
            sql.append(" \t\t\tTFL.SEQUENCIADEST = ICP.SEQUENCIA AND ");
            sql.append(" \t\t\tTFL.CODSERVORIG = ? AND ");
            sql.append(" \t\t\tTFL.SEQUENCIAORIG = ?");
            sql.append(" \t)");
            sql.append(" ORDER BY ICP.SEQUENCIA");

            // The seven placeholders are bound in text order. codServ and sequencia are used
            // twice, once for the exclusions and once for the subquery, and the sequence after the
            // origin is computed as sequencia plus one; for sequencia 3 the rows with sequences 3
            // and 4 are left out.
            nativeSql.addParameter(codProd);
            nativeSql.addParameter(variacao);
            nativeSql.addParameter(codServ);
            nativeSql.addParameter(sequencia);
            nativeSql.addParameter(sequencia.add(BigDecimal.ONE));
            nativeSql.addParameter(codServ);
            nativeSql.addParameter(sequencia);

            ResultSet rs = nativeSql.executeQuery(sql);

            Element atividadesElem = new Element("atividades");

            while (rs.next()) {
                Element atividadeElem = new Element("atividade");
                // The tag names CODSERV, DESCRSERV and SEQUENCIA follow the column order of the
                // select list, read by position 1 to 3.
                XMLUtils.addContentElement(atividadeElem, "CODSERV", rs.getBigDecimal(1));
                XMLUtils.addContentElement(atividadeElem, "DESCRSERV", rs.getString(2));
                XMLUtils.addContentElement(atividadeElem, "SEQUENCIA", rs.getBigDecimal(3));
                atividadesElem.addContent(atividadeElem);
            }

            ctx.getBodyElement().addContent(atividadesElem);
        } catch (Exception e) {
            // Read-only, so the error is rethrown without marking the transaction for rollback.
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }

    }

    /**
     * Lists users who may still be assigned as executants: users with no access limit date or one
     * not yet past, optionally minus those already linked to matching flow activities.
     */
    public void getExecutantesDisponiveis(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            NativeSql nativeSql = new NativeSql(jdbc);

            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT ");
            sql.append("    USU.CODUSU, ");
            sql.append("    USU.NOMEUSU ");
            sql.append(" FROM TSIUSU USU ");
            // dbDate() is written into the SQL text and evaluated by the database, so the cutoff
            // follows the database clock.
            sql.append(" WHERE (USU.DTLIMACESSO IS NULL OR USU.DTLIMACESSO >= dbDate()) ");

            // The criterio element is optional here, unlike in the other methods; without it, or
            // with none of its four attributes, the query returns all active users.
            Element criterio = ctx.getRequestBody().getChild("criterio");
            if (criterio != null) {
                // 1 - codProd | 2 - variacao | 3 - codServ | 4 - sequencia

                BigDecimal codProd = XMLUtils.getAttributeAsBigDecimal(criterio, "codProd");
                BigDecimal variacao = XMLUtils.getAttributeAsBigDecimal(criterio, "variacao");
                BigDecimal codServ = XMLUtils.getAttributeAsBigDecimal(criterio, "codServ");
                BigDecimal sequencia = XMLUtils.getAttributeAsBigDecimal(criterio, "sequencia");

                // Each attribute that is present adds one equality to the NOT EXISTS subquery and
                // binds one parameter in the same order, so placeholders and values stay aligned.
                // With only codProd 10 and codServ 5, a user is excluded if linked to any activity
                // of product 10 with service 5, in any variation or sequence.
                if (codProd != null || variacao != null || codServ != null || sequencia != null) {
                    sql.append(" AND NOT EXISTS(");
                    sql.append("        SELECT 1 ");
                    sql.append(" \t   FROM TCSEFL EFL ");
                    sql.append(" \t   WHERE ");
                    sql.append(" \t      EFL.CODUSU = USU.CODUSU");

                    if (codProd != null) {
                        sql.append(" AND EFL.CODPROD = ?");
                        nativeSql.addParameter(codProd);
                    }

                    if (variacao != null) {
                        sql.append(" AND EFL.VARIACAO = ? ");
                        nativeSql.addParameter(variacao);
                    }

                    if (codServ != null) {
                        sql.append(" AND EFL.CODSERV = ? ");
                        nativeSql.addParameter(codServ);
                    }

                    if (sequencia != null) {
                        sql.append(" AND EFL.SEQUENCIA = ?");
                        nativeSql.addParameter(sequencia);
                    }

                    sql.append(")");
                }
            }

            ResultSet rs = nativeSql.executeQuery(sql);

            Element executantesElem = new Element("executantes");

            // Each row becomes one executante element with the user code and name, in the order
            // the database returns them, since the query has no ORDER BY.
            while (rs.next()) {
                Element executanteElem = new Element("executante");
                XMLUtils.addContentElement(executanteElem, "CODUSU", rs.getBigDecimal(1));
                XMLUtils.addContentElement(executanteElem, "NOMEUSU", rs.getString(2));
                executantesElem.addContent(executanteElem);
            }

            ctx.getBodyElement().addContent(executantesElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Lists the executants linked to one activity, identified by product, variation, service code
     * and sequence, all four required.
     */
    public void getExecutantesPorFluxo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codProd");
            BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(param, "variacao");
            BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codServ");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "sequencia");

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            // Returns value objects rather than persistent entities because the rows are only
            // read.
            Collection<DynamicVO> executantesVOs = entityFacade.findByDynamicFinderAsVO(new FinderWrapper(
                    "ExecutantePorFluxoProcesso",
                    "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERV = ? AND this.SEQUENCIA = ?",
                    new Object[]{codProd, variacao, codServ, sequencia}
            ));

            Element executantesElem = new Element("executantes");

            for (DynamicVO executanteVO : executantesVOs) {
                Element executanteElem = new Element("executante");
                XMLUtils.addContentElement(executanteElem, "CODUSU", executanteVO.getProperty("CODUSU"));
                // The name comes through the Usuario relation of the executant entity, so no
                // separate user query is needed.
                XMLUtils.addContentElement(executanteElem, "NOMEUSU", executanteVO.getProperty("Usuario.NOMEUSU"));
                executantesElem.addContent(executanteElem);
            }

            ctx.getBodyElement().addContent(executantesElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists every distinct user linked as executant to any activity of any flow; the request body
     * is not read at all.
     */
    public void getExecutantesUtilizados(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();

            NativeSql nativeSql = new NativeSql(jdbc);

            // DISTINCT covers code and name together, and the name is fetched per row by a
            // correlated subquery on TSIUSU, so a user linked to many activities appears once.
            StringBuffer sql = new StringBuffer();
            sql.append(" SELECT DISTINCT");
            sql.append("    EFL.CODUSU, ");
            sql.append("    ( SELECT ");
            sql.append("        USU.NOMEUSU ");
            sql.append(" \t   FROM TSIUSU USU ");
            sql.append(" \t   WHERE USU.CODUSU = EFL.CODUSU ) AS NOMEUSU ");
            sql.append(" FROM TCSEFL EFL");

            ResultSet rs = nativeSql.executeQuery(sql);

            Element executantesElem = new Element("executantes");

            while (rs.next()) {
                Element executanteElem = new Element("executante");
                XMLUtils.addContentElement(executanteElem, "CODUSU", rs.getBigDecimal(1));
                XMLUtils.addContentElement(executanteElem, "NOMEUSU", rs.getString(2));
                executantesElem.addContent(executanteElem);
            }

            ctx.getBodyElement().addContent(executantesElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Lists the transitions leaving one origin activity of a product variation; also called by
     * addTransicao and removerTransicao to build their responses.
     */
    public void getTransicoesPorFluxo(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            // The arguments are read from a child named transicao, so callers must send the same
            // element shape that addTransicao and removerTransicao receive.
            Element criterio = XMLUtils.getRequiredChild(ctx.getRequestBody(), "transicao");

            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codProd");
            BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "variacao");
            BigDecimal codServOrig = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "codServOrig");
            BigDecimal sequenciaOrig = XMLUtils.getRequiredAttributeAsBigDecimal(criterio, "sequenciaOrig");

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            FinderWrapper finder = new FinderWrapper(
                    "TransicaoPorFluxoProcesso",
                    "this.CODPROD = ? AND this.VARIACAO = ? AND this.CODSERVORIG = ? AND this.SEQUENCIAORIG = ?",
                    new Object[]{codProd, variacao, codServOrig, sequenciaOrig}
            );
            // Sorting by destination sequence keeps the listed destinations in flow order rather
            // than insertion order.
            finder.setOrderBy("SEQUENCIADEST");

            Collection<DynamicVO> transicoesVOs = entityFacade.findByDynamicFinderAsVO(finder);

            Element transicoesElem = new Element("transicoes");
            for (DynamicVO transicaoVO : transicoesVOs) {
                Element transicaoElem = new Element("transicao");
                XMLUtils.addContentElement(transicaoElem, "CODSERVDEST", transicaoVO.getProperty("CODSERVDEST"));
                // The destination description comes through the Servico relation of the transition
                // entity.
                XMLUtils.addContentElement(transicaoElem, "DESCRSERV", transicaoVO.getProperty("Servico.DESCRPROD"));
                XMLUtils.addContentElement(transicaoElem, "SEQUENCIADEST", transicaoVO.getProperty("SEQUENCIADEST"));
                transicoesElem.addContent(transicaoElem);
            }

            ctx.getBodyElement().addContent(transicoesElem);
        } catch (Exception e) {
            MGEModelException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Unlinks one user from one activity by the five-part primary key, then answers with the
     * activity's remaining executants.
     */
    public void removerExecutante(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            Element param = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codProd");
            BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(param, "variacao");
            BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codServ");
            BigDecimal sequencia = XMLUtils.getRequiredAttributeAsBigDecimal(param, "sequencia");
            BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(param, "codUsu");

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            // The key order is product, variation, service, sequence, user, matching the order
            // used when links are created and looked up elsewhere in this class.
            entityFacade.removeEntity("ExecutantePorFluxoProcesso", new Object[]{codProd, variacao, codServ, sequencia, codUsu});

            // The same param element carries the four activity attributes that
            // getExecutantesPorFluxo requires, so the refreshed list is built from this request.
            getExecutantesPorFluxo(ctx);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Removes one transition by its six-part key, then answers with the remaining transitions from
     * the same origin.
     */
    public void removerTransicao(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            Element transicao = XMLUtils.getRequiredChild(ctx.getRequestBody(), "transicao");
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "codProd");
            BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "variacao");
            BigDecimal codServOrig = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "codServOrig");
            BigDecimal sequenciaOrig = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "sequenciaOrig");
            BigDecimal codServDest = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "codServDest");
            BigDecimal sequenciaDest = XMLUtils.getRequiredAttributeAsBigDecimal(transicao, "sequenciaDest");

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            entityFacade.removeEntity("TransicaoPorFluxoProcesso", new Object[]{codProd, variacao, codServOrig, sequenciaOrig, codServDest, sequenciaDest});

            getTransicoesPorFluxo(ctx);
        } catch (Exception e) {
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * The EJB container calls this before any business method, so context is set by the time a
     * write method can fail.
     */
    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
        this.context = ctx;
    }

    /**
     * Replaces users in executant links: every link of each user under execASubstituir is copied
     * to each user under execSubstitutos, then the original links are deleted. No response element
     * is written.
     */
    public void susbstituirExecutantes(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;

        try {
            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "param");

            // Only the exact value S applies the replacement to every product; any other value
            // limits it to the given codProd and variacao, which are still required attributes
            // either way.
            boolean aplicarTodos = "S".equals(XMLUtils.getRequiredAttributeAsString(params, "aplicarTodos"));
            BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codProd");
            BigDecimal variacao = XMLUtils.getRequiredAttributeAsBigDecimal(params, "variacao");

            List<Element> execsASubstituir = XMLUtils.getRequiredChild(params, "execASubstituir").getChildren();
            List<Element> execsSubstitutos = XMLUtils.getRequiredChild(params, "execSubstitutos").getChildren();

            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            StringBuffer query = new StringBuffer();

            // When limited, product and variation are appended as integer literals into the where
            // clause; only the user code is bound, so one finder can be reused for every user
            // being replaced.
            if (!aplicarTodos) {
                query.append(" this.CODPROD = ").append(codProd.intValue()).append(" AND ");
                query.append(" this.VARIACAO = ").append(variacao.intValue()).append(" AND ");
            }

            query.append(" this.CODUSU = ?");

            FinderWrapper finder = new FinderWrapper("ExecutantePorFluxoProcesso", query.toString());

            for (Element execASubstituir : execsASubstituir) {
                BigDecimal codExecASubs = XMLUtils.getRequiredAttributeAsBigDecimal(execASubstituir, "codUsu");

                // Rebinding the single argument points the same finder at the next user to
                // replace; the same finder then drives the delete at the end of this iteration.
                finder.setFinderArguments(new Object[]{codExecASubs});
                Collection<PersistentLocalEntity> execsASubsEntity = entityFacade.findByDynamicFinder(finder);

                for (PersistentLocalEntity execASubsEntity : execsASubsEntity) {
                    DynamicVO execASubsVO = (DynamicVO) execASubsEntity.getValueObject();
                    BigDecimal codProdExecASubs = (BigDecimal) execASubsVO.getProperty("CODPROD");
                    BigDecimal variacaoExecASubs = (BigDecimal) execASubsVO.getProperty("VARIACAO");
                    BigDecimal sequenciaExecASubs = (BigDecimal) execASubsVO.getProperty("SEQUENCIA");
                    BigDecimal codServExecASubs = (BigDecimal) execASubsVO.getProperty("CODSERV");

                    // For each link of the old user, each substitute is checked with a primary key
                    // lookup on the same activity. Example: user 7 linked to activities A and B,
                    // substitutes 8 and 9, with 8 already on A, creates 9 on A and 8 and 9 on B.
                    for (Element execSubstitutos : execsSubstitutos) {
                        BigDecimal codExecSubs = XMLUtils.getRequiredAttributeAsBigDecimal(execSubstitutos, "codUsu");

                        try {
                            // The returned entity is not used; only whether the lookup throws
                            // matters, so existing links are left unchanged and no duplicate key
                            // is inserted.
                            entityFacade.findEntityByPrimaryKey("ExecutantePorFluxoProcesso",
                                    new Object[]{codProdExecASubs, variacaoExecASubs, codServExecASubs, sequenciaExecASubs, codExecSubs});
                        } catch (FinderException ignored) {
                            // Substitute not yet linked to this activity: create the link
                            DynamicVO novoExecVO = (DynamicVO) entityFacade.getDefaultValueObjectInstance("ExecutantePorFluxoProcesso");
                            novoExecVO.setProperty("CODPROD", codProdExecASubs);
                            novoExecVO.setProperty("VARIACAO",variacaoExecASubs);
                            novoExecVO.setProperty("SEQUENCIA",sequenciaExecASubs);
                            novoExecVO.setProperty("CODSERV",codServExecASubs);
                            novoExecVO.setProperty("CODUSU", codExecSubs);

                            entityFacade.createEntity("ExecutantePorFluxoProcesso", (EntityVO) novoExecVO);
                        }
                    }
                }

                // Deletes the old user's links only after all substitutes are in place. If a user
                // is both replaced and substitute, the lookup finds its own link, nothing is
                // created, and this delete removes it, so that user ends with no links in scope.
                entityFacade.removeByCriteria(finder);
            }
        } catch (Exception e) {
            // A failure at any user rolls back the whole replacement, including links already
            // created or removed for earlier users.
            throwsMGEExceptionRollingBack(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Marks the container transaction rollback-only before rethrowing, so entity changes made
     * earlier in the failing method are not committed; MGEModelException.throwMe then raises the
     * error as the model exception the methods declare.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }
}
