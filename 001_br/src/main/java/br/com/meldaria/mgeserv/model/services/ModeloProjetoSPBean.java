/*
 * Serves the project-model stage tree over XML requests. montaArvoreModeloEtapa builds the tree
 * for a model, adds its total hours and returns it as nested "item" elements filled by PreencheNo.
 * incluirAlterarModeloEtapa takes a flat list of those items back and hands them to ProjetoUtils
 * to store. getSinteseEtapa finds one stage in the same tree and sums the time of its leaf stages,
 * both as a time value and as a percentage of the project time. leConfiguracao reports configured
 * parameter codes with a description. Every public method opens a JapeSession first and closes it
 * in its finally block.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.utils.ArvoreEtapa;
import br.com.meldaria.mgeserv.model.utils.ProjetoUtils;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ParameterUtils;
import br.com.meldaria.modelcore.util.TreeNavigator;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ModeloProjetoSPBean implements SessionBean
{
    /**
     * Supplied by the container through setSessionContext; throwsMGEExceptionRollingBack uses it
     * to mark the transaction for rollback.
     */
    private SessionContext context;

    public void ejbActivate() throws EJBException, RemoteException
    {
    }

    public void ejbPassivate() throws EJBException, RemoteException
    {
    }

    public void ejbRemove() throws EJBException, RemoteException
    {
    }

    /**
     * Writes one tree node as XML attributes taken from its VO. The root node has no VO, so it
     * gets the fixed label "Etapas do Projeto", empty fields and nummodelopai "99999".
     */
    private class PreencheNo implements DefaultTreeNode.NodeFiller
    {
        public void fillElement(Element xmlElem, DefaultTreeNode node)
        {

            DynamicVO vo = node.getNodeVO();
            if (vo != null)
            {
                xmlElem.setAttribute("codmetod", node.getNodeVO().getProperty("CODMETOD").toString());
                xmlElem.setAttribute("descricao", node.getNodeVO().getProperty("DESCRICAO").toString());
                xmlElem.setAttribute("numseq", node.getNodeVO().getProperty("NUMSEQ").toString());
                xmlElem.setAttribute("nummodelo", node.getNodeVO().getProperty("NUMMODELO").toString());
                xmlElem.setAttribute("nummodelopai", node.getNodeVO().getProperty("NUMMODELOPAI").toString());
            }
            else
            {
                xmlElem.setAttribute("codmetod", "");
                xmlElem.setAttribute("descricao", "Etapas do Projeto");
                xmlElem.setAttribute("numseq", "");
                xmlElem.setAttribute("nummodelo", "");
                xmlElem.setAttribute("nummodelopai", "99999");
            }
        }

        public String getNodeElementName()
        {
            return "item";
        }

    }

    /**
     * Needs an "etapa" element with codMetod and numModelo attributes. Example: the project time
     * converts to 600 minutes, one leaf has TIPVALOR "P" and VALOR 10, and another leaf converts
     * to 30 minutes. The sum is 60 + 30 = 90 minutes, and valorPercentual is 90 / 600 * 100 =
     * "15.00".
     */
    public void getSinteseEtapa(final ServiceContext ctx) throws Exception
    {
        final Element etapaElement = ctx.getRequestBody().getChild("etapa");
        final BigDecimal codMetod = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "codMetod");
        final BigDecimal numModelo = XMLUtils.getRequiredAttributeAsBigDecimal(etapaElement, "numModelo");
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            DefaultTreeNode root = ArvoreEtapa.montaArvore(codMetod, ArvoreEtapa.ARVORE_MODELO);
            // Only the subtree rooted at the node whose id equals numModelo is summed, not the
            // whole model.
            DefaultTreeNode node = recFindNode(root, numModelo);
            final SinteseModeloEtapa sintese = new SinteseModeloEtapa();
            DynamicVO modeloProjetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ModeloProjeto", codMetod);
            // A missing QTDHORAS becomes zero. The percentage then takes its zero branch.
            BigDecimal qtdHoras = modeloProjetoVO.asBigDecimalOrZero("QTDHORAS");
            sintese.setTempoProjetoMinutos(TimeUtils.time2Minutes(qtdHoras).doubleValue());

            TreeNavigator navigator = new TreeNavigator(new TreeNavigator.NodeVisitor()
            {
                
                public void visitNode(DefaultTreeNode node, List path, int nivel)
                {
                    // Only leaves are counted, so a parent stage's value is never added on top of
                    // its children's values.
                    if (node.getChildren() == null || node.getChildren().isEmpty())
                    {
                        DynamicVO modeloEtapaVO = node.getNodeVO();
                        String tipValor = modeloEtapaVO.asString("TIPVALOR");
                        BigDecimal valor = modeloEtapaVO.asBigDecimalOrZero("VALOR");
                        double valorMinutos;
                        if ("P".equals(tipValor))
                        {
                            // A "P" value is a percentage of the project time, so 10 against 600
                            // minutes gives 60 minutes. Any other TIPVALOR is read as a time and
                            // converted to minutes.
                            valorMinutos = ((valor.doubleValue() * sintese.getTempProjetoMinutos()) / 100);
                        }
                        else
                        {
                            valorMinutos = TimeUtils.time2Minutes(valor).doubleValue();
                        }
                        sintese.addValor(valorMinutos);
                    }
                }
            });
            navigator.navigate(node);
            Element sinteseElement = new Element("sintese");
            // With no mandatory integer digit, this pattern formats zero as ".00".
            DecimalFormat df = new DecimalFormat("###.00");
            // The cast to int drops fractional minutes before they are converted back to a time.
            sinteseElement.setAttribute("valorHoras", (TimeUtils.minutes2Time((int) sintese.getTempoEtapaMinutos())).toString());
            sinteseElement.setAttribute("valorPercentual", df.format(sintese.getTempProjetoMinutos() == 0 ? 0 : (sintese.getTempoEtapaMinutos() / sintese.getTempProjetoMinutos()) * 100));
            ctx.getBodyElement().addContent(sinteseElement);
        }
        finally
        {
            JapeSession.close(hnd);
        }
    }

    /**
     * Each child of the request's "item" element becomes a node holding codmetod, nummodelo and
     * nummodelopai. The JDBC session is opened before ProjetoUtils runs and is closed in finally
     * only if it was obtained. Any failure is rethrown as MGEModelException, with the original
     * exception kept as its cause.
     */
    public void incluirAlterarModeloEtapa(ServiceContext ctx) throws MGEModelException
    {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element itemPaiElm = ctx.getRequestBody().getChild("item");
            Collection filhos = itemPaiElm.getChildren();
            Collection noArvore = new ArrayList();
            for (Iterator iterator = filhos.iterator(); iterator.hasNext();)
            {
                Element itemElem = (Element) iterator.next();
                DefaultTreeNode node = new DefaultTreeNode(XMLUtils.getAttributeAsBigDecimal(itemElem, "codmetod"),
                        XMLUtils.getAttributeAsBigDecimal(itemElem, "nummodelo"), XMLUtils.getAttributeAsBigDecimal(itemElem, "nummodelopai"));
                noArvore.add(node);
            }
            ProjetoUtils.incluirAlterarModeloEtapa(noArvore, dwfEntityFacade);
        }
        catch (Exception e)
        {
            MGEModelException modelException = new MGEModelException(e.getMessage());
            modelException.initCause(e);
            throw modelException;
        }
        finally
        {
            if (jdbcWrapper != null)
            {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    /**
     * Appends seven elements in a fixed order, one for each parameter. A failure other than a
     * missing record stops the remaining reads and is wrapped in MGEModelException.
     */
    public void leConfiguracao(ServiceContext ctx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

            readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.executante", "executante", "Usuario", "NOMEUSU");
            readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.responsavel", "responsavel", "Usuario", "NOMEUSU");
            readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.produto", "produto", "Produto", "DESCRPROD");
            readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.servico", "servico", "Servico", "DESCRPROD");
            readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.contrato", "contrato", "Contrato", "NUMCONTRATO");
            readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.oscontrato", "oscontrato", "Servico", "DESCRPROD");
            readParameter(ctx, dwfEntityFacade, "serv.os.atendimento.ocorrenciaos", "ocorrenciaos", "OcorrenciaOS", "DESCROCOROS");

        }
        catch (Exception e)
        {
            MGEModelException modelException = new MGEModelException(e.getMessage());
            modelException.initCause(e);
            throw modelException;
        }
        finally
        {
            JapeSession.close(hnd);
        }

    }

    /**
     * When the parameter is unset, or no entity has that primary key, the element gets empty "cod"
     * and "valor". Otherwise "valor" is the entity's valueField. Any other exception goes to the
     * caller.
     */
    private void readParameter(ServiceContext ctx, EntityFacade dwfEntityFacade, String parName, String tag, String entityName, String valueField)
            throws Exception
    {
        BigDecimal cod = (BigDecimal) ParameterUtils.getParameter(parName);

        if (cod == null)
        {
            ctx.getBodyElement().addContent(new Element(tag).setAttribute("cod", "").setAttribute("valor", ""));
        }
        else
        {
            try
            {
                DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO(entityName, cod);
                ctx.getBodyElement().addContent(new Element(tag).setAttribute("cod", cod.toString()).setAttribute("valor", vo.getProperty(valueField).toString()));
            }
            catch (FinderException e)
            {
                ctx.getBodyElement().addContent(new Element(tag).setAttribute("cod", "").setAttribute("valor", ""));
            }
        }
    }

    /**
     * Needs a "params" child with codmetod. It answers with an "arvore" element carrying
     * horasMetod and codMetod, which wraps the whole tree rendered by PreencheNo.
     */
    public void montaArvoreModeloEtapa(ServiceContext ctx) throws MGEModelException
    {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbcWrapper = null;
        try
        {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbcWrapper = dwfEntityFacade.getJdbcWrapper();
            jdbcWrapper.openSession();

            Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");
            BigDecimal codMetod = XMLUtils.getAttributeAsBigDecimal(params, "codmetod");

            DefaultTreeNode nodeRoot = ArvoreEtapa.montaArvore(codMetod, ArvoreEtapa.ARVORE_MODELO);
            String horasTotalEtapa = ProjetoUtils.calculateTotalHorasEtapa(codMetod, dwfEntityFacade);
            Element arvore = new Element("arvore");
            arvore.setAttribute("horasMetod", XMLUtils.getStringOrEmpty(horasTotalEtapa));
            arvore.setAttribute("codMetod", XMLUtils.getStringOrEmpty(codMetod));
            arvore.addContent(nodeRoot.asXml(new PreencheNo()));
            ctx.getBodyElement().addContent(arvore);
        }
        catch (Exception e)
        {
            MGEModelException.throwMe(e);
        }
        finally
        {
            if (jdbcWrapper != null)
            {
                jdbcWrapper.closeSession();
            }
            JapeSession.close(hnd);
        }
    }

    public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
    {
        this.context = ctx;
    }

    private void addParameter(Map campos, Element tagRequest) throws Exception
    {
    }

    /**
     * Depth-first search in preorder. It returns the first node whose id equals id, or null when
     * no node in the subtree matches.
     */
    private DefaultTreeNode recFindNode(DefaultTreeNode node, BigDecimal id)
    {
        BigDecimal nodeId = node.getNodeId();
        if (nodeId.equals(id))
        {
            return node;
        }
        else
        {
            Collection<DefaultTreeNode> children = node.getChildren();
            for (DefaultTreeNode child : children)
            {
                DefaultTreeNode t = recFindNode(child, id);
                if (t != null && t.getNodeId().equals(id))
                {
                    return t;
                }
            }
            return null;
        }
    }

    /**
     * Accumulator for getSinteseEtapa. The project time is set once before navigation, and
     * addValor adds each leaf's minutes to the stage total. setTempoEtapaMinutos replaces that
     * total rather than adding to it.
     */
    private class SinteseModeloEtapa
    {
        private double tempoProjetoMinutos, valorEtapaMinutos;

        public void addValor(double valorEtapaMinutos)
        {
            this.valorEtapaMinutos += valorEtapaMinutos;
        }

        public double getTempProjetoMinutos()
        {
            return tempoProjetoMinutos;
        }

        public double getTempoEtapaMinutos()
        {
            return valorEtapaMinutos;
        }

        public void setTempoEtapaMinutos(double valorEtapaMinutos)
        {
            this.valorEtapaMinutos = valorEtapaMinutos;
        }

        public void setTempoProjetoMinutos(double valoProjetoMinutos)
        {
            this.tempoProjetoMinutos = valoProjetoMinutos;
        }
    }

    /**
     * Marks the container transaction rollback-only before rethrowing, so that work already done
     * in the call is not committed.
     */
    private void throwsMGEExceptionRollingBack(Throwable e) throws MGEModelException
    {
        context.setRollbackOnly();
        MGEModelException.throwMe(e);
    }

}
