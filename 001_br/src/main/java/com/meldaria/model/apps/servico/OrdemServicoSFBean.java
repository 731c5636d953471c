/*
 * Stateful session facade that creates, changes, reopens and reads service orders, made of a
 * header row (TCSOSE) and item rows (TCSITE), through entity beans looked up by ServiceLocator.
 * Columns the beans do not hold, row locks and open-item checks go through native SQL. The facade
 * also lists a partner's negotiations and handles digital signatures of items (TSIDAS, TCSIDA)
 * with DigitalSignatureManager. ejbCreate must run first, because the changing methods call
 * prepararSessao, which puts authInfo into the persistence session before any entity is written.
 * Every create, change, reopen or read replaces cabecalhoCorrente and itemCorrente. Writing
 * methods send any failure through desfazer, which marks the transaction for rollback and rethrows
 * it as an AppException.
 */
package com.meldaria.model.apps.servico;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.mgeserv.model.utils.OSSignatureStatus;
import br.com.meldaria.modelcore.assinaturadigital.DigitalSignatureManager;
import br.com.meldaria.modelcore.assinaturadigital.SignatureStamp;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.model.entities.bmp.CabecalhoLocal;
import com.meldaria.model.entities.bmp.CabecalhoLocalHome;
import com.meldaria.model.entities.bmp.ContatoLocal;
import com.meldaria.model.entities.bmp.ContatoLocalHome;
import com.meldaria.model.entities.bmp.ItemLocal;
import com.meldaria.model.entities.bmp.ItemLocalHome;
import com.meldaria.model.entities.pk.CabecalhoPK;
import com.meldaria.model.entities.pk.ContatoPK;
import com.meldaria.model.entities.pk.ItemPK;
import com.meldaria.model.entities.vo.CabecalhoVO;
import com.meldaria.model.entities.vo.ContatoVO;
import com.meldaria.model.entities.vo.ItemVO;
import com.meldaria.model.entities.vo.NegociacaoVO;
import com.meldaria.model.entities.vo.OrdemServicoCVO;
import com.meldaria.util.ServiceLocator;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.ObjectNotFoundException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;

/**
 * Stateful session facade of the service orders over the legacy entity beans of the header
 * (TCSOSE) and items (TCSITE). Every header and item is checked by {@link ValidacaoBO} before it is
 * written. The facade keeps the order it last created or read as the current one.
 */
