/*
 * Provides session-bean services that turn a prospect into a partner, plus small lookups used
 * while doing so. Each public service reads its input from the ServiceContext request body and
 * adds an XML element to the response body. buildEnderecoParceiroFromEnderecoProspect only reads:
 * it matches the prospect's address text to existing address, district and city codes.
 * convertProspectIntoParceiro writes, creating the partner, its contacts and profiles, and
 * optionally a ComplementoParc row, then links the prospect to the new partner. It depends on
 * setSessionContext having stored the context, which it uses to mark the transaction for rollback
 * on failure.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.EntityPropertyDescriptor;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.EnderecoUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.XMLUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class ProspectSPBean implements SessionBean {
	
	/**
	 * camposProspect and camposParceiro are paired by index: entry i of the prospect is copied
	 * into entry i of the partner, so NOMEPAP goes to NOMEPARC. Both arrays must keep the same
	 * length and order, because the copy loop bounds on camposProspect.length and indexes
	 * camposParceiro with it.
	 */
	private static final String[] camposProspect = { "CEP", "CGC_CPF", "CODVEND", "COMPLEMENTO", "NUMEND", "TELEFONE", "RAZAOSOCIAL", "NOMEPAP", "TIPPESSOA", "IDENTINSCESTAD", "EMAIL", "CODTIPPARC", "SEXO", "DTNASC" };
	private static final String[] camposParceiro = { "CEP", "CGC_CPF", "CODVEND", "COMPLEMENTO", "NUMEND", "TELEFONE", "RAZAOSOCIAL", "NOMEPARC", "TIPPESSOA", "IDENTINSCESTAD", "EMAIL", "CODTIPPARC", "SEXO", "DTNASC" };
	/**
	 * Contact fields are copied under the same name on both sides; RAMAL is left out because it
	 * needs conversion.
	 */
	private static final String[] camposContato = { "APELIDO", "CARGO", "CELULAR", "EMAIL", "NOMECONTATO", "TELEFONE" };
	
	/**
	 * Stored by setSessionContext; convertProspectIntoParceiro uses it to mark the transaction
	 * rollback-only.
	 */
	private SessionContext context;
	
	/**
	 * Reads the required codigoProspect and resolves the prospect's address, district and city
	 * text, each together with its CEP, to existing codes. It answers with a parceiro element that
	 * carries only the codes that were found and writes nothing to the database. For example, if
	 * only the city matches, the response is a parceiro element with just a CODCID attribute.
	 */
	public void buildEnderecoParceiroFromEnderecoProspect(ServiceContext ctx) throws MGEModelException {
		EntityFacade dwfFacade = null;
		JapeSession.SessionHandle hnd = null;
		try {
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			hnd = JapeSession.open();			
			
			// 1. Ler parâmetros.
			BigDecimal codigoProspect = XMLUtils.getRequiredContentChildAsBigDecimal(ctx.getRequestBody(), "codigoProspect");
			DynamicVO prospectVO = (DynamicVO)dwfFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", codigoProspect);
			
			// 2. Encontrar códigos de endereço, bairro e cidade correspondentes na base de dados, se existirem.
			BigDecimal codigoEndereco = EnderecoUtils.findCodigoEnderecoByDescription(prospectVO.asString("ENDERECO"), dwfFacade, prospectVO.asString("CEP"));
			BigDecimal codigoBairro = EnderecoUtils.findCodigoBairroByDescription(prospectVO.asString("NOMEBAI"), dwfFacade, prospectVO.asString("CEP"));
			// The city is matched by name plus the prospect's CODUF, so two cities with the same
			// name in different states are kept apart.
			BigDecimal codigoCidade = EnderecoUtils.findCodigoCidadeByDescriptionAndUF(prospectVO.asString("NOMECID"), prospectVO.asBigDecimal("CODUF"), dwfFacade, prospectVO.asString("CEP"));
			
			// 3. Criar elemento XML com os códigos de endereço que foram encontrados.
			Element enderecoXml = new Element("parceiro");
			// Codes that were not found are left out rather than sent empty, so the caller can
			// tell which ones matched.
			if (codigoEndereco != null)
				XMLUtils.setAttibuteValue(enderecoXml, "CODEND", codigoEndereco);
			if (codigoBairro != null)
				XMLUtils.setAttibuteValue(enderecoXml, "CODBAI", codigoBairro);
			if (codigoCidade != null)
				XMLUtils.setAttibuteValue(enderecoXml, "CODCID", codigoCidade);
			ctx.getBodyElement().addContent(enderecoXml);
		}
		catch (Exception e) {
			// Any failure, including a null prospectVO for an unknown code, is rethrown through
			// throwMe; the session is still closed in finally.
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Expects a parceiro element whose codigoProspect, endereco, bairro and cidade attributes are
	 * required; observacoes and isPropostaCartao are optional. It builds a partner from the
	 * prospect and saves it with its contacts and profiles. It then stores the new CODPARC on the
	 * prospect, optionally adds card-proposal data, and answers with a resultado element holding
	 * codParc.
	 */
	public void convertProspectIntoParceiro(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		EntityFacade dwfFacade = null;
		try {
			hnd = JapeSession.open();
			dwfFacade = EntityFacadeFactory.getDWFFacade();
			
			// 1. Ler parâmetros.
			Element parceiro = XMLUtils.getRequiredChild(ctx.getRequestBody(), "parceiro");
			BigDecimal codigoProspect = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "codigoProspect");
			
			// 2. Construir VOs.
			PersistentLocalEntity prospectEntity = dwfFacade.findEntityByPrimaryKey("ParceiroProspect", codigoProspect);
			DynamicVO prospectVO = (DynamicVO)prospectEntity.getValueObject();
			// Starting from the default partner VO means every field not copied below keeps the
			// entity's default value.
			DynamicVO parceiroVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Parceiro");
								
			// 3. Determinar campos adicionais em comum entre Prospect e Parceiro.
			EntityDAO daoProspect = dwfFacade.getDAOInstance("ParceiroProspect");
			EntityDAO daoParceiro = dwfFacade.getDAOInstance("Parceiro");
			Map prospectFields = daoProspect.getSQLProvider().getPersistentFieldsByName();
			Map parcFields = daoParceiro.getSQLProvider().getPersistentFieldsByName();
			// Extra fields are copied only when this parameter is true; otherwise only the fixed
			// list below is copied.
			boolean paramCopiarCamposAdicionais = MGECoreParameter.getParameterAsBoolean("mge.copiar.campoadicional.prospect.parceiro");
			if (paramCopiarCamposAdicionais) {
				Collection camposAdicionais = new ArrayList();
				// A prospect field is collected only when its user object marks adicional as S, a
				// Parceiro field with the same name exists, and that field is also marked
				// adicional S. For example, a field flagged on the prospect but missing or
				// unflagged on Parceiro is skipped.
				for (Iterator ite = prospectFields.values().iterator(); ite.hasNext();) {
					EntityPropertyDescriptor epdProspect = (EntityPropertyDescriptor)ite.next();
					Map addInfo = (Map)epdProspect.getField().getUserObject();
					if (addInfo != null && "S".equals(addInfo.get("adicional"))) { // É um campo adicional.
						EntityPropertyDescriptor epdParceiro = (EntityPropertyDescriptor)parcFields.get(epdProspect.getField().getName());
						if (epdParceiro != null) {
							Map addInfoParc = (Map)epdParceiro.getField().getUserObject();
							if (addInfoParc != null && "S".equals(addInfoParc.get("adicional")))
								camposAdicionais.add(epdProspect);
						}
					}
				}
				// Extra fields are set before the fixed list, so a fixed field with the same name
				// overwrites the extra value.
				for (Iterator ite1 = camposAdicionais.iterator(); ite1.hasNext();) {
					EntityPropertyDescriptor epdProspect = (EntityPropertyDescriptor)ite1.next();
					parceiroVO.setProperty(epdProspect.getField().getName(), prospectVO.getProperty(epdProspect.getField().getName()));
				}
			}				
			for (int i = 0; i < camposProspect.length; i++) {
				String campoParc = camposParceiro[i];
				String campoProsp = camposProspect[i];
				parceiroVO.setProperty(campoParc, prospectVO.getProperty(campoProsp));
			}
			// These three attributes are required, so a missing one throws before any entity is
			// created.
			BigDecimal codigoEndereco = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "endereco");
			BigDecimal codigoBairro = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "bairro");
			BigDecimal codigoCidade = XMLUtils.getRequiredAttributeAsBigDecimal(parceiro, "cidade");
			String observacoes = XMLUtils.getAttributeAsString(parceiro, "observacoes");
			// OBSERVACOES is set only when sent; otherwise the default from the partner VO stays.
			if (observacoes != null)
				parceiroVO.setProperty("OBSERVACOES", observacoes);
			parceiroVO.setProperty("CODEND", codigoEndereco);
			parceiroVO.setProperty("CODBAI", codigoBairro);
			parceiroVO.setProperty("CODCID", codigoCidade);
			parceiroVO.setProperty("CLIENTE", "S");
			parceiroVO.setProperty("DTCAD", new Timestamp(System.currentTimeMillis())); // A data agora.
			// TIPPESSOA F gives CLASSIFICMS C and J gives R. Any other value, including null,
			// throws, which reaches the catch block and rolls the conversion back.
			String tipoPessoa = prospectVO.asString("TIPPESSOA");
			if ("F".equals(tipoPessoa))
				parceiroVO.setProperty("CLASSIFICMS", "C");
			else if ("J".equals(tipoPessoa))
				parceiroVO.setProperty("CLASSIFICMS", "R");
			else
				throw new IllegalArgumentException("Tipo de pessoa inválida: deve ser Física ou Jurídica!");
						
			// 4. Salvar nova entidade Parceiro e também contatos e perfis associados.
			JapeSession.putProperty("convertendo.prospect.parceiro", true);
			// The partner must be created before contacts and profiles, because they need the
			// generated CODPARC read back from the saved entity.
			PersistentLocalEntity parceiroEntity = dwfFacade.createEntity("Parceiro", (EntityVO)parceiroVO);
			parceiroVO = (DynamicVO)parceiroEntity.getValueObject(); // Recarrega o VO para obter o CODPARC efetivamente gerado.
			buildContatosParceiroFromContatosProspect(prospectVO.asCollection("ContatoProspect"), parceiroVO.asBigDecimal("CODPARC"), dwfFacade);
			buildPerfisParceiroFromPerfisProspect(prospectVO.asCollection("PerfilProspect"), parceiroVO.asBigDecimal("CODPARC"), dwfFacade);
			
			// 5. Atualizar prospect.
			prospectVO.setProperty("CODPARC", parceiroVO.getProperty("CODPARC"));
			// Storing CODPARC links the prospect to its partner; the response code is later read
			// back from this VO.
			prospectEntity.setValueObject((EntityVO)prospectVO);
			
			// 6. Processar dados adicionais para a proposta de cartão de crédito.
			boolean isPropostaCartao = XMLUtils.getAttributeAsBoolean(parceiro, "isPropostaCartao");
			// For card proposals, five prospect fields are copied by index into ComplementoParc
			// names, for example NOMEPAI into PAI and DIAPAGTO into DIAPAG. TIPORESIDENCIA is
			// copied into TIPMORADIA.
			if (isPropostaCartao) {			
				final String[] camposFormularioProposta = { "NATURALIDADE", "NOMEPAI", "NOMEMAE", "NOMECONJUGE", "DIAPAGTO" };
				final String[] camposParceiro = { "NATURALIDADE", "PAI", "MAE", "CONJUGE", "DIAPAG" };
				
				DynamicVO complementoParcVo = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("ComplementoParc");						
				complementoParcVo.setProperty("CODPARC", parceiroVO.asBigDecimal("CODPARC"));
			
				for (int i = 0; i < camposFormularioProposta.length; i++) {
					String campoParc = camposParceiro[i];
					String campoProsp = camposFormularioProposta[i];
					
					complementoParcVo.setProperty(campoParc, prospectVO.getProperty(campoProsp));
				}
				complementoParcVo.setProperty("TIPMORADIA", prospectVO.asString("TIPORESIDENCIA"));
				
				// RG replaces IDENTINSCESTAD only when present; otherwise the value copied from
				// the prospect stays.
				if (prospectVO.getProperty("RG") != null)
					parceiroVO.setProperty("IDENTINSCESTAD", prospectVO.getProperty("RG"));
				
				dwfFacade.createEntity("ComplementoParc", (EntityVO)complementoParcVo);
				
				// FAX takes the prospect's TELCELULAR. These changes to parceiroVO, like RG, exist
				// only in memory until setValueObject saves the partner a second time.
				parceiroVO.setProperty("FAX", prospectVO.getProperty("TELCELULAR"));				
				parceiroVO.setProperty("LIMCRED", prospectVO.getProperty("LIMCRED"));
				
				parceiroEntity.setValueObject((EntityVO)parceiroVO);
			}
			
			// 7. Retornar o código do novo parceiro.
			Element result = new Element("resultado");
			XMLUtils.setAttibuteValue(result, "codParc", prospectVO.asBigDecimal("CODPARC"));
			ctx.getBodyElement().addContent(result);
		}					
		catch (Exception e) {
			// Marking rollback-only keeps the partner, contacts, profiles and prospect changes
			// made before the failure from being committed.
			this.context.setRollbackOnly();
			MGEModelException.throwMe(e);
		}
		finally {
			JapeSession.close(hnd);
		}
	}
	
	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}
	
	/**
	 * Returns the TIPO of the address whose code is sent in codigoEndereco. Without a code, the
	 * response body is left untouched. If no row matches, an empty tipoEndereco element is
	 * returned. setContent replaces the whole body, unlike the addContent used elsewhere in this
	 * class.
	 */
	public void getTipoEndereco(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			
			BigDecimal codigoEndereco = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody(), "codigoEndereco");
			if (codigoEndereco != null) {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT TIPO FROM TSIEND WHERE CODEND = ?");
				sql.addParameter(codigoEndereco);
				ResultSet rset = sql.executeQuery();
				Element tipoEndereco = new Element("tipoEndereco");
				if (rset.next()) {
					tipoEndereco.setText(rset.getString(1));
				}
				ctx.getBodyElement().setContent(tipoEndereco);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// Closes the JDBC session on both success and failure.
			JdbcWrapper.closeSession(jdbc);
		}
	}
	
	/**
	 * Returns the state abbreviation of a city by joining TSICID.UF to TSIUFS.CODUF. The wrapper
	 * is obtained only when a code is sent, so closeSession may receive null.
	 */
	public void getUFCidade(ServiceContext ctx) throws MGEModelException {
		JdbcWrapper jdbc = null;
		try {
			BigDecimal codigoCidade = XMLUtils.getContentChildAsBigDecimal(ctx.getRequestBody(), "codigoCidade");
			if (codigoCidade != null) {
				jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT UFS.UF FROM TSICID CID INNER JOIN TSIUFS UFS ON (CID.UF = UFS.CODUF) WHERE CID.CODCID = ?");
				sql.addParameter(codigoCidade);
				ResultSet rset = sql.executeQuery();
				Element ufXml = new Element("UF");
				if (rset.next()) {
					ufXml.setText(rset.getString(1));
				}
				ctx.getBodyElement().addContent(ufXml);
			}
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}
	
	/**
	 * Builds an unsaved Contato VO from a prospect contact; the caller sets CODPARC. RAMAL arrives
	 * as text: an empty value becomes null, "123" becomes 123, and a non-numeric value such as
	 * "12a" becomes null instead of failing the conversion.
	 */
	private DynamicVO buildContatoParceiroFromContatoProspect(DynamicVO contatoProspectVO, EntityFacade dwfFacade) throws Exception {	
		DynamicVO contatoParceiroVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("Contato");
		for (int i = 0; i < camposContato.length; i++) {
			String campo = camposContato[i];
			contatoParceiroVO.setProperty(campo, contatoProspectVO.getProperty(campo));
		}
		String ramal = StringUtils.getEmptyAsNull(contatoProspectVO.asString("RAMAL"));
		try {
			contatoParceiroVO.setProperty("RAMAL", ramal == null ? null : BigDecimalUtil.valueOf(ramal));
		}
		catch (NumberFormatException ex) {
			contatoParceiroVO.setProperty("RAMAL", null);
		}
		return contatoParceiroVO;
	}
	
	/**
	 * Each prospect contact becomes one Contato of the new partner; a null or empty collection
	 * creates nothing.
	 */
	private void buildContatosParceiroFromContatosProspect(Collection<DynamicVO> contatoProspectCollection, BigDecimal codigoParceiro, EntityFacade dwfFacade) throws Exception {
		if (contatoProspectCollection == null || contatoProspectCollection.isEmpty())
			return;
		
		for (Iterator ite = contatoProspectCollection.iterator(); ite.hasNext();) {
			DynamicVO contatoProspectVO = (DynamicVO)ite.next();
			DynamicVO contatoParceiroVO = buildContatoParceiroFromContatoProspect(contatoProspectVO, dwfFacade);
			contatoParceiroVO.setProperty("CODPARC", codigoParceiro);			
			dwfFacade.createEntity("Contato", (EntityVO)contatoParceiroVO);
		}
	}

	/**
	 * Creates one PerfilParceiro per CODTIPPARC only when the partner has none for that type yet.
	 * For example, prospect profiles with types 1, 1 and 2 produce two rows, because the second 1
	 * is found by the query.
	 */
	private void buildPerfisParceiroFromPerfisProspect(Collection<DynamicVO> perfisProspectCollection, BigDecimal codigoParceiro, EntityFacade dwfFacade) throws Exception {
		if (perfisProspectCollection == null || perfisProspectCollection.isEmpty())
			return;
		
		for (Iterator ite = perfisProspectCollection.iterator(); ite.hasNext();) {
			DynamicVO perfilProspectVO = (DynamicVO)ite.next();
			Collection perfisProspects = dwfFacade.findByDynamicFinder(new FinderWrapper("PerfilParceiro", "this.CODPARC = ? AND this.CODTIPPARC = ?", new Object[] { codigoParceiro, perfilProspectVO.asBigDecimal("CODTIPPARC") }));
			if (perfisProspects.isEmpty()) {
				DynamicVO perfilParceiroVO = (DynamicVO)dwfFacade.getDefaultValueObjectInstance("PerfilParceiro");
				perfilParceiroVO.setProperty("CODPARC", codigoParceiro);
				perfilParceiroVO.setProperty("CODTIPPARC", perfilProspectVO.asBigDecimal("CODTIPPARC"));
				dwfFacade.createEntity("PerfilParceiro", (EntityVO)perfilParceiroVO);
			}
		}
	}
}
