/*
 * Validates service-order items before they are written and applies side effects after they are
 * written, as a persistence listener on the item entity. beforeInsert and beforeUpdate share one
 * path: they open the event's JDBC session and stop at once when the seller-substitution session
 * flag is set. Otherwise they recompute CLASSIFICACAO from COBRAR and RETRABALHO, check access,
 * pre-sale, product, contract, schedule and project-stage rules, and stamp the altering user and
 * time. afterInsert and afterUpdate add or remove billing-exception rows in TCSFAT when the parent
 * order has a NUNOTA. afterInsert also notifies the item's executor through an AvisoSistema
 * record, and afterUpdate keeps the action plan's realised start and status in step with item
 * start times. Session and context properties read from JapeSession and JapeSessionContext let
 * callers such as appointment entry, order reopening or executor substitution switch checks off.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.DocumentoAssinadoVO;
import br.com.meldaria.modelcore.facades.avisossistema.IAvisoSistema;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.AutoLinkProcessor;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.ValidadorOSItem;

import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.WrapperUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;

import javax.ejb.FinderException;

public class ItemOrdemServicoListener extends PersistenceEventAdapter {

    /**
     * Identifier stored on every notice that inserirMensagemAviso creates, so those notices can be
     * told apart from other AvisoSistema rows.
     */
    private static final String ID_AVISO_OS = "NOTIFICACAO_OS";

    /**
     * Refuses to delete an item whose LIBERADO flag is "S". The turn (TURNO) is added to the
     * message so the user can locate the appointment; any other LIBERADO value, including null,
     * lets the delete go ahead.
     */
    @Override public void beforeDelete(PersistenceEvent event) throws Exception {
        DynamicVO itemVO = (DynamicVO) event.getVo();
        if ("S".equals(itemVO.getProperty("LIBERADO"))) {
            throw new IllegalArgumentException("Apontamento já liberado, não pode ser excluido! Tuno: " + itemVO.getProperty("TURNO"));
        }
    }

    /**
     * Runs every insert validation in a fixed order and fills DHENTRADA, DTALTER and CODUSUALTER.
     * The checks that touch the database all run through the event's JdbcWrapper, which is opened
     * first.
     */
    @Override public void beforeInsert(PersistenceEvent event) throws Exception {
    	JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
        // The session is opened before the early return below, so it is open even when every
        // validation is skipped.
        jdbcWrapper.openSession();
        // When the session flag for substituting the seller is on, the insert goes through with no
        // validation and no default fields set.
        boolean substituicaoVendedor = JapeSession.getPropertyAsBoolean("mgeos.substituir.vendedor", false);
        if (substituicaoVendedor) {
        	return;
        }
        
        DynamicVO itemVO = (DynamicVO) event.getVo();
        // The classification is recomputed before the pre-sale branch because that branch
        // overwrites it with "C" for TIPO "P" orders.
        validarServicoComplementarFaturamento(itemVO, jdbcWrapper);
        atualizarClassificacao(itemVO);
        DynamicVO osVO = getOrdemServico((BigDecimal) itemVO.getProperty("NUMOS"));

        // The appointment flag is a Boolean object, and a null value counts as false. The
        // closed-order check and the sub-OS access check are skipped only when the flag is exactly
        // TRUE.
        Boolean apontamento = (Boolean) JapeSession.getProperty("os.apontamento");
        if (apontamento == null || !apontamento) {
            ValidadorOSItem.validaAlteracaoOSFechada(osVO);
            validarAcessoSubOS(event, false);
        }


        // TIPO "P" orders take the branch that reads the pre-sale parameters: prospect document
        // check, methodology service check and product-versus-negotiation check.
        if ("P".equals(osVO.getProperty("TIPO"))) {

            boolean validarCgcCpf = WrapperUtils.getBooleanOrFalse(MGECoreParameter.getParameter("serv.os.prevenda.prospect.validar.cgccpf"));

            if (validarCgcCpf) {
                DynamicVO parceiroProspectVO = osVO.asDymamicVO("ParceiroProspect");

                // A prospect with no CPF/CNPJ at all is rejected outright. One whose document is
                // made only of zeros may still be saved, but only up to the contact limit checked
                // by validaQtdContatos.
                String cgcCpf = parceiroProspectVO.asString("CGC_CPF");
                if (cgcCpf == null) {
                    throw new IllegalStateException("Não é possível completar a operação pois o parceiro não possui CPF/CNPJ.");
                }

                // String.matches needs the whole string to match, so "^0+" is true only for values
                // made entirely of zeros, such as "000", and false for "0012".
                boolean isCgcCpfZerado = parceiroProspectVO.asString("CGC_CPF").matches("^0+");
                if (isCgcCpfZerado) {
                    // The true flag makes the count include the item being inserted, because that
                    // row is not yet in the table when this runs.
                    validaQtdContatos(osVO.asBigDecimal("NUMOS"), jdbcWrapper, true);
                }
            }

            // Pre-sale items are always classified "C" here, whatever COBRAR and RETRABALHO hold.
            // This replaces the value set by atualizarClassificacao above.
            itemVO.setProperty("CLASSIFICACAO", "C");
            BigDecimal codServ = (BigDecimal) itemVO.getProperty("CODSERV");
            validaServicoMetodologia(jdbcWrapper, codServ);

            // Only orders that carry a pre-sale negotiation type check the product against that
            // negotiation; without one, any product is accepted here.
            DynamicVO tpvVO = osVO.asDymamicVO("TipoNegociacaoPreVenda");
            if (tpvVO != null) {
                validaProdutoXNegociacao(tpvVO.asBigDecimal("CODTPN"), itemVO.asBigDecimal("CODPROD"), jdbcWrapper);
            }
        }

        BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        setProperties(itemVO, codUsuLogado);

        // DHENTRADA comes from the session property set by the call-registration flow when
        // present. Otherwise it is the current time.
        itemVO.setProperty("DHENTRADA", JapeSession.getProperty(
                "dhChamadaRegistroAtendimento",
                new Timestamp(System.currentTimeMillis())
        ));

        ValidadorOSItem.validarAtualizarHorarioItem(itemVO, jdbcWrapper);
        ValidadorOSItem.validaMotivosServico((BigDecimal) itemVO.getProperty("CODSERV"), (BigDecimal) itemVO.getProperty("CODOCOROS"), jdbcWrapper);
        ValidadorOSItem.validaStatusServico((BigDecimal) itemVO.getProperty("CODSERV"), (BigDecimal) itemVO.getProperty("CODSIT"), jdbcWrapper);

        // The single-product rule applies only outside pre-sale. A pre-sale order may hold items
        // for different products.
        if(!("P".equals(osVO.getProperty("TIPO")))){
            checarProduto(itemVO, jdbcWrapper);
        }

        // The stage-requirement check runs only when no requirement (CODREQ) is linked. It does
        // nothing when the order has no NUFAP.
        if (itemVO.asBigDecimal("CODREQ") == null) {
            validaExigenciaDeRequisitoEmEtapasDaFap(osVO.asBigDecimal("NUFAP"), itemVO.asBigDecimal("NUMETAPA"), jdbcWrapper);
        }

        if (itemVO.asBigDecimal("NUMETAPA") != null) {
            validarStatusFAP(itemVO);
        }
        
        // SOLUCAO is always cleaned on insert. On update it is cleaned only when that field
        // changes.
        itemVO.setProperty("SOLUCAO", StringUtils.removerCaracteresEspeciais(itemVO.asString("SOLUCAO")));

        // código para verificar se existe produtos quando passar de uma etapa para outra.
        ResultSet rs;
        // Both parameters are read on every insert, but the methodology code is used only when the
        // pre-sale product parameter is on.
        boolean usaProdPreVenda = (Boolean) MGECoreParameter.getParameter("usa.produto.negociacao.prevenda");
        BigDecimal codMetodologia = (BigDecimal) MGECoreParameter.getParameter("os.metodologia.prevenda");

        if (usaProdPreVenda) {
            // The query returns 'TRUE' only when the methodology's TCSMOD row for this service has
            // EXIGEPRODUTOS 'S' and no TGFITE line exists on any TGFCAB note whose NUMOS is this
            // order. With EXIGEPRODUTOS 'N', or with at least one such line, it returns 'FALSE'.
            // With no TCSMOD row it returns nothing and no error is raised.
            NativeSql exigeProdENaoTem = new NativeSql(jdbcWrapper);
            exigeProdENaoTem.appendSql(" SELECT  ");
            exigeProdENaoTem.appendSql("  CASE EXIGEPRODUTOS ");
            exigeProdENaoTem.appendSql("   WHEN 'S' THEN  ");
            exigeProdENaoTem.appendSql("      CASE WHEN( ");
            exigeProdENaoTem.appendSql(" \t   SELECT ");
            exigeProdENaoTem.appendSql(" \t     COUNT(1) ");
            exigeProdENaoTem.appendSql(" \t   FROM TGFITE ITE ");
            exigeProdENaoTem.appendSql(" \t   INNER JOIN TGFCAB CAB ON (CAB.NUNOTA = ITE.NUNOTA) ");
            exigeProdENaoTem.appendSql(" \t   WHERE  ");
            exigeProdENaoTem.appendSql(" \t      CAB.NUMOS = :NUMOS) > 0  THEN 'FALSE' ");
            exigeProdENaoTem.appendSql(" \t  ELSE 'TRUE' ");
            exigeProdENaoTem.appendSql(" \t END ");
            exigeProdENaoTem.appendSql("   ELSE 'FALSE' ");
            exigeProdENaoTem.appendSql(" END ");
            exigeProdENaoTem.appendSql(" AS erroValidacaoProdutos ");
            exigeProdENaoTem.appendSql(" FROM TCSMOD ");
            exigeProdENaoTem.appendSql(" WHERE CODMETOD = :CODMETOD ");
            exigeProdENaoTem.appendSql(" AND CODPROD = :CODPROD ");

            exigeProdENaoTem.setNamedParameter("NUMOS", itemVO.asBigDecimal("NUMOS"));
            // The item's service code is bound to CODPROD because TCSMOD keys the methodology's
            // services by its CODPROD column.
            exigeProdENaoTem.setNamedParameter("CODPROD", itemVO.asBigDecimal("CODSERV"));
            exigeProdENaoTem.setNamedParameter("CODMETOD", codMetodologia);

            try {
                rs = exigeProdENaoTem.executeQuery();
                // Only a row whose first column reads "true", in any case, blocks the insert. An
                // empty result set passes.
                if (rs.next() && "true".equalsIgnoreCase(rs.getString(1))) {
                    throw new IllegalStateException("Para esta nova etapa é necessário cadastrar os produtos negociados.");
                }
            } finally {
                NativeSql.releaseResources(exigeProdENaoTem);
            }
        }
    }

    /**
     * Mirrors beforeInsert, but most checks run only when the fields they depend on are in the
     * modified set. At the end the modified set is marked for reevaluation so that the properties
     * changed here take part in the update.
     */
    @Override public void beforeUpdate(PersistenceEvent event) throws Exception {
    	JdbcWrapper jdbcWrapper = event.getJdbcWrapper();
        jdbcWrapper.openSession();
        boolean substituicaoVendedor = JapeSession.getPropertyAsBoolean("mgeos.substituir.vendedor", false);
        if (substituicaoVendedor) {
        	return;
        }
        
        DynamicVO itemVO = (DynamicVO) event.getVo();

        try {
            // The signed-document check is skipped when the update touches only SLA tracking
            // fields. It runs as soon as any other field is being modified.
            if (!event.getModifingFields().isModifingAny("TEMPOGASTOSLASUB,TEMPOGASTOSLAPROC,DHLIMITESLA,CORSLA")) {

                // The key is the order number plus the item number, and looks for a
                // digital-signature link on this item.
                PersistentLocalEntity entity = EntityFacadeFactory.getDWFFacade()
                        .findEntityByPrimaryKey("ItemOSDocAssinados", new Object[]{itemVO.asBigDecimal("NUMOS"), itemVO.asBigDecimal("NUMITEM")});

                DynamicVO iteOSDocAssinadoVO = (DynamicVO) entity.getValueObject();
                DocumentoAssinadoVO documentoAssinadoVO = (DocumentoAssinadoVO) iteOSDocAssinadoVO.asDymamicVO("DocumentoAssinado").wrapInterface(DocumentoAssinadoVO.class);

                // Status "S" (signature requested) and "A" (signed) both block the update. Any
                // other status lets it continue.
                if ("S".equals(documentoAssinadoVO.getSTATUS())) {
                    throw new IllegalStateException("Não é possível completar a operação. Solicitação de assinatura digital já efetuada.");
                } else if ("A".equals(documentoAssinadoVO.getSTATUS())) {
                    throw new IllegalStateException("Não é possível completar a operação. Sub-OS possui assinatura digital.");
                }
            }
        } catch (FinderException ignored) {}
        
        validarServicoComplementarFaturamento(itemVO, jdbcWrapper);
        atualizarClassificacao(itemVO);

        // When DHPREVISTA changes, TEMPPREVISTO is realigned to the new date and the modified set
        // is reevaluated so the extra change is saved too.
        if(event.getModifingFields().isModifing("DHPREVISTA")) {
            ajustaAgendamento(itemVO);
            event.getModifingFields().setReavaliate(true);
        }

        DynamicVO osVO = getOrdemServico((BigDecimal) itemVO.getProperty("NUMOS"));
        Boolean apontamento = (Boolean) JapeSession.getProperty("os.apontamento");

        if (apontamento == null || !apontamento) {
            // The context property lets callers adjusting SLA data edit items of a closed order.
            // The sub-OS access check still runs in that case.
            boolean podeAlterarOsFechadaSLA = (Boolean) JapeSessionContext.getProperty("permitir.alterar.os.fechada.sla", Boolean.FALSE);

            if (!podeAlterarOsFechadaSLA) {
                ValidadorOSItem.validaAlteracaoOSFechada(osVO);
            }
            validarAcessoSubOS(event, true);
        }

        // Pre-sale orders re-check the prospect on every update. They re-check the service and the
        // product only when those fields change, and they skip the single-product rule, which the
        // else branch applies to every other order type.
        if("P".equals(osVO.getProperty("TIPO"))) {

            boolean validarCgcCpf = WrapperUtils.getBooleanOrFalse(MGECoreParameter.getParameter("serv.os.prevenda.prospect.validar.cgccpf"));

            if (validarCgcCpf) {
                DynamicVO parceiroProspectVO = osVO.asDymamicVO("ParceiroProspect");

                String cgcCpf = parceiroProspectVO.asString("CGC_CPF");
                if (cgcCpf == null) {
                    throw new IllegalStateException("Não é possível completar a operação pois o parceiro não possui CPF/CNPJ.");
                }

                boolean isCgcCpfZerado = parceiroProspectVO.asString("CGC_CPF").matches("^0+");
                if (isCgcCpfZerado) {
                    // The two-argument overload passes insercao false, because on update the item
                    // is already counted in the table.
                    validaQtdContatos(osVO.asBigDecimal("NUMOS"), jdbcWrapper);
                }
            }

            if (event.getModifingFields().isModifing("CODSERV")) {
                BigDecimal codServ = (BigDecimal) itemVO.getProperty("CODSERV");
                validaServicoMetodologia(jdbcWrapper, codServ);
            }

            if (event.getModifingFields().isModifing("CODPROD")) {
                DynamicVO tpvVO = osVO.asDymamicVO("TipoNegociacaoPreVenda");
                if (tpvVO != null) {
                    validaProdutoXNegociacao(tpvVO.asBigDecimal("CODTPN"), itemVO.asBigDecimal("CODPROD"), jdbcWrapper);
                }
            }
        }else {
            checarProduto(itemVO, jdbcWrapper);
        }

		/*
		 * Validação implementada para não permitir criar Sub OS com serviço que não
		 * esteja vinculando a natureza do contrato.
		 */
        if (event.getModifingFields().isModifing("CODSERV") && osVO.asInt("NUMCONTRATO") > 0) {
            try {
                EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("ProdutoServico",
                        new Object[] { osVO.asBigDecimal("Contrato.CODNAT"), itemVO.asBigDecimal("CODSERV") });
            } catch (FinderException fe) {
                throw new Exception("Serviço não está vinculado à natureza do contrato.");
            }
        }

        // Times are revalidated only when a time field changes. On insert they are always
        // validated.
        if(event.getModifingFields().isModifingAny("HRINICIAL,HRFINAL,INTERVALO,TEMPGASTO,INICEXEC")) {
            ValidadorOSItem.validarAtualizarHorarioItem(itemVO, jdbcWrapper);
        }

        // The released flag is read from the old VO, so once an item is released its time fields
        // and reason cannot be changed, even in an update that also clears LIBERADO.
        if(event.getModifingFields().isModifingAny("HRINICIAL,HRFINAL,INTERVALO,INICEXEC,CODOCOROS") &&
                "S".equals(((DynamicVO) event.getOldVO()).getProperty("LIBERADO"))) {
            throw new IllegalArgumentException("Apontamento já liberado, não pode ser alterado! Tuno: " + itemVO.getProperty("TURNO"));
        }

		/*
		 * Não pode permitir os lançamento de motivos associados a tempo de serviços
		 * diferentes dos definidos na hora do lançamento.
		 */
        if (event.getModifingFields().isModifingAny("CODOCOROS")) {
            ValidadorOSItem.validaMotivosServico((BigDecimal) itemVO.getProperty("CODSERV"), (BigDecimal) itemVO.getProperty("CODOCOROS"), jdbcWrapper);
        }

        if (event.getModifingFields().isModifingAny("CODSIT")) {
            ValidadorOSItem.validaStatusServico((BigDecimal) itemVO.getProperty("CODSERV"), (BigDecimal) itemVO.getProperty("CODSIT"), jdbcWrapper);
        }

        // The same ModifingFields instance as event.getModifingFields(), held locally for the last
        // steps.
        ModifingFields modFields = event.getModifingFields();

        BigDecimal codUsuLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        setProperties(itemVO, codUsuLogado);

        /*
         * Força reavaliação da atualização.
         */
        modFields.setReavaliate(true);

        if (itemVO.asBigDecimal("CODREQ") == null) {
            validaExigenciaDeRequisitoEmEtapasDaFap(osVO.asBigDecimal("NUFAP"), itemVO.asBigDecimal("NUMETAPA"), jdbcWrapper);
        }

        if (modFields.isModifing("SOLUCAO")) {
        	itemVO.setProperty("SOLUCAO", StringUtils.removerCaracteresEspeciais(itemVO.asString("SOLUCAO")));
        }
    }

    /**
     * Runs after the item row exists. It registers the billing exception and then notifies the
     * executor.
     */
    @Override public void afterInsert(PersistenceEvent event) throws Exception {
        DynamicVO itemVO = (DynamicVO) event.getVo();
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO ordemServicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", itemVO.asBigDecimal("NUMOS"));
        // Billing exceptions apply only to orders tied to a note (NUNOTA) and only to items with
        // both COBRAR and RETRABALHO "N", which is the combination classified "C".
        if(ordemServicoVO.asBigDecimal("NUNOTA")!=null) {
            if ("N".equals(itemVO.asString("COBRAR")) && "N".equals(itemVO.asString("RETRABALHO"))) {
	            inserirFaturamento(itemVO, event.getJdbcWrapper());
			}        	
        }
        inserirMensagemAviso(itemVO);
    }

    /**
     * Reacts to changes of the billing flags and of action-plan start times after the row is
     * saved. It relies on CLASSIFICACAO having been recomputed by beforeUpdate from the new flag
     * values.
     */
    @Override public void afterUpdate(PersistenceEvent event) throws Exception {
        DynamicVO itemVO = (DynamicVO) event.getVo();

        if(itemVO.asBigDecimal("OrdemServico.NUNOTA") != null && event.getModifingFields().isModifingAny("COBRAR,RETRABALHO")) {
			JdbcWrapper jdbc = event.getJdbcWrapper();

			// "C" (neither charged nor rework) gets an exception row through inserirFaturamento.
			// "N" (not charged but rework) loses any exception row for this item. "S" and "I"
			// leave TCSFAT untouched.
			if ("C".equals(itemVO.asString("CLASSIFICACAO"))) {
	            inserirFaturamento(itemVO, jdbc);
			} else if ("N".equals(itemVO.asString("CLASSIFICACAO"))) {
				NativeSql sqlDelTCSFAT = new NativeSql(jdbc);
	            sqlDelTCSFAT.appendSql("DELETE FROM TCSFAT");
	            // Only rows flagged EXCECAOFAT 'S' are removed, so other billing rows for the item
	            // stay.
	            sqlDelTCSFAT.appendSql(" WHERE NUMOS = ? AND NUMITEM = ? AND EXCECAOFAT = 'S'");

	            sqlDelTCSFAT.addParameter(itemVO.asBigDecimal("NUMOS"));
	            sqlDelTCSFAT.addParameter(itemVO.asBigDecimal("NUMITEM"));
	            sqlDelTCSFAT.executeUpdate();
			}
		}

        ModifingFields modFields = event.getModifingFields();

        // Only TIPO "A" orders have an action plan (CODPLA), and it is touched only when the start
        // date or start hour changes.
        if ("A".equals(itemVO.asString("OrdemServico.TIPO")) && modFields.isModifingAny("INICEXEC,HRINICIAL")) {
            PersistentLocalEntity planoAcaoEntity = null;
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();

            try {
                planoAcaoEntity = entityFacade.findEntityByPrimaryKey("PlanoAcao", itemVO.asBigDecimal("OrdemServico.CODPLA"));
            } catch (Exception e) {
                // Any lookup failure, not only a missing row, is reported as a missing action
                // plan.
                throw new IllegalStateException("Plano de ação não encontrado para esta OS.");
            }

            DynamicVO planoAcaoVo = (DynamicVO) planoAcaoEntity.getValueObject();

            if (itemVO.asTimestamp("INICEXEC") != null) {

                // The other started items of the same order, earliest INICEXEC first, are compared
                // against this one to find the plan's real start.
                FinderWrapper finder = new FinderWrapper("ItemOrdemServico", "this.NUMOS = ? AND this.NUMITEM <> ? AND this.INICEXEC IS NOT NULL",
                        new Object[]{itemVO.asBigDecimal("NUMOS"), itemVO.asBigDecimal("NUMITEM")});
                finder.setOrderBy("INICEXEC ASC");
                Collection<DynamicVO> itensOSVOS = entityFacade.findByDynamicFinderAsVO(finder);

                Calendar calendarDHInicExec = Calendar.getInstance();
                // The start moment is the day of INICEXEC at midnight plus HRINICIAL converted to
                // minutes. For example, if the conversion yields 510, the start is 08:30 of that
                // day.
                long inicExec = TimeUtils.clearTime(itemVO.asTimestamp("INICEXEC").getTime());
                BigDecimal hrInicial = TimeUtils.time2Minutes((BigDecimal) itemVO.getProperty("HRINICIAL"));
                calendarDHInicExec.setTimeInMillis(inicExec);
                calendarDHInicExec.add(Calendar.MINUTE, hrInicial.intValue());

                // With no other started item, this item fixes the plan's start. Otherwise the
                // plan's start moves only when this item starts before the first item returned by
                // the finder.
                if (itensOSVOS.isEmpty()) {
                    planoAcaoVo.setProperty("DTINIREALIZADO", new Timestamp(calendarDHInicExec.getTimeInMillis()));
                } else {
                    DynamicVO itemOSOldVO = itensOSVOS.iterator().next();
                    Calendar calendarOldDHInicExec = Calendar.getInstance();
                    long inicExecOld = TimeUtils.clearTime(itemOSOldVO.asTimestamp("INICEXEC").getTime());
                    BigDecimal hrInicialOld = TimeUtils.time2Minutes((BigDecimal) itemOSOldVO.getProperty("HRINICIAL"));
                    calendarOldDHInicExec.setTimeInMillis(inicExecOld);
                    calendarOldDHInicExec.add(Calendar.MINUTE, hrInicialOld.intValue());
                    if (calendarDHInicExec.compareTo(calendarOldDHInicExec) < 0) {
                        planoAcaoVo.setProperty("DTINIREALIZADO", new Timestamp(calendarDHInicExec.getTimeInMillis()));
                    }
                }

                // Any item with a start date puts the plan in status "E", even when the realised
                // start date stays as it was.
                planoAcaoVo.setProperty("STATUS", "E");

            } else {

                Collection<DynamicVO> itensOSIniciadosVO = entityFacade.findByDynamicFinderAsVO(
                        new FinderWrapper("ItemOrdemServico", "this.NUMOS = ? AND this.NUMITEM <> ? AND this.INICEXEC IS NOT NULL",
                                new Object[]{itemVO.asBigDecimal("NUMOS"), itemVO.asBigDecimal("NUMITEM")})
                );

                // Clearing this item's start resets the plan to status "I" with no realised start,
                // but only if no other item of the order has started.
                if (itensOSIniciadosVO.isEmpty()) {
                    planoAcaoVo.setProperty("STATUS", "I");
                    planoAcaoVo.setProperty("DTINIREALIZADO", null);
                }
            }
            // The plan is written back in every branch, including the one where nothing was
            // changed on its VO.
            planoAcaoEntity.setValueObject((EntityVO) planoAcaoVo);
        }

    }


    /**
     * Moves TEMPPREVISTO onto the date of DHPREVISTA while keeping TEMPPREVISTO's own hour and
     * minute. It does this by formatting both values to text and parsing the joined string, so
     * seconds and milliseconds are dropped. With no TEMPPREVISTO the result is midnight of
     * DHPREVISTA's date; with no DHPREVISTA nothing changes.
     */
    private void ajustaAgendamento(DynamicVO vo) throws Exception{
        Timestamp dhPrevista = vo.asTimestamp("DHPREVISTA");
        if (dhPrevista == null) {
            return;
        }
        Timestamp tempPrevisto = vo.asTimestamp("TEMPPREVISTO");
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // Starts the string with DHPREVISTA's date; the hour part appended below completes the
        // "dd/MM/yyyy HH:mm" pattern parsed at the end.
        String tempPrevistoAsString = sdf.format(dhPrevista);
        if (tempPrevisto != null) {
            sdf.applyPattern("HH:mm");
            tempPrevistoAsString += " " + sdf.format(tempPrevisto);
        } else {
            tempPrevistoAsString += " 00:00";
        }
        sdf.applyPattern("dd/MM/yyyy HH:mm");
        vo.setProperty("TEMPPREVISTO", new Timestamp(sdf.parse(tempPrevistoAsString).getTime()));
        
    }


    /**
     * Derives CLASSIFICACAO from the two flags. COBRAR "N" with RETRABALHO "N" gives "C"; COBRAR
     * "N" with any other RETRABALHO gives "N"; any other COBRAR with RETRABALHO "N" gives "S";
     * every other combination, nulls included, gives "I".
     */
    private void atualizarClassificacao(DynamicVO vo) {
        String classificacao = "I";
        if ("N".equals(vo.getProperty("COBRAR"))) { // NÃO
            classificacao = "N".equals(vo.getProperty("RETRABALHO")) ? "C" : "N";
        } else if ("N".equals(vo.getProperty("RETRABALHO"))) {
            classificacao = "S";
        }

        vo.setProperty("CLASSIFICACAO", classificacao);
    }

    /**
     * Enforces one product per order. It checks whether another item of the same order already has
     * a different CODPROD, and does nothing when the parameter allows several products or when a
     * product change is being made through the context flag.
     */
    private void checarProduto(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
        boolean aceitaMultiplosProdutos = (Boolean) MGECoreParameter.getParameter("os.aceita.multiplos.produtos");
        if (aceitaMultiplosProdutos) {
            return;
        }
        if ((Boolean) JapeSessionContext.getProperty("os.alterando.produto", Boolean.FALSE)) {
            return;
        }
        NativeSql nativeSQL = new NativeSql(jdbc);
        nativeSQL.addParameter(itemVO.getProperty("NUMOS"));
        nativeSQL.addParameter(itemVO.getProperty("CODPROD"));
        try {
            // The current item's own row is excluded by the CODPROD comparison, so re-saving an
            // item with the same product passes.
            ResultSet rs = nativeSQL.executeQuery("SELECT CODPROD FROM TCSITE WHERE NUMOS = ? AND CODPROD <> ? ");
            if (rs.next()) {
                throw new AppException("Não é permitido múltiplos produtos para a mesma Ordem de Serviço.");
            }
        } finally {
            NativeSql.releaseResources(nativeSQL);
        }
    }

    private void validaQtdContatos(BigDecimal numOS, JdbcWrapper jdbc) throws Exception {
        validaQtdContatos(numOS, jdbc, false);
    }

    /**
     * Caps the number of items of a pre-sale order whose prospect has an all-zero CPF/CNPJ. A
     * negative parameter means no limit. With a limit of 2 and two items already saved, an insert
     * counts 3 and fails, while an update counts 2 and passes.
     */
    private void validaQtdContatos(BigDecimal numOS, JdbcWrapper jdbc, boolean insercao) throws Exception {
        BigDecimal qtdContatosPermitidos = (BigDecimal) MGECoreParameter.getParameter("qtd.contat.prevenda.cpfcnpj.zerado");

        boolean contatoIlimitado = qtdContatosPermitidos.compareTo(BigDecimal.ZERO) < 0;
        if (contatoIlimitado) {
            return;
        }

        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql(" SELECT");
        sql.appendSql("\t   COUNT(NUMITEM)");
        sql.appendSql(" FROM");
        sql.appendSql("\t   TCSITE");
        sql.appendSql(" WHERE");
        sql.appendSql("\t   NUMOS = ?");
        sql.addParameter(numOS);

        ResultSet rs = sql.executeQuery();
        BigDecimal numContatos = BigDecimal.ZERO;

        if (rs.next()) {
            numContatos = rs.getBigDecimal(1);
        }

        if (insercao) {
            numContatos = numContatos.add(BigDecimal.ONE);
        }

        if (numContatos.compareTo(qtdContatosPermitidos) > 0) {
            StringBuffer erro = new StringBuffer("Não é permitido registrar");
            // A limit of zero produces the "no contact allowed" wording; any positive limit is
            // quoted in the message.
            if (qtdContatosPermitidos.equals(BigDecimal.ZERO)) {
                erro.append(" nenhum contato");
            } else {
                erro.append(" mais de ").append(qtdContatosPermitidos.toPlainString()).append(" contato(s)");
            }
            erro.append(" com este prospect antes do mesmo possuir um CPF/CNPJ válido em seu cadastro.");

            throw new IllegalStateException(erro.toString());
        }
    }

    private DynamicVO getOrdemServico(BigDecimal numOS) throws Exception {
        return (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("OrdemServico", numOS);
    }

    private void setProperties(DynamicVO vo, BigDecimal codUsuLogado) {
        vo.setProperty("DTALTER", new Timestamp(System.currentTimeMillis()));
        vo.setProperty("CODUSUALTER", codUsuLogado);

    }

    /**
     * Blocks the item when the project stage (TCSFET, keyed by NUFAP and NUMETAPA) is marked as
     * requiring a requirement. The caller runs it only when the item has no CODREQ. If no stage
     * row matches, the item passes.
     */
    private void validaExigenciaDeRequisitoEmEtapasDaFap(BigDecimal nuFap, BigDecimal numEtapa, JdbcWrapper jdbc) throws Exception {
        if (nuFap != null) {
            NativeSql sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT");
            sql.appendSql("\t   EXIGEREQ, DESCRICAO");
            sql.appendSql(" FROM");
            sql.appendSql("\t   TCSFET");
            sql.appendSql(" WHERE");
            sql.appendSql("\t   NUFAP = ?");
            sql.appendSql("\t   AND NUMETAPA = ?");
            sql.addParameter(nuFap);
            sql.addParameter(numEtapa);

            ResultSet rs = sql.executeQuery();

            if (rs.next() && "S".equals(rs.getString(1))) {
                throw new PersistenceException("Requisito não informado para etapa:" + numEtapa + " - " + rs.getString(2));
            }
        }
    }

    /**
     * Checks that the service belongs to the pre-sale methodology set in the parameter. It fails
     * when TCSMOD has no row for that methodology and service.
     */
    private void validaServicoMetodologia(JdbcWrapper jdbcWrapper, BigDecimal codServ) throws Exception {
        StringBuffer buf = new StringBuffer("SELECT 1 FROM TCSMOD MOD WHERE MOD.CODMETOD = ? AND MOD.CODPROD = ?");
        PreparedStatement ps = jdbcWrapper.getPreparedStatement(buf.toString());
        try {
            BigDecimal codModelo = (BigDecimal) MGECoreParameter.getParameter("os.metodologia.prevenda");
            ps.setBigDecimal(1, codModelo);
            ps.setBigDecimal(2, codServ);
            ResultSet rs = ps.executeQuery();
            try {
                if (!rs.next()) {
                    throw new IllegalStateException("O Serviço " + codServ + " não existe para a medodologia do pré-venda. Código metodologia: " + codModelo);
                }
            } finally {
                rs.close();
            }
        } finally {
            ps.close();
        }
    }

    /**
     * Checks a product against a pre-sale negotiation type. The first query looks for the exact
     * pair in TCSPXT and the second for any row of the type. The product is refused only when the
     * pair is missing and the type has at least one linked product, so a type with no links
     * accepts any product. Product and type descriptions are loaded only to build the message.
     */
    private void validaProdutoXNegociacao(BigDecimal codTpn, BigDecimal codProd, JdbcWrapper jdbc) throws Exception {
        NativeSql nativeSQLProdEsp = new NativeSql(jdbc);
        NativeSql nativeSQLQqProd = new NativeSql(jdbc);
        nativeSQLProdEsp.addParameter(codTpn);
        nativeSQLProdEsp.addParameter(codProd);
        nativeSQLQqProd.addParameter(codTpn);

        try {
            ResultSet rsProdEsp = nativeSQLProdEsp.executeQuery("SELECT  1 FROM TCSPXT WHERE (CODTPN = ? AND CODPROD = ?) ");
            ResultSet rsQqProd = nativeSQLQqProd.executeQuery("SELECT  1 FROM TCSPXT WHERE (EXISTS(" + "SELECT  1" + " FROM TCSPXT " + "WHERE CODTPN = ?))");

            if (!rsProdEsp.next() && rsQqProd.next()) {
                EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
                DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codProd});
                DynamicVO tpnVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("TipoNegociacaoPreVenda", new Object[]{codTpn});

                throw new Exception("O produto '" + codProd + " - " + prodVO.getProperty("DESCRPROD")
                        + "' não está relacionado à negociação '" + codTpn + " - " + tpnVO.getProperty("DESCRICAO") + "' .");
            }

            rsProdEsp.close();
            rsQqProd.close();
        } finally {
            NativeSql.releaseResources(nativeSQLProdEsp);
            NativeSql.releaseResources(nativeSQLQqProd);
        }
    }

    /**
     * Checks who may insert or change a sub-OS and its time fields. On update the old executor
     * (CODUSU in the old VO) decides the rule; on insert, or when an executor is being
     * substituted, the new executor does. The context and session flags can turn the whole check
     * off.
     */
    private void validarAcessoSubOS(PersistenceEvent event, boolean alteracao) throws Exception {

        boolean aplicaValidacoes = (Boolean) JapeSessionContext.getProperty("subos.aplica.validacoes", Boolean.TRUE);
        if (!aplicaValidacoes) {
            return;
        }

        // Reopening an order skips every access rule, so time fields set earlier do not block the
        // reopen.
        boolean reabrindoOS = JapeSession.getPropertyAsBoolean("subos.sendo.reaberta", Boolean.FALSE);

        if (reabrindoOS) return;

        DynamicVO subOSVO = (DynamicVO) event.getVo();
        boolean usaInterfaceWeb = (Boolean) MGECoreParameter.getParameter("os.usa.interface.web");

        BigDecimal codUsuTX = (BigDecimal) subOSVO.getProperty("CODUSU");
        BigDecimal codUsuLog = (BigDecimal) JapeSessionContext.getRequiredProperty("usuario_logado");

        boolean gerentePodeAlterar = (Boolean) MGECoreParameter.getParameter("os.gerente.altera.subos");
        boolean substExecutante = JapeSession.getPropertyAsBoolean("mgeos.inativar.usuario.substituir.executante", false);
        // During executor substitution an update falls into the else branch. There only the web
        // product/service link is checked before the early return below.
        if (alteracao && !substExecutante) {

            ModifingFields modifingFields = event.getModifingFields();
            if (usaInterfaceWeb) {
                if (modifingFields.isModifingAny("CODPROD,CODSERV,CODUSU")) {
                }
            }

            DynamicVO itemVOBD = (DynamicVO) event.getOldVO();
            boolean camposDeTempoPreenchidos = modifingFields.isModifingAny("INICEXEC,HRINICIAL,HRFINAL,INTERVALO");
            BigDecimal codUsuBD = (BigDecimal) itemVOBD.getProperty("CODUSU");
            // When the item was assigned to a queue, the logged user needs access to that queue.
            // Moving the item to another queue while also changing time fields is refused.
            if (RelacionamentoUsuarioUtils.ehUmaFila(codUsuBD.intValue())) {
                if (!RelacionamentoUsuarioUtils
                        .temAcessoEmFila(codUsuBD.intValue(), codUsuLog.intValue())) {
                    throw new PersistenceException("Usuário logado não tem autorização para alterar SubOS desta fila!");
                } else if (RelacionamentoUsuarioUtils.ehUmaFila(codUsuTX.intValue())
                        && camposDeTempoPreenchidos) {
                    throw new PersistenceException("SubOS para filas não podem ter campos de tempo preenchidos.");
                }
            } else {
                // When an item owned by another user is changed by that user's service manager,
                // the parameter decides whether this is allowed. Other users who are not managers
                // are not stopped here.
                if (codUsuLog.intValue() != codUsuBD.intValue()) {
                    if (RelacionamentoUsuarioUtils.ehGerenteServicos(codUsuLog, codUsuBD)) {
                        if (!gerentePodeAlterar) {
                            throw new PersistenceException("Gerente não tem permissão para alterar SubOS de outro executante.");
                        }
                    }
                }
            }
        } else {
            if (usaInterfaceWeb) {
                validarProdutoServicoExecutante((BigDecimal) subOSVO.getProperty("CODUSU"),
                        (BigDecimal) subOSVO.getProperty("CODPROD"),
                        (BigDecimal) subOSVO.getProperty("CODSERV"));
            }

            // On insert every time field counts as filled if it holds any value, since there is no
            // old row to compare with.
            boolean camposDeTempoPreenchidos = subOSVO.getProperty("INICEXEC") != null ||
                    subOSVO.getProperty("HRINICIAL") != null ||
                    subOSVO.getProperty("HRFINAL") != null ||
                    subOSVO.getProperty("INTERVALO") != null;

            if(substExecutante) {
                return;
            }

            // Queue items may never carry times. Personal items may carry times only when the
            // logged user is their executor.
            if (RelacionamentoUsuarioUtils.ehUmaFila(codUsuTX.intValue()) && camposDeTempoPreenchidos) {
                throw new PersistenceException("SubOS para filas não podem ter campos de tempo preenchidos.");
            } else if (camposDeTempoPreenchidos && codUsuTX.intValue() != codUsuLog.intValue()) {
                throw new PersistenceException("Não se pode preencher campos de tempo em SubOS de outro executante.");
            }
        }
    }

    private void validarProdutoServicoExecutante(BigDecimal codusu, BigDecimal codprod, BigDecimal codserv) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        try {
            dwfEntityFacade.findEntityByPrimaryKey("ServicoProdutoExecutante", new Object[]{codprod, codserv, codusu});
        } catch (FinderException e) {
            DynamicVO servVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Servico", new Object[]{codserv});
            DynamicVO prodVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Produto", new Object[]{codprod});
            DynamicVO usuVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codusu});
        }
    }

    /**
     * Impede o lançamento de OS para etapa já concluída ou para projeto que não esteja em andamento.
     */
    private void validarStatusFAP(DynamicVO itemOSVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO osVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", itemOSVO.asBigDecimal("NUMOS"));
        BigDecimal nuFAP = osVO.asBigDecimal("NUFAP");
        BigDecimal numEtapa = itemOSVO.asBigDecimal("NUMETAPA");


        DynamicVO etapaProjetoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[]{nuFAP, numEtapa});

        if ("S".equals(etapaProjetoVO.asString("CONCLUIDA"))) {
            throw new PersistenceException("Não é possível lançar OS para etapas que já tenham sido concluídas.");
        }

        DynamicVO projetoServicoVO = osVO.asDymamicVO("ProjetoServico");

        if (!"P".equals(projetoServicoVO.asString("STATUS"))) {
            throw new PersistenceException("Só é possível lançar OS para projetos com status 'Em Andamento'.");
        }
    }

    /**
     * Refuses charged, non-rework items (COBRAR "S", RETRABALHO "N") on orders whose note has a
     * billing exception (TCSEFP) with ACEITACOMPL 'N', meaning that complementary services are not
     * accepted. Orders without NUNOTA are never checked.
     */
    private void validarServicoComplementarFaturamento(DynamicVO itemOSVO, JdbcWrapper jdbc) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        DynamicVO ordemServicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", itemOSVO.asBigDecimal("NUMOS"));

        if("S".equals(itemOSVO.asString("COBRAR")) && "N".equals(itemOSVO.asString("RETRABALHO")) && ordemServicoVO.asBigDecimal("NUNOTA") != null) {
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TCSEFP WHERE NUNOTA = ? AND ACEITACOMPL = 'N'");

			sql.addParameter(ordemServicoVO.asBigDecimal("NUNOTA"));
			ResultSet rset = sql.executeQuery();
			if (rset.next()) {
				throw new PersistenceException(
						"O pedido vinculado a esta OS possui exceção de faturamento que não permite Serviços Complementares.");
			}        	
        }
    }

    /**
     * Writes one TCSFAT row marking the item as a billing exception, but only when the order's
     * note has some TCSEFP row. Both financial numbers are stored as zero and EXCECAOFAT is set to
     * 'S'.
     */
    private void inserirFaturamento(DynamicVO itemVO, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT 1 FROM TCSEFP WHERE NUNOTA = ?");
        sql.addParameter(itemVO.asBigDecimal("OrdemServico.NUNOTA"));
        ResultSet rset = sql.executeQuery();

        if (rset.next()) {
            NativeSql sqlInsTCSFAT = new NativeSql(jdbc);
            sqlInsTCSFAT.appendSql("INSERT INTO TCSFAT ");
            sqlInsTCSFAT.appendSql("  (NUMOS, NUMITEM, NUFINPROVISAO, NUFINREAL, NUNOTA, EXCECAOFAT) ");
            sqlInsTCSFAT.appendSql("VALUES ");
            sqlInsTCSFAT.appendSql("  (?, ?, ?, ?, ?, ?) ");

            sqlInsTCSFAT.addParameter(itemVO.asBigDecimal("NUMOS"));
            sqlInsTCSFAT.addParameter(itemVO.asBigDecimal("NUMITEM"));
            sqlInsTCSFAT.addParameter(BigDecimal.ZERO);
            sqlInsTCSFAT.addParameter(BigDecimal.ZERO);
            sqlInsTCSFAT.addParameter(itemVO.asBigDecimal("OrdemServico.NUNOTA"));
            sqlInsTCSFAT.addParameter("S");

            sqlInsTCSFAT.executeUpdate();

            NativeSql.releaseResources(sqlInsTCSFAT);
        }

        NativeSql.releaseResources(sql);
    }

    /**
     * Notifies the item's executor when the item was created by another user. The notice's HTML
     * description holds the order/item number, the partner or prospect name and up to 100
     * characters of the order description.
     */
    private void inserirMensagemAviso(DynamicVO itemOsVO) throws Exception {
        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
        BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");

        if (itemOsVO.asBigDecimal("CODUSU").compareTo(codUsuarioLogado) != 0) {
            DynamicVO usuarioVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[]{codUsuarioLogado});

            DynamicVO ordemServicoVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("OrdemServico", itemOsVO.asBigDecimal("NUMOS"));
            DynamicVO parceiroVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Parceiro", ordemServicoVO.asBigDecimal("CODPARC"));
            String descricao = ordemServicoVO.asString("DESCRICAO");

            DynamicVO avisoVO = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("AvisoSistema");

            StringBuffer bufTitulo = new StringBuffer();
            StringBuffer bufDescricao = new StringBuffer();
            // TIPO "P" gets the negotiation wording and TIPO "A" or null gets the OS wording. Any
            // other type leaves both prefixes empty, so the title is just the user's name.
            if(!"A".equals(ordemServicoVO.asString("TIPO")) && ordemServicoVO.asString("TIPO") != null) {
                if ("P".equals(ordemServicoVO.asString("TIPO"))) {
                    bufTitulo.append("Nova Negociação enviada por ");
                    bufDescricao.append("Negociação ");
                }
            } else {
                bufTitulo.append("Nova OS enviada por ");
                bufDescricao.append("Sub-OS ");
            }

            bufTitulo.append(usuarioVO.asString("NOMEUSU"));
            avisoVO.setProperty("TITULO", bufTitulo.toString());
            bufDescricao //
                    .append(ordemServicoVO.asBigDecimal("NUMOS")) //
                    .append("/").append(itemOsVO.asBigDecimal("NUMITEM")) //
                    .append("<br/>");
            String nomeParc = null;

            // Partner code 0 stands for a prospect-only order. In that case the prospect's NOMEPAP
            // is used when CODPAP is set, and otherwise the partner's own name is used.
            if (parceiroVO.asBigDecimal("CODPARC").intValue() == 0) {
                BigDecimal codPap = ordemServicoVO.asBigDecimal("CODPAP");
                if (codPap != null) {
                    DynamicVO parceiroProspectVO = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("ParceiroProspect", codPap);
                    nomeParc = parceiroProspectVO.asString("NOMEPAP");
                }
            }

            if (nomeParc == null) {
                nomeParc = parceiroVO.asString("NOMEPARC");
            }

            // Angle brackets are escaped because the text is stored as HTML with its own <br/>
            // tags.
            bufDescricao.append(StringUtils.getNullAsEmpty(nomeParc) //
                    .trim() //
                    .replaceAll("<", "&lt;") //
                    .replaceAll(">", "&gt;") //
            ).append("<br/><br/>");
            if (descricao != null) {
                bufDescricao.append(descricao.substring(0, Math.min(descricao.length(), 100)) //
                        .replaceAll("<", "&lt;") //
                        .replaceAll(">", "&gt;") //
                );
            }

            descricao = AutoLinkProcessor.generateLinks(bufDescricao.toString());

            avisoVO.setProperty("DESCRICAO", descricao);
            avisoVO.setProperty("CODUSU", itemOsVO.asBigDecimal("CODUSU"));
            avisoVO.setProperty("CODUSUREMETENTE", usuarioVO.asBigDecimal("CODUSU"));
            avisoVO.setProperty("TIPO", "P");
            avisoVO.setProperty("IDENTIFICADOR", ID_AVISO_OS);
            avisoVO.setProperty("IMPORTANCIA", IAvisoSistema.Importancia.BAIXA.getValue());
            // The creation time is stored as epoch milliseconds from System.currentTimeMillis().
            avisoVO.setProperty("DHCRIACAO", System.currentTimeMillis());

            dwfEntityFacade.createEntity("AvisoSistema", (EntityVO) avisoVO);
        }
    }

}