public class OrdemServicoSFBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Kept so that desfazer can mark the running transaction for rollback. It stays null until the
	 * container calls setSessionContext, and while it is null desfazer only rethrows.
	 */
	private SessionContext context;
	/**
	 * The facade's user, set once by ejbCreate. It is the default attendant and responsible of a
	 * new order, the user who closes an order, the requester of signatures, and the user that
	 * prepararSessao puts into the session.
	 */
	private AuthenticationInfo authInfo;
	private final ValidacaoBO validacao = new ValidacaoBO();

	/**
	 * Header last created, changed, reopened or read. reabrirOrdemDeServico works on it, and
	 * incluirOrdemDeServicoAtendimento takes the new order's number from it. It is null before the
	 * first such call and after ejbRemove.
	 */
	private CabecalhoVO cabecalhoCorrente;
	/**
	 * Item last created, changed or read. getOrdemServico(numOS) sets it to the lowest-numbered
	 * item, or to null when the order has no items.
	 */
	private ItemVO itemCorrente;
	/** CODSIT given to the items closed by the next changes; 0 keeps the item's own. */
	private int statusFechamento;

	/**
	 * A null user is refused here, because prepararSessao and the defaults in incluir call
	 * authInfo.getUserID() without a null check.
	 */
	public void ejbCreate(AuthenticationInfo authInfo) throws CreateException {
		if (authInfo == null) {
			throw new CreateException("Usuário não informado para a sessão de Ordem de Serviço.");
		}
		this.authInfo = authInfo;
	}

	// ------------------------------------------------------------------ inclusion

	public void incluirOrdemDeServico(CabecalhoVO cabecalho, ItemVO item) throws AppException {
		// No caller extras, so after the header is created only its plan, template name and SLA
		// time are written on the row.
		incluir(cabecalho, item, null, null);
	}

	/**
	 * Named values: header codParc, codContato, codAtendente, codResponsavel, codSolicitante,
	 * numContrato, nuNota, nuFap, nuEtapa, descricao, dtLimite, dhChamada, numOSRelacionada, codCos,
	 * codCenCus, codOrigem; item codProd, codServ, codMotivo, codSit, codUsuario, dhPrevista,
	 * temPrevisto, prioridade, classificacao.
	 */
	public void incluirOrdemDeServico(Map params) throws AppException {
		// Each value is read by its own key and passed as given. An absent key gives null, which
		// incluir then fills with its defaults (call time, attendant, responsible) or refuses, as
		// it does for the partner.
		CabecalhoVO cab = new CabecalhoVO();
		cab.codparc.setData(params.get("codParc"));
		cab.codcontato.setData(params.get("codContato"));
		cab.codatend.setData(params.get("codAtendente"));
		cab.codusuresp.setData(params.get("codResponsavel"));
		cab.codususolicitante.setData(params.get("codSolicitante"));
		cab.numcontrato.setData(params.get("numContrato"));
		cab.nunota.setData(params.get("nuNota"));
		cab.nuFap.setData(params.get("nuFap"));
		cab.numEtapa.setData(params.get("nuEtapa"));
		cab.descricao.setData(params.get("descricao"));
		cab.dtprevista.setData(params.get("dtLimite"));
		cab.dhchamada.setData(params.get("dhChamada"));
		cab.numOSRelacionada.setData(params.get("numOSRelacionada"));
		// Only codCos goes through toBigDecimal, so it may arrive as a String or a number. For
		// example, "12" becomes 12.
		cab.codCos.setData(toBigDecimal(params.get("codCos")));

		// The insertion order of this map becomes the order of the SET clause in gravarExtras.
		// Null values are skipped there, so an absent codCenCus or codOrigem writes nothing.
		Map<String, Object> extrasCab = new LinkedHashMap<String, Object>();
		extrasCab.put("CODCENCUS", params.get("codCenCus"));
		extrasCab.put("CODOAT", params.get("codOrigem"));

		// codCenCus is written both to the header, through extrasCab, and to the item, through
		// extrasItem, wherever the table has a CODCENCUS column.
		incluir(cab, itemFromParams(params), extrasCab, extrasItem(params));
	}

	/**
	 * The call is recorded as an item of the attendant (USERID) on DATA_ATUAL, from HRINICIAL to
	 * now, and the order is forwarded to the configured executor (CODUSU) in an open item, which
	 * becomes the current one.
	 */
	public void incluirOrdemDeServicoAtendimento(Map criteria) throws AppException {
		// The criteria are keyed by column names, unlike the camel-case keys of
		// incluirOrdemDeServico(Map).
		CabecalhoVO cab = new CabecalhoVO();
		cab.codparc.setData(criteria.get("CODPARC"));
		cab.numcontrato.setData(criteria.get("NUMCONTRATO"));
		cab.codcontato.setData(criteria.get("CODCONTATO"));
		cab.telContato.setData(criteria.get("TELCONTATO"));
		// Setting the name directly makes incluir skip the TGFCTT lookup whenever the criteria
		// carry NOMECONTATO.
		cab.nomeContato = (String) criteria.get("NOMECONTATO");
		cab.cidade.setData(criteria.get("CIDADE"));
		cab.descricao.setData(criteria.get("DESCRICAO"));
		cab.codusuresp.setData(criteria.get("CODUSURESP"));
		cab.codatend.setData(criteria.get("USERID"));
		cab.dtprevista.setData(criteria.get("DHPREVISTACAB"));
		cab.serie.setData(criteria.get("NUSERIE"));

		// The first item records the call itself. Its executor is the attendant (USERID), and it
		// starts and is planned on DATA_ATUAL.
		ItemVO atendimento = itemAtendimento(criteria);
		atendimento.codusu.setData(toBigDecimal(criteria.get("USERID")));
		atendimento.dhprevista.setData(criteria.get("DATA_ATUAL"));
		atendimento.inicexec.setData(criteria.get("DATA_ATUAL"));
		atendimento.hrinicial.setData(criteria.get("HRINICIAL"));
		// The end hour is the current time as an hour-minute number, so 14:35 gives 1435. The call
		// item is therefore saved with an end hour.
		atendimento.hrfinal.setData(new BigDecimal(TimeUtils.getNow("HHmm")));

		// After this call cabecalhoCorrente holds the new order, whose number the forwarded item
		// below needs.
		incluir(cab, atendimento, null, null);

		// Without a configured executor (CODUSU), the order keeps only the call item.
		if (criteria.get("CODUSU") != null) {
			try {
				// itemAtendimento builds a fresh value object, so the forwarded item shares no
				// fields with the call item that was already saved.
				ItemVO encaminhado = itemAtendimento(criteria);
				encaminhado.codusu.setData(toBigDecimal(criteria.get("CODUSU")));
				encaminhado.dhprevista.setData(criteria.get("DHPREVISTAITEM"));
				encaminhado.numos.setData(cabecalhoCorrente.numos.getData());
				criarItem(encaminhado, null);
			} catch (Exception e) {
				// The running transaction, including the header and call item created above, is
				// marked for rollback before the error is rethrown.
				desfazer(e);
			}
		}
	}

	/**
	 * Builds the fields shared by both items of a call. CODSERV and CODOCOROS are converted to
	 * BigDecimal; CODPROD, PRIORIDADE and NUSERIE are passed as given.
	 */
	private ItemVO itemAtendimento(Map criteria) {
		ItemVO item = new ItemVO();
		item.codserv.setData(toBigDecimal(criteria.get("CODSERV")));
		item.codocoros.setData(toBigDecimal(criteria.get("CODOCOROS")));
		item.codprod.setData(criteria.get("CODPROD"));
		item.prioridade.setData(criteria.get("PRIORIDADE"));
		item.serie.setData(criteria.get("NUSERIE"));
		return item;
	}

	public void incluirItem(Map params) throws AppException {
		try {
			// The session is prepared before carregar and criarItem, so the item's listeners see
			// the facade's user.
			prepararSessao();
			BigDecimal numOS = toBigDecimal(params.get("numOS"));
			if (numOS == null) {
				throw new AppException("Número da Ordem de Serviço não informado para inclusão do item.");
			}
			// carregar fails for an unknown order number, because the finder throws. Otherwise it
			// makes the order's header the current one; the items it loads are not used here.
			carregar(numOS.intValue());
			ItemVO item = itemFromParams(params);
			item.numos.setData(numOS);
			// Any item number found in params is dropped. The new number is read back from the
			// primary key in criarItem.
			item.numitem.setData(null);
			criarItem(item, extrasItem(params));
		} catch (Exception e) {
			desfazer(e);
		}
	}

	/**
	 * Creates the header, then the item under the new number. Values the header bean does not
	 * hold (plan, template name, SLA time and the extras) are written on the new row afterwards.
	 */
	private void incluir(CabecalhoVO cab, ItemVO item, Map<String, Object> extrasCab, Map<String, Object> extrasItem) throws AppException {
		try {
			prepararSessao();
			// Both value objects are required. Their own numbers are overwritten below, and the
			// new order's number comes from the created bean's key.
			if (cab == null || item == null) {
				throw new AppException("Cabeçalho e item da Ordem de Serviço devem ser informados.");
			}
			// Taken once, so a header without a call time gets the moment of inclusion.
			Timestamp agora = new Timestamp(System.currentTimeMillis());
			cab.numos.setData(null);
			if (cab.dhchamada.getData() == null) {
				cab.dhchamada.setData(agora);
			}
			// A new order without a situation starts as P, the same situation
			// reabrirOrdemDeServico restores.
			if (cab.situacao.getData() == null) {
				cab.situacao.setData("P");
			}
			// The attendant and the responsible user default to the facade's user, each on its
			// own.
			if (cab.codatend.getData() == null) {
				cab.codatend.setData(authInfo.getUserID());
			}
			if (cab.codusuresp.getData() == null) {
				cab.codusuresp.setData(authInfo.getUserID());
			}
			// The partner is checked here before validation, because the contact lookup below
			// needs it.
			if (cab.codparc.getData() == null) {
				throw new AppException("Parceiro da Ordem de Serviço não informado.");
			}
			// the header holds its contact's name (TCSOSE.NOMECONTATO)
			if (cab.nomeContato == null && cab.codcontato.getData() != null) {
				cab.nomeContato = nomeContato(cab.codparc.getData(), cab.codcontato.getData());
			}
			validacao.validarCabecalho(cab);

			// The new order number is the key that the header bean's create produces.
			CabecalhoLocal cabLocal = cabecalhoHome().create(cab);
			BigDecimal numOS = BigDecimal.valueOf(((CabecalhoPK) cabLocal.getPrimaryKey()).numos);

			// The plan, template name and SLA time are put first, then the caller's extras. putAll
			// replaces any of these three that the caller also names.
			Map<String, Object> extras = new LinkedHashMap<String, Object>();
			extras.put("CODPLA", cab.codPla.getData());
			extras.put("NOMEMODELO", cab.nomemodelo.getData());
			extras.put("TEMPOSLA", cab.temposla.getData());
			if (extrasCab != null) {
				extras.putAll(extrasCab);
			}
			// The extras go on the header row only; numItem is null, so no NUMITEM condition is
			// added.
			gravarExtras("TCSOSE", extras, numOS, null);

			// The header is read back so the current one carries what create stored. The plan and
			// template name are copied from the input because the bean does not hold them.
			cabecalhoCorrente = (CabecalhoVO) cabecalhoHome().findByPrimaryKey(CabecalhoPK.getInstance(numOS.intValue())).getValueObject();
			cabecalhoCorrente.codPla.setData(cab.codPla.getData());
			cabecalhoCorrente.nomemodelo.setData(cab.nomemodelo.getData());

			// The item is tied to the new order, and its number is cleared so that criarItem takes
			// the one create gives.
			item.numos.setData(numOS);
			item.numitem.setData(null);
			criarItem(item, extrasItem);
		} catch (Exception e) {
			// Any failure, including the AppExceptions thrown above, also rolls back the header
			// already created in this transaction.
			desfazer(e);
		}
	}

	/** Validates the item against its order and creates it; it becomes the current item. */
	private void criarItem(ItemVO item, Map<String, Object> extrasItem) throws Exception {
		// An item without an entry time is entered at the moment of creation.
		if (item.dhentrada.getData() == null) {
			item.dhentrada.setData(new Timestamp(System.currentTimeMillis()));
		}
		// not charged and not rework unless said so (the columns' defaults)
		if (item.cobrar.getData() == null) {
			item.cobrar.setData(Boolean.FALSE);
		}
		if (item.retrabalho.getData() == null) {
			item.retrabalho.setData(Boolean.FALSE);
		}
		// The executor and the service are required before validarItem runs. A missing one stops
		// the creation with its own message.
		if (item.codusu.getData() == null) {
			throw new AppException("Executante do item da Ordem de Serviço não informado.");
		}
		if (item.codserv.getData() == null) {
			throw new AppException("Serviço do item da Ordem de Serviço não informado.");
		}
		validacao.validarItem(item);
		// The extras are written with the key read back from the created bean, and the current
		// item is re-read so that it holds the stored values.
		ItemLocal itemLocal = itemHome().create(item);
		ItemPK pk = (ItemPK) itemLocal.getPrimaryKey();
		if (extrasItem != null) {
			gravarExtras("TCSITE", extrasItem, BigDecimal.valueOf(pk.numos), BigDecimal.valueOf(pk.numitem));
		}
		itemCorrente = (ItemVO) itemHome().findByPrimaryKey(pk).getValueObject();
	}

	/**
	 * Only codSit is converted with toBigDecimal. The other values go to the item as they come in
	 * params.
	 */
	private ItemVO itemFromParams(Map params) {
		ItemVO item = new ItemVO();
		item.codprod.setData(params.get("codProd"));
		item.codserv.setData(params.get("codServ"));
		item.codocoros.setData(params.get("codMotivo"));
		item.codSit.setData(toBigDecimal(params.get("codSit")));
		item.codusu.setData(params.get("codUsuario"));
		item.dhprevista.setData(params.get("dhPrevista"));
		item.tempprevisto.setData(params.get("temPrevisto"));
		item.prioridade.setData(params.get("prioridade"));
		item.numEtapa.setData(params.get("nuEtapa"));
		return item;
	}

	/**
	 * These two values may be null. gravarExtras skips null values, so nothing is written for
	 * them.
	 */
	private Map<String, Object> extrasItem(Map params) {
		Map<String, Object> extras = new LinkedHashMap<String, Object>();
		extras.put("CLASSIFICACAO", params.get("classificacao"));
		extras.put("CODCENCUS", params.get("codCenCus"));
		return extras;
	}

	/**
	 * Writes the filled values whose columns the table has on the row of the key (items when
	 * numItem is given).
	 */
	private void gravarExtras(String tabela, Map<String, Object> valores, BigDecimal numOS, BigDecimal numItem) throws Exception {
		// The clause is built from the map in its own order. For example, {CODPLA=3,
		// NOMEMODELO=null, TEMPOSLA=5} on TCSOSE gives "UPDATE TCSOSE SET CODPLA = ?, TEMPOSLA = ?
		// WHERE NUMOS = ?" with the parameters 3, 5 and numOS.
		StringBuffer sets = new StringBuffer();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, Object> e : valores.entrySet()) {
			// Column names come from the map keys; a key whose column the table lacks is skipped.
			// Values are always bound as parameters.
			if (e.getValue() == null || !br.com.meldaria.jape.core.JapeSession.columnExists(tabela, e.getKey())) {
				continue;
			}
			sets.append(sets.length() > 0 ? ", " : "").append(e.getKey()).append(" = ?");
			params.add(e.getValue());
		}
		// With nothing to write, no statement runs.
		if (params.isEmpty()) {
			return;
		}
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		try {
			// Parameter order must match the placeholders: the SET values in map order, then
			// NUMOS, then NUMITEM when given.
			for (Object p : params) {
				sql.addParameter(p);
			}
			sql.addParameter(numOS);
			String where = " WHERE NUMOS = ?";
			if (numItem != null) {
				sql.addParameter(numItem);
				where += " AND NUMITEM = ?";
			}
			sql.executeUpdate("UPDATE " + tabela + " SET " + sets + where);
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	// ------------------------------------------------------------------ changes

	/**
	 * An item given an end hour is closed, with the closing situation set by
	 * {@link #setStatusFechamento(int)}; when no item of the order stays open the order is closed
	 * by the user of the facade.
	 */
	public void alterarOrdemDeServico(CabecalhoVO cabecalho, ItemVO item) throws AppException {
		try {
			prepararSessao();
			// The order number comes from the header value object; the order must already exist
			// for findByPrimaryKey below.
			BigDecimal numOS = cabecalho.numos.getData();
			if (numOS == null) {
				throw new AppException("Número da Ordem de Serviço não informado para alteração.");
			}
			// The header is validated before the entity is looked up, so a header that fails
			// validation touches no row.
			validacao.validarCabecalho(cabecalho);
			CabecalhoLocal cabLocal = cabecalhoHome().findByPrimaryKey(CabecalhoPK.getInstance(numOS.intValue()));

			if (item != null) {
				// The item is forced onto the header's order, whatever order number it carried.
				item.numos.setData(numOS);
				if (item.numitem.getData() == null) {
					throw new AppException("Número do item não informado para alteração da Ordem de Serviço " + numOS + ".");
				}
				// An end hour marks the item as closing. For example, after setStatusFechamento(3)
				// the item is saved with CODSIT 3. A status of 0 or less leaves the item's own
				// situation.
				boolean fechando = item.hrfinal.getData() != null;
				if (fechando && statusFechamento > 0) {
					item.codSit.setData(BigDecimal.valueOf(statusFechamento));
				}
				validacao.validarItem(item);
				ItemLocal itemLocal = itemHome().findByPrimaryKey(ItemPK.getInstance(numOS.intValue(), item.numitem.getData().intValue()));
				// The item is written before temItemAberto runs, so the open-item query can find
				// its new end hour.
				itemLocal.setValueObject(item);
				itemCorrente = (ItemVO) itemLocal.getValueObject();

				// The order closes only when this change closes an item and no other item is open.
				// For example, items 1 (closed) and 2 (closing now) close the order, while an item
				// 3 without INICEXEC keeps it open.
				if (fechando && !temItemAberto(numOS)) {
					cabecalho.situacao.setData("F");
					cabecalho.dtfechamento.setData(new Timestamp(System.currentTimeMillis()));
					cabecalho.codusufech.setData(authInfo.getUserID());
				}
			}
			// The header is saved in every case, also when no item is given.
			cabLocal.setValueObject(cabecalho);
			cabecalhoCorrente = (CabecalhoVO) cabLocal.getValueObject();
		} catch (Exception e) {
			desfazer(e);
		}
	}

	/**
	 * Clears the execution of the item of the current order and puts the order back to pending.
	 */
	public void reabrirOrdemDeServico(int numItem) throws AppException {
		try {
			prepararSessao();
			// Only an order already loaded by a create, change or read can be reopened.
			if (cabecalhoCorrente == null) {
				throw new AppException("Nenhuma Ordem de Serviço carregada para reabertura.");
			}
			int numOS = cabecalhoCorrente.numos.getData().intValue();
			// The order is reopened first: the items of a closed order cannot be changed.
			CabecalhoLocal cabLocal = cabecalhoHome().findByPrimaryKey(CabecalhoPK.getInstance(numOS));
			CabecalhoVO cab = (CabecalhoVO) cabLocal.getValueObject();
			// Pending situation, with the closing date and closing user cleared.
			cab.situacao.setData("P");
			cab.dtfechamento.setData(null);
			cab.codusufech.setData(null);
			cabLocal.setValueObject(cab);
			cabecalhoCorrente = (CabecalhoVO) cabLocal.getValueObject();

			ItemLocal itemLocal = itemHome().findByPrimaryKey(ItemPK.getInstance(numOS, numItem));
			ItemVO item = (ItemVO) itemLocal.getValueObject();
			// With INICEXEC and HRFINAL null, temItemAberto counts the item as open again, so a
			// later close of another item will not close the order.
			item.inicexec.setData(null);
			item.termexec.setData(null);
			item.hrinicial.setData(null);
			item.hrfinal.setData(null);
			item.intervalo.setData(null);
			item.tempgasto.setData(null);
			itemLocal.setValueObject(item);
			itemCorrente = (ItemVO) itemLocal.getValueObject();
		} catch (Exception e) {
			desfazer(e);
		}
	}

	public void substituirExecutanteSubOS(ItemVO item, BigDecimal codExecutante) throws AppException {
		try {
			prepararSessao();
			if (codExecutante == null) {
				throw new AppException("Executante substituto não informado.");
			}
			// Only the numbers of the given item are used. The stored item is read fresh, so other
			// changes in the argument are ignored.
			int numOS = item.numos.getData().intValue();
			int numItem = item.numitem.getData().intValue();
			ItemLocal itemLocal = itemHome().findByPrimaryKey(ItemPK.getInstance(numOS, numItem));
			ItemVO atual = (ItemVO) itemLocal.getValueObject();
			// Items with an end hour cannot change executor.
			if (atual.hrfinal.getData() != null) {
				throw new AppException("Item " + numItem + " da Ordem de Serviço " + numOS + " já está fechado.");
			}
			// The previous executor is kept as the sender (codUsuRem) before the new one is set.
			atual.codUsuRem.setData(atual.codusu.getData());
			atual.codusu.setData(codExecutante);
			validacao.validarItem(atual);
			itemLocal.setValueObject(atual);
			itemCorrente = (ItemVO) itemLocal.getValueObject();
		} catch (Exception e) {
			desfazer(e);
		}
	}

	/**
	 * The value stays for every later alterarOrdemDeServico on this facade until it is set again.
	 */
	public void setStatusFechamento(int status) {
		this.statusFechamento = status;
	}

	// ------------------------------------------------------------------ reading

	public OrdemServicoCVO getOrdemServico(int numOS) throws AppException {
		try {
			OrdemServicoCVO os = carregar(numOS);
			Iterator ite = os.getItem().values().iterator();
			// The items map is a TreeMap, so the current item is the lowest-numbered one. For
			// example, items 3, 1 and 2 make item 1 current.
			itemCorrente = ite.hasNext() ? (ItemVO) ite.next() : null;
			return os;
		} catch (Exception e) {
			// Reading does not mark the transaction for rollback. The error is only rethrown, and
			// the return after it satisfies the compiler.
			AppException.throwMe(e);
			return null;
		}
	}

	public OrdemServicoCVO getOrdemServico(int numOS, int numItem, boolean bloquear) throws AppException {
		try {
			// The lock is taken before carregar, so the header and items are read after the row is
			// locked.
			if (bloquear) {
				bloquear(numOS);
			}
			OrdemServicoCVO os = carregar(numOS);
			// The lookup key is an Integer, to match the map's key type.
			ItemVO item = (ItemVO) os.getItem().get(Integer.valueOf(numItem));
			if (item == null) {
				throw new AppException("Item " + numItem + " da Ordem de Serviço " + numOS + " não encontrado.");
			}
			itemCorrente = item;
			return os;
		} catch (Exception e) {
			AppException.throwMe(e);
			return null;
		}
	}

	public CabecalhoVO getCabecalhoCorrente() {
		return cabecalhoCorrente;
	}

	public ItemVO getItemCorrente() {
		return itemCorrente;
	}

	/** The order with its items keyed by item number; the header becomes the current one. */
	private OrdemServicoCVO carregar(int numOS) throws Exception {
		CabecalhoLocal cabLocal = cabecalhoHome().findByPrimaryKey(CabecalhoPK.getInstance(numOS));
		CabecalhoVO cab = (CabecalhoVO) cabLocal.getValueObject();
		// Items are keyed by item number, ascending.
		Map<Integer, ItemVO> itens = new TreeMap<Integer, ItemVO>();
		for (Iterator ite = itemHome().findByNumOs(numOS).iterator(); ite.hasNext();) {
			ItemVO item = (ItemVO) ((ItemLocal) ite.next()).getValueObject();
			itens.put(Integer.valueOf(item.numitem.getData().intValue()), item);
		}
		// The current header changes only after all items are read, so a failure leaves the
		// previous one in place.
		cabecalhoCorrente = cab;
		return new OrdemServicoCVO(cab, itens);
	}

	/** Locks the order's row for the running transaction. */
	private void bloquear(int numOS) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.addParameter(BigDecimal.valueOf(numOS));
			// FOR UPDATE holds the lock until the running transaction ends. A missing order gives
			// an AppException instead of a silent read.
			ResultSet rs = sql.executeQuery("SELECT NUMOS FROM TCSOSE WHERE NUMOS = ? FOR UPDATE");
			if (!rs.next()) {
				throw new AppException("Ordem de Serviço não encontrada: " + numOS);
			}
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	private boolean temItemAberto(BigDecimal numOS) throws Exception {
		JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.addParameter(numOS);
			// An item counts as open when its execution has not started or it has no end hour. Any
			// such row makes the answer true.
			ResultSet rs = sql.executeQuery("SELECT 1 FROM TCSITE WHERE NUMOS = ? AND (INICEXEC IS NULL OR HRFINAL IS NULL)");
			return rs.next();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	// ------------------------------------------------------------------ negotiations (local view)

	/**
	 * The partner's active contracts (tipo 1) and its projects (FAP, tipo 2) with their order's
	 * dates, nature and total.
	 */
	public Collection getNegociacoes(int codParc) throws AppException {
		// Contracts come first, ordered by number, then FAPs ordered by number. Nothing is
		// written, so no session is prepared and failures are not rolled back.
		Collection<NegociacaoVO> result = new ArrayList<NegociacaoVO>();
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			sql.addParameter(BigDecimal.valueOf(codParc));
			ResultSet rs = sql.executeQuery("SELECT CON.NUMCONTRATO, CON.CODNAT, NAT.DESCRNAT, CON.CODPROJ, CON.CODCENCUS, CON.AMBIENTE, CON.OBSERVACAO, CON.DTCONTRATO, CON.DTTERMINO"
					+ " FROM TCSCON CON LEFT JOIN TGFNAT NAT ON NAT.CODNAT = CON.CODNAT WHERE CON.CODPARC = ? AND CON.ATIVO = 'S' ORDER BY CON.NUMCONTRATO");
			while (rs.next()) {
				NegociacaoVO vo = new NegociacaoVO();
				vo.tipo = 1;
				vo.numNegociacao = rs.getBigDecimal("NUMCONTRATO");
				// For a contract the negotiation number is the contract number; a FAP leaves
				// numContrato unset.
				vo.numContrato = vo.numNegociacao;
				vo.codNatureza = rs.getBigDecimal("CODNAT");
				vo.dscNatureza = rs.getString("DESCRNAT");
				vo.codProjeto = rs.getBigDecimal("CODPROJ");
				vo.codCenCus = rs.getBigDecimal("CODCENCUS");
				vo.ambiente = rs.getString("AMBIENTE");
				vo.memObservacao = rs.getString("OBSERVACAO");
				vo.datNegociacao = rs.getTimestamp("DTCONTRATO");
				vo.datValidade = rs.getTimestamp("DTTERMINO");
				result.add(vo);
			}
			rs.close();
			// The parameters are cleared so that the second query binds only its own partner code.
			sql.cleanParameters();
			sql.addParameter(BigDecimal.valueOf(codParc));
			// A FAP's nature, dates and total come from its note (TGFCAB) by NUNOTA. The LEFT
			// JOINs keep a FAP without a note, with those values null.
			rs = sql.executeQuery("SELECT FAP.NUFAP, CAB.CODNAT, NAT.DESCRNAT, CAB.CODPROJ, CAB.CODCENCUS, FAP.OBSERVACAO, CAB.DTNEG, CAB.DTVAL, CAB.VLRNOTA"
					+ " FROM TCSFAP FAP LEFT JOIN TGFCAB CAB ON CAB.NUNOTA = FAP.NUNOTA LEFT JOIN TGFNAT NAT ON NAT.CODNAT = CAB.CODNAT WHERE FAP.CODPARC = ? ORDER BY FAP.NUFAP");
			while (rs.next()) {
				NegociacaoVO vo = new NegociacaoVO();
				vo.tipo = 2;
				vo.numNegociacao = rs.getBigDecimal("NUFAP");
				vo.codNatureza = rs.getBigDecimal("CODNAT");
				vo.dscNatureza = rs.getString("DESCRNAT");
				vo.codProjeto = rs.getBigDecimal("CODPROJ");
				vo.codCenCus = rs.getBigDecimal("CODCENCUS");
				vo.memObservacao = rs.getString("OBSERVACAO");
				vo.datNegociacao = rs.getTimestamp("DTNEG");
				vo.datValidade = rs.getTimestamp("DTVAL");
				vo.totalNegociado = rs.getBigDecimal("VLRNOTA");
				result.add(vo);
			}
		} catch (Exception e) {
			AppException.throwMe(e);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
		return result;
	}

	// ------------------------------------------------------------------ digital signature (local view)

	/**
	 * Asks the signing provider about the documents of those transactions still waiting for
	 * signature (TSIDAS status S) and records its answer (A signed, R revoked) with the time of the
	 * answer.
	 */
	public void getStatusAssinatura(List<Long> transactionIds) throws AppException {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			for (Long transacao : transactionIds) {
				Map<BigDecimal, String> documentos = new LinkedHashMap<BigDecimal, String>();
				// The transaction is compared as a string, the way solicitarAssinatura stores it.
				// Documents are collected and the result set closed before the updates reuse the
				// same statement.
				ResultSet rs = sql.executeQuery("SELECT NUDOC, NOMEARQUIVO FROM TSIDAS WHERE TRANSACTIONID = ? AND STATUS = 'S'", Arrays.asList(String.valueOf(transacao)));
				while (rs.next()) {
					documentos.put(rs.getBigDecimal("NUDOC"), rs.getString("NOMEARQUIVO"));
				}
				rs.close();
				for (Map.Entry<BigDecimal, String> doc : documentos.entrySet()) {
					// Each file is asked about separately. A document the provider still reports
					// as S is left untouched; any other answer is written with the current time as
					// DHRESP.
					Object status = DigitalSignatureManager.getStatus(transacao.longValue(), doc.getValue());
					if ("S".equals(String.valueOf(status))) {
						continue;
					}
					sql.cleanParameters();
					sql.addParameter(status);
					sql.addParameter(new Timestamp(System.currentTimeMillis()));
					sql.addParameter(doc.getKey());
					sql.executeUpdate("UPDATE TSIDAS SET STATUS = ?, DHRESP = ? WHERE NUDOC = ?");
				}
			}
		} catch (Exception e) {
			// Statuses written earlier in this call are rolled back with the rest of the
			// transaction.
			desfazer(e);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * The signature of the item's document: its file, the requesting user, the times of the request
	 * and of the provider's answer; the sender is the partner the requesting user is tied to
	 * (TSIUSU.CODPARC), the receiver the partner of the OS.
	 */
	public SignatureStamp getDetalhesAssinatura(HttpSession session, BigDecimal numOS, BigDecimal numItem) throws AppException {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			// The sender is the partner linked to the requesting user, and the receiver is the
			// partner of the order. Only the first matching row is used.
			ResultSet rs = sql.executeQuery("SELECT DAS.CHAVEARQUIVO, DAS.CODUSUSOLIC, USU.NOMEUSU, DAS.DHSOLIC, DAS.DHRESP, REM.CGC_CPF AS CGCREM, REM.NOMEPARC AS NOMEREM,"
					+ " DES.CGC_CPF AS CGCDES, DES.NOMEPARC AS NOMEDES FROM TCSIDA IDA JOIN TSIDAS DAS ON DAS.NUDOC = IDA.NUDOC JOIN TCSOSE OSE ON OSE.NUMOS = IDA.NUMOS"
					+ " LEFT JOIN TGFPAR DES ON DES.CODPARC = OSE.CODPARC LEFT JOIN TSIUSU USU ON USU.CODUSU = DAS.CODUSUSOLIC LEFT JOIN TGFPAR REM ON REM.CODPARC = USU.CODPARC"
					+ " WHERE IDA.NUMOS = ? AND IDA.NUMITEM = ?", Arrays.asList(numOS, numItem));
			if (!rs.next()) {
				throw new AppException("Item " + numItem + " da Ordem de Serviço " + numOS + " não possui documento enviado para assinatura digital.");
			}
			// Null columns become empty strings and timestamps are printed as dd/MM/yyyy HH:mm:ss,
			// so the stamp never holds null.
			return new SignatureStamp(texto(rs.getString("CGCREM")), texto(rs.getString("NOMEREM")), texto(rs.getString("CGCDES")), texto(rs.getString("NOMEDES")),
					texto(rs.getString("CODUSUSOLIC")), texto(rs.getString("NOMEUSU")), data(rs.getTimestamp("DHSOLIC")), data(rs.getTimestamp("DHRESP")),
					texto(rs.getString("CHAVEARQUIVO")));
		} catch (Exception e) {
			AppException.throwMe(e);
			return null;
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Sends a document of each item to the partner of its OS for signature, one transaction per OS,
	 * and records it (TSIDAS: status S, the transaction, the file, the requesting user and time)
	 * linked to the item (TCSIDA). An item whose signature is already requested or done is refused.
	 */
	public void solicitarAssinatura(ServletContext servletContext, String mensagem, List<OSSignatureStatus> itens) throws AppException {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			prepararSessao();
			// A null or empty list is refused before any connection is opened.
			if (itens == null || itens.isEmpty()) {
				throw new AppException("Nenhum item de Ordem de Serviço informado para a assinatura digital.");
			}
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			// Files are grouped by OS in ascending order, and each group goes to the provider as
			// one transaction.
			Map<BigDecimal, Map<String, byte[]>> documentos = new TreeMap<BigDecimal, Map<String, byte[]>>();
			Map<BigDecimal, String> destinatarios = new TreeMap<BigDecimal, String>();
			Map<String, OSSignatureStatus> itemPorArquivo = new LinkedHashMap<String, OSSignatureStatus>();
			for (OSSignatureStatus item : itens) {
				// Every item is checked and read before anything is sent, so one refused or
				// missing item stops the whole call before the provider is contacted.
				if (documentoAtivo(sql, item) != null) {
					throw new AppException("Não é possível completar a operação. Solicitação de assinatura digital já efetuada para o item " + item.getNumItem()
							+ " da Ordem de Serviço " + item.getNumOS() + ".");
				}
				ResultSet rs = sql.executeQuery("SELECT OSE.DESCRICAO, PAR.NOMEPARC, PAR.CGC_CPF, ITE.CODSERV, ITE.CODUSU, ITE.SOLUCAO FROM TCSITE ITE"
						+ " JOIN TCSOSE OSE ON OSE.NUMOS = ITE.NUMOS LEFT JOIN TGFPAR PAR ON PAR.CODPARC = OSE.CODPARC WHERE ITE.NUMOS = ? AND ITE.NUMITEM = ?",
						Arrays.asList(item.getNumOS(), item.getNumItem()));
				if (!rs.next()) {
					throw new AppException("Item " + item.getNumItem() + " da Ordem de Serviço " + item.getNumOS() + " não encontrado.");
				}
				// The file name is built from the numbers, so OS 120 item 2 gives "OS 120 item
				// 2.txt". A repeated item replaces its earlier entry and is sent once.
				String arquivo = "OS " + item.getNumOS() + " item " + item.getNumItem() + ".txt";
				// A plain-text summary encoded as UTF-8. Null columns and a null message appear as
				// empty text.
				String documento = "Ordem de Serviço " + item.getNumOS() + " - item " + item.getNumItem() + "\nParceiro: " + texto(rs.getString("NOMEPARC")) + " "
						+ texto(rs.getString("CGC_CPF")) + "\nDescrição: " + texto(rs.getString("DESCRICAO")) + "\nServiço: " + texto(rs.getString("CODSERV"))
						+ "\nExecutante: " + texto(rs.getString("CODUSU")) + "\nSolução: " + texto(rs.getString("SOLUCAO")) + "\n\n" + texto(mensagem) + "\n";
				// The recipient is the OS partner's name; all items of one OS share it.
				destinatarios.put(item.getNumOS(), rs.getString("NOMEPARC"));
				rs.close();
				if (!documentos.containsKey(item.getNumOS())) {
					documentos.put(item.getNumOS(), new LinkedHashMap<String, byte[]>());
				}
				documentos.get(item.getNumOS()).put(arquivo, documento.getBytes(StandardCharsets.UTF_8));
				itemPorArquivo.put(arquivo, item);
			}

			for (Map.Entry<BigDecimal, Map<String, byte[]>> porOS : documentos.entrySet()) {
				// One provider request per OS. The transaction number it returns is stored for
				// each file of that OS.
				long transacao = DigitalSignatureManager.solicitarAssinatura(destinatarios.get(porOS.getKey()), mensagem, porOS.getValue());
				for (String arquivo : porOS.getValue().keySet()) {
					OSSignatureStatus item = itemPorArquivo.get(arquivo);
					// The next document number is the highest plus one, so an empty TSIDAS starts
					// at 1.
					ResultSet rs = sql.executeQuery("SELECT COALESCE(MAX(NUDOC), 0) + 1 FROM TSIDAS", null);
					rs.next();
					BigDecimal nuDoc = rs.getBigDecimal(1);
					rs.close();
					sql.cleanParameters();
					sql.addParameter(nuDoc);
					// Stored as text; revogarAssinatura parses it back with Long.parseLong.
					sql.addParameter(String.valueOf(transacao));
					sql.addParameter(DigitalSignatureManager.chaveArquivo(transacao, arquivo));
					sql.addParameter(arquivo);
					sql.addParameter(authInfo.getUserID());
					sql.addParameter(new Timestamp(System.currentTimeMillis()));
					sql.executeUpdate("INSERT INTO TSIDAS (NUDOC, STATUS, TRANSACTIONID, CHAVEARQUIVO, NOMEARQUIVO, CODUSUSOLIC, DHSOLIC) VALUES (?, 'S', ?, ?, ?, ?, ?)");
					sql.cleanParameters();
					sql.addParameter(nuDoc);
					sql.addParameter(item.getNumOS());
					sql.addParameter(item.getNumItem());
					// an item whose signature was revoked gets the new document
					if (!sql.executeUpdate("UPDATE TCSIDA SET NUDOC = ? WHERE NUMOS = ? AND NUMITEM = ?")) {
						sql.executeUpdate("INSERT INTO TCSIDA (NUDOC, NUMOS, NUMITEM) VALUES (?, ?, ?)");
					}
				}
			}
		} catch (Exception e) {
			desfazer(e);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Revokes at the provider the signature of each item's document, requested or done, and records
	 * it (status R), so that the item can be changed again. An item without one is refused.
	 */
	public void revogarAssinatura(ServletContext servletContext, String mensagem, List<OSSignatureStatus> itens) throws AppException {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			prepararSessao();
			if (itens == null || itens.isEmpty()) {
				throw new AppException("Nenhum item de Ordem de Serviço informado para revogar a assinatura digital.");
			}
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			sql = new NativeSql(jdbc);
			List<Object[]> documentos = new ArrayList<Object[]>();
			// All items are checked first, so an item without an active signature stops the call
			// before any revocation is sent.
			for (OSSignatureStatus item : itens) {
				Object[] documento = documentoAtivo(sql, item);
				if (documento == null) {
					throw new AppException("Item " + item.getNumItem() + " da Ordem de Serviço " + item.getNumOS() + " não possui assinatura digital a revogar.");
				}
				documentos.add(documento);
			}
			for (Object[] documento : documentos) {
				// The document holds the number, the transaction and the file name at indexes 0, 1
				// and 2, as documentoAtivo builds it.
				DigitalSignatureManager.revogarAssinatura(Long.parseLong((String) documento[1]), (String) documento[2], mensagem);
				sql.cleanParameters();
				sql.addParameter(new Timestamp(System.currentTimeMillis()));
				sql.addParameter(documento[0]);
				sql.executeUpdate("UPDATE TSIDAS SET STATUS = 'R', DHRESP = ? WHERE NUDOC = ?");
			}
		} catch (Exception e) {
			desfazer(e);
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/** NUDOC, TRANSACTIONID and NOMEARQUIVO of the item's document whose signature is requested (S) or done (A), or null. */
	private static Object[] documentoAtivo(NativeSql sql, OSSignatureStatus item) throws Exception {
		// The parameters go with the query itself, so the shared statement's earlier parameters do
		// not matter. Only the first matching row is returned, and the result set is closed before
		// returning.
		ResultSet rs = sql.executeQuery("SELECT DAS.NUDOC, DAS.TRANSACTIONID, DAS.NOMEARQUIVO FROM TCSIDA IDA JOIN TSIDAS DAS ON DAS.NUDOC = IDA.NUDOC"
				+ " WHERE IDA.NUMOS = ? AND IDA.NUMITEM = ? AND DAS.STATUS IN ('S', 'A')", Arrays.asList(item.getNumOS(), item.getNumItem()));
		Object[] documento = rs.next() ? new Object[] { rs.getBigDecimal("NUDOC"), rs.getString("TRANSACTIONID"), rs.getString("NOMEARQUIVO") } : null;
		rs.close();
		return documento;
	}

	private static String texto(String valor) {
		return valor == null ? "" : valor;
	}

	private static String data(Timestamp valor) {
		return valor == null ? "" : TimeUtils.buildPrintableTimestamp(valor.getTime(), "dd/MM/yyyy HH:mm:ss");
	}

	// ------------------------------------------------------------------ helpers and life cycle

	/**
	 * Puts the facade's user into the running persistence session, as the listeners of the OS
	 * entities read it (authInfo, usuario_logado, dh_atual, d_atual).
	 */
	private void prepararSessao() {
		// This must run before any entity write. dh_atual holds the current instant, and d_atual
		// the same day with its time cleared.
		AuthenticationInfo.setCurrent(authInfo);
		long agora = System.currentTimeMillis();
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("dh_atual", new Timestamp(agora));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.clearTime(agora)));
	}

	/**
	 * A failed change leaves nothing behind: the running transaction is marked for rollback
	 * before the error goes back to the caller.
	 */
	private void desfazer(Exception e) throws AppException {
		// Without a context there is no transaction to mark, and the error is only rethrown.
		if (context != null) {
			context.setRollbackOnly();
		}
		AppException.throwMe(e);
	}

	private static CabecalhoLocalHome cabecalhoHome() throws Exception {
		return (CabecalhoLocalHome) ServiceLocator.getHome("ejb/CabecalhoLocal", CabecalhoLocalHome.class);
	}

	/** Name of the partner's contact (TGFCTT), or null when the partner has no such contact. */
	private static String nomeContato(BigDecimal codParc, BigDecimal codContato) throws Exception {
		// Only a missing contact gives null. Any other lookup failure propagates into the caller's
		// desfazer.
		try {
			ContatoLocal contato = ((ContatoLocalHome) ServiceLocator.getHome("ejb/ContatoLocal", ContatoLocalHome.class))
					.findByPrimaryKey(ContatoPK.getInstance(codParc.intValue(), codContato.intValue()));
			return ((ContatoVO) contato.getValueObject()).nomeContato.getData();
		} catch (ObjectNotFoundException e) {
			return null;
		}
	}

	private static ItemLocalHome itemHome() throws Exception {
		return (ItemLocalHome) ServiceLocator.getHome("ejb/ItemLocal", ItemLocalHome.class);
	}

	private static BigDecimal toBigDecimal(Object value) {
		// Null and BigDecimal pass unchanged. Other values go through toString, so Integer 7 gives
		// 7 and "12.5" gives 12.5, while non-numeric text throws NumberFormatException.
		if (value == null || value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		return new BigDecimal(value.toString());
	}

	public void setSessionContext(SessionContext ctx) throws EJBException {
		this.context = ctx;
	}

	public void ejbActivate() throws EJBException {
	}

	public void ejbPassivate() throws EJBException {
	}

	/**
	 * Removal drops the current order and item; the user and closing status are not cleared.
	 */
	public void ejbRemove() throws EJBException {
		cabecalhoCorrente = null;
		itemCorrente = null;
	}
}
