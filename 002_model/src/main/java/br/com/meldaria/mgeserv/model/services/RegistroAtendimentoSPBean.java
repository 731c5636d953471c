/*
 * Exposes attendance-registration services that read request XML from a ServiceContext and write
 * their results into its response body. Six lookup methods each open a Jape session, read
 * attributes of the required param child and append the element that RegistroAtendimentoHelper
 * builds. lancarOS creates a service order through an OrdemServicoSF facade taken from the
 * context, then updates further order columns inside a transaction. incluirAnexoOS stores an
 * uploaded file as an Anexo entity. Each service method converts any exception with
 * MGEModelException.throwMe and closes the JDBC wrapper and the Jape session in finally.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.mgeserv.model.helpper.RegistroAtendimentoHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modulemgr.MGESession;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.model.apps.servico.OrdemServicoSF;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.Handle;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.fileupload.FileItem;
import org.jdom.Element;

public class RegistroAtendimentoSPBean implements SessionBean
{
  private static final long serialVersionUID = 1L;

  /**
   * Returns the contacts of partner codParc, with perioConsulOS passed to the helper unchanged.
   * The param child is read with getRequiredChild, so the request body must contain it.
   */
  public void getContatos(ServiceContext ctx) throws MGEModelException
  {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try
    {
      hnd = JapeSession.open();
      
      Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
      BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramElement,"codParc");
      BigDecimal perioConsulOS = XMLUtils.getAttributeAsBigDecimal(paramElement,"perioConsulOS");
      
      ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getContatos(codParc,perioConsulOS));
  
    }catch(Exception e)
    {
      MGEModelException.throwMe(e);
    } finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Follows the getContatos flow. The helper receives the values as numContrato, codParc,
   * perioConsulOS, which is not the order they are read from the XML.
   */
  public void getProdutos(ServiceContext ctx) throws MGEModelException
  {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try
    {
      hnd = JapeSession.open();
      
      Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
      BigDecimal numContrato = XMLUtils.getAttributeAsBigDecimal(paramElement,"numContrato");
      BigDecimal perioConsulOS = XMLUtils.getAttributeAsBigDecimal(paramElement,"perioConsulOS");
      BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramElement,"codParc");
      
      ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getProdutos(numContrato,codParc,perioConsulOS));
  
    }catch(Exception e)
    {
      MGEModelException.throwMe(e);
    } finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Returns the contracts of partner codParc for the given perioConsulOS, following the
   * getContatos flow.
   */
  public void getContratos(ServiceContext ctx) throws MGEModelException
  {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try
    {
      hnd = JapeSession.open();
      Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
      BigDecimal codParc = XMLUtils.getAttributeAsBigDecimal(paramElement,"codParc");
      BigDecimal perioConsulOS = XMLUtils.getAttributeAsBigDecimal(paramElement,"perioConsulOS");
      
      ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getContratos(codParc,perioConsulOS));
  
    }catch(Exception e)
    {
      MGEModelException.throwMe(e);
    } finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Returns the standard problems linked to the process code sent as the codProcesso attribute.
   */
  public void getProblemaPadrao(ServiceContext ctx) throws MGEModelException
  {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try
    {
      hnd = JapeSession.open();
      Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
      BigDecimal codProcesso = XMLUtils.getAttributeAsBigDecimal(paramElement,"codProcesso");
      ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getProblemaPadrao(codProcesso));
  
    }catch(Exception e)
    {
      MGEModelException.throwMe(e);
    } finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Returns the services of contract numContrato.
   */
  public void getServicos(ServiceContext ctx) throws MGEModelException
  {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try
    {
      hnd = JapeSession.open();
      Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
      BigDecimal numContrato = XMLUtils.getAttributeAsBigDecimal(paramElement, "numContrato");
      ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getServicos(numContrato));
    }catch(Exception e)
    {
      MGEModelException.throwMe(e);
    } finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  public void getProblemaOS(ServiceContext ctx) throws MGEModelException
  {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try
    {
      hnd = JapeSession.open();
      Element paramElement = XMLUtils.getRequiredChild(ctx.getRequestBody(),"param");
      BigDecimal numOS = XMLUtils.getAttributeAsBigDecimal(paramElement, "numOS");
      // intValueExact throws ArithmeticException when numOS has a fractional part or does not fit
      // in an int, for example 12.5. throwMe reports that failure like any other.
      ctx.getBodyElement().addContent(RegistroAtendimentoHelper.getProblemaOS(numOS.intValueExact()));
    }catch(Exception e)
    {
      MGEModelException.throwMe(e);
    } finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Creates a service order from the osParam attributes through the OrdemServicoSF facade and
   * reads back the new order number. It then sets IMPACTO, URGENCIA and any extraParams columns on
   * that order in a transaction, and answers with an osLancada element whose nuOS attribute holds
   * the number.
   */
  @SuppressWarnings("unchecked")
public void lancarOS(ServiceContext ctx) throws MGEModelException
  {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try
    {
      hnd = JapeSession.open();

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      // A JDBC session is opened here because the cost-centre query below runs through NativeSql
      // on this wrapper.
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
     
      Element osParamElement = ctx.getRequestBody().getChild("osParam");
      String descricao = XMLUtils.getRequiredAttributeAsString(osParamElement,"Problema");
      BigDecimal codUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
      BigDecimal codExecutante = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"codExecutante");
      BigDecimal codSolicitante = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"codSolicitante");
      
      BigDecimal numContrato = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"numContrato");
      BigDecimal codParc = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"codParc");
      BigDecimal codContato = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"codContato");
      BigDecimal codProd = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"codProd");
      BigDecimal codServ = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"codServ");
      BigDecimal codMotivo = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"codMotivo");
      // The limit date is built from TimeUtils.getToday with the hour and minute fields passed to
      // it. It is not read from the request.
      Timestamp dtLimite = new Timestamp(TimeUtils.getToday(new int[]{Calendar.HOUR_OF_DAY,Calendar.MINUTE}));
      String classificacao = XMLUtils.getRequiredAttributeAsString(osParamElement,"classificacao");
      BigDecimal prioridade = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"prioridade");
      BigDecimal codOrigem = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement,"codOrigem");
	  
      BigDecimal codCos = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codCos");
      BigDecimal codSit = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "codSit");

      // Stays zero when the contract query finds no row. It can also become null if the row's
      // CODCENCUS is null. The check before the params put covers both cases.
      BigDecimal codCenCus = BigDecimal.ZERO; 
      BigDecimal codProc = XMLUtils.getAttributeAsBigDecimal(osParamElement, "codProcesso");
	  
      NativeSql sql = new NativeSql(jdbc);
      sql.appendSql("SELECT CODCENCUS FROM TCSCON WHERE NUMCONTRATO = :NUMCONTRATO");
      sql.setNamedParameter("NUMCONTRATO",numContrato);
      ResultSet rs = sql.executeQuery();
      if (rs.next())
      {
        codCenCus = rs.getBigDecimal("CODCENCUS");
      }
      // The statement is taken from the result set before the set is closed, so both can be
      // released. The wrapper session itself stays open until finally.
      Statement stmt = rs.getStatement();
      rs.close();
      stmt.close();
      
      Timestamp dtPrevista = XMLUtils.getRequiredAttributeAsTimestamp(osParamElement, "dtPrevista");
      BigDecimal horaIniPrevista = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "horaIniPrevista");
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(dtPrevista.getTime());
      // MINUTE is set to a total count of minutes, and the lenient Calendar rolls any excess into
      // hours. For example, 570 minutes on a dtPrevista at midnight gives 09:30.
      cal.set(Calendar.MINUTE,TimeUtils.time2Minutes(horaIniPrevista).intValue());
      Timestamp dhPrevista = new Timestamp(cal.getTimeInMillis());
      
      BigDecimal horaFimPrevista = XMLUtils.getRequiredAttributeAsBigDecimal(osParamElement, "horaFimPrevista");
      // cal is reset to dtPrevista before the end time is applied, so the start minutes are not
      // added twice.
      cal.setTimeInMillis(dtPrevista.getTime());
      cal.set(Calendar.MINUTE,TimeUtils.time2Minutes(horaFimPrevista).intValue());
      Timestamp tempoPrevisto = new Timestamp(cal.getTimeInMillis());
 
      Map<String,Object> params = new HashMap<String,Object>();
      // Line breaks are normalized to \n. The description is put only when it is non-empty.
      if (StringUtils.getEmptyAsNull(descricao) != null)
      {
        descricao = descricao.replaceAll("\r\n","\n");//Windows
        descricao = descricao.replaceAll("\r","\n");//Mac
      	params.put("descricao",descricao);
      }
      params.put("codAtendente",codExecutante);
      params.put("codResponsavel",codUsuarioLogado);
      params.put("codSolicitante",codSolicitante);
      params.put("dtLimite",dtLimite);
      params.put("numContrato",numContrato);
      params.put("codParc",codParc);
      params.put("codProd",codProd);
      // HashMap keeps only the last put for a key, so codAtendente ends up as the logged-in user
      // and not as codExecutante.
      params.put("codAtendente",codUsuarioLogado);
      params.put("codServ",codServ);
      params.put("codUsuario",codExecutante);
      params.put("dhPrevista",dhPrevista);
      params.put("temPrevisto",tempoPrevisto);
      params.put("codMotivo",codMotivo);
      params.put("classificacao",classificacao);
      params.put("codUsuario",codExecutante);
      params.put("codOrigem",codOrigem);
	  params.put("codCos", codCos == null ? 1 : codCos);
	  params.put("codSit", codSit == null ? 1 : codSit);
      // A priority of zero is sent as null. For example, prioridade 0 puts null and prioridade 3
      // puts 3.
      params.put("prioridade",prioridade.compareTo(BigDecimal.ZERO) == 0 ? null:prioridade);
      params.put("codContato",codContato);
      params.put("codProc", codProc);
      Timestamp dhChamada = XMLUtils.getAttributeAsTimestamp(osParamElement,"dhChamada");
      if (dhChamada != null)
      {
        params.put("dhChamada",dhChamada);
        // The call time is also stored as a Jape session property under this key, so code running
        // in the same session can read it.
        JapeSession.putProperty("dhChamadaRegistroAtendimento",dhChamada);
      }
      // The cost centre is sent only when the contract query produced a non-null, non-zero value.
      if (codCenCus != null && codCenCus.compareTo(BigDecimal.ZERO) != 0)
        params.put("codCenCus",codCenCus);
      
          
      // Precondition: the context must hold a Handle under osFacade. The order is created through
      // that facade's EJB object.
      Handle handle = (Handle) ctx.getAttribute("osFacade");
      OrdemServicoSF osFacade = (OrdemServicoSF) handle.getEJBObject();
      osFacade.incluirOrdemDeServico(params);
      
      // The facade's current header after inclusion holds the new order, and its numos is the key
      // used for the update below.
      CabecalhoVO voOS = osFacade.getCabecalhoCorrente();
      final BigDecimal numOS = voOS.numos.getData();
      
      final JapeWrapper ordemServicoDAO = JapeFactory.dao("OrdemServico");
      final FluidUpdateVO ordemServicoUpdateVO = ordemServicoDAO.prepareToUpdateByPK(new Object[] { numOS });
      ordemServicoUpdateVO.set("IMPACTO",XMLUtils.getAttributeAsString(osParamElement,"impacto"));
      ordemServicoUpdateVO.set("URGENCIA",XMLUtils.getAttributeAsString(osParamElement,"urgencia"));
      
      Element extraParams = osParamElement.getChild("extraParams");
      if (extraParams != null)
      {
        for (Object obj :  extraParams.getChildren())
        {
          Element extraParam = (Element)obj;
          String fieldName = XMLUtils.getAttributeAsString(extraParam,"name");
          String fieldType = XMLUtils.getAttributeAsString(extraParam,"type");
          if ("H".equals(fieldType) || "D".equals(fieldType))
          {        
            ordemServicoUpdateVO.set(fieldName,XMLUtils.getAttributeAsTimestamp(extraParam,"value"));
          } else if ("T".equals(fieldType) || "I".equals(fieldType) || "F".equals(fieldType))
          {
            ordemServicoUpdateVO.set(fieldName,XMLUtils.getAttributeAsBigDecimal(extraParam,"value"));
          } else 
          {
            ordemServicoUpdateVO.set(fieldName,XMLUtils.getAttributeAsString(extraParam,"value"));
          }
        }
      }
      
      // IMPACTO, URGENCIA and the extra columns are all written in one transactional update of the
      // new order.
      hnd.execWithTX(new JapeSession.TXBlock()
      {
        public void doWithTx() throws Exception
        {
          ordemServicoUpdateVO.update();
          
        }
      });

      ItemVO voItem = osFacade.getItemCorrente();
      BigDecimal numItem = voItem.numitem.getData();
      Element osLancadaElement = new Element("osLancada");
      osLancadaElement.setAttribute("nuOS",numOS.toString());
      osFacade.getOrdemServico(numOS.intValue(),numItem.intValue(),true);

      ctx.getBodyElement().addContent(osLancadaElement);
    }catch(Exception e)
    {
      MGEModelException.throwMe(e);
    } finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  /**
   * Stores a file uploaded earlier in the parent HTTP session as an Anexo row. The row gets TIPO
   * W, zero sequences, PUBLICO S and a content type derived from the file extension. The request
   * fails if an attachment with the same key already exists.
   */
  public void incluirAnexoOS(ServiceContext ctx) throws MGEModelException
  {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    try
    {
      hnd = JapeSession.open();

      EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfEntityFacade.getJdbcWrapper();
      jdbc.openSession();
      
      Element anexoOS = ctx.getRequestBody().getChild("anexoOS");
      String arquivo = XMLUtils.getRequiredAttributeAsString(anexoOS,"ARQUIVO");
      BigDecimal codAta = XMLUtils.getRequiredAttributeAsBigDecimal(anexoOS,"CODATA");
      
      BigDecimal codUsu = XMLUtils.getRequiredAttributeAsBigDecimal(anexoOS,"CODUSU");
      String fileKey = XMLUtils.getRequiredAttributeAsString(anexoOS,"fileKey");
      // Precondition: the uploaded FileItem must already be stored in the parent session under
      // fileKey. Its bytes become CONTEUDO.
      FileItem fileItem = (FileItem)MGESession.getSessaoPai(ctx.getHttpRequest().getSession()).getAttribute(fileKey);
      byte[] conteudo = fileItem.get();
      String descricao = XMLUtils.getRequiredAttributeAsString(anexoOS,"DESCRICAO");
      Timestamp dtAlter = XMLUtils.getRequiredAttributeAsTimestamp(anexoOS, "DTALTER");
      String dtExpira = XMLUtils.getRequiredAttributeAsString(anexoOS,"DTEXPIRA");
      String edita = XMLUtils.getRequiredAttributeAsString(anexoOS,"EDITA");
      
      String tipoConteudo = "N";
      // The content type comes from the lower-cased name: pdf gives P, doc gives D, xls gives X,
      // and jpg or jpeg gives I. Anything else gives N. For example, Relatorio.PDF gives P and
      // nota.docx gives N. At least one character must come before the dot.
      if (arquivo.toLowerCase().matches("^.+\\.pdf$"))
        tipoConteudo = "P";
      else if (arquivo.toLowerCase().matches("^.+\\.doc$"))
        tipoConteudo = "D";
      else if (arquivo.toLowerCase().matches("^.+\\.xls$"))
        tipoConteudo = "X";
      else if (arquivo.toLowerCase().matches("^.+\\.jpg$") || arquivo.toLowerCase().matches("^.+\\.jpeg$"))
        tipoConteudo = "I";
      // The description is normalized before the lookup so that the key matches the form in which
      // the row is stored.
      descricao = descricao.replaceAll("\r\n","\n");//Windows
      descricao = descricao.replaceAll("\r","\n");//Mac
      

        try 
        { 
          // Looks up the key built from codAta, type W, the description and two zeros, which are
          // the values the new row also gets. A hit aborts with an already-exists error. Only a
          // FinderException from the lookup leads to creating the row.
          dwfEntityFacade.findEntityByPrimaryKey("Anexo", new Object[]{codAta,"W",descricao,BigDecimalUtil.ZERO_VALUE,BigDecimalUtil.ZERO_VALUE});
          MGEModelException.throwMe(new Throwable("O arquivo '"+descricao+"' já existe."));
        }catch(FinderException e)
        {
          DynamicVO vo = (DynamicVO)dwfEntityFacade.getDefaultValueObjectInstance("Anexo");
          vo.setProperty("ARQUIVO",arquivo);
          vo.setProperty("CODATA",codAta);
          vo.setProperty("CONTEUDO",conteudo);
          if (StringUtils.getEmptyAsNull(descricao) != null)
          {
        	descricao = descricao.replaceAll("\r\n","\n");//Windows
          	descricao = descricao.replaceAll("\r","\n");//Mac
          	
        	vo.setProperty("DESCRICAO",descricao);
          }
          vo.setProperty("DTALTER",dtAlter);
          // The literal 00/00/0000 stores an empty expiry. Any other value is parsed again as a
          // Timestamp.
          if (dtExpira.equals("00/00/0000"))
              vo.setProperty("DTEXPIRA","");
          else
              vo.setProperty("DTEXPIRA",XMLUtils.getRequiredAttributeAsTimestamp(anexoOS,"DTEXPIRA"));
          vo.setProperty("EDITA",edita);
          vo.setProperty("PUBLICO","S");
          vo.setProperty("CODUSU",codUsu);
          vo.setProperty("TIPOCONTEUDO",tipoConteudo);
          vo.setProperty("SEQUENCIA",BigDecimalUtil.ZERO_VALUE);
          vo.setProperty("SEQUENCIAPR",BigDecimalUtil.ZERO_VALUE);
          vo.setProperty("TIPO","W");
          dwfEntityFacade.createEntity("Anexo",(EntityVO)vo);
        }
    }catch(Exception e)
    {
      MGEModelException.throwMe(e);
    } finally
    {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
    }
  }
  
  
  /**
   * The EJB lifecycle callbacks hold no state and do nothing.
   */
  public void ejbActivate() throws EJBException, RemoteException
  {
  }

  public void ejbPassivate() throws EJBException, RemoteException
  {
  }

  public void ejbRemove() throws EJBException, RemoteException
  {
  }

  public void setSessionContext(SessionContext ctx) throws EJBException,RemoteException
  {
  }
}
