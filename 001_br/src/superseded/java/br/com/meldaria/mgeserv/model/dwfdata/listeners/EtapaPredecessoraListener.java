/*
 * Validates links between a project stage and its predecessor, and reschedules the dependent
 * (base) stage. Insert first runs cycle detection, then checks project status and access rights.
 * Unless validar.etapas.predecessoras.projeto is false, it then recalculates the base stage's
 * planned dates. Update always runs the status, access and recalculation steps, while delete only
 * checks status and access. The recalculation reads both stages, keeps the base stage's length and
 * moves it according to the link type, then writes the new dates back through the base stage's
 * persistent entity.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.model.util.ProjetoHelper;
import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class EtapaPredecessoraListener extends PersistenceEventAdapter {
    /**
     * These three values of TIPO select how processaRelacionamento places the base stage relative
     * to its predecessor.
     */
    private static final String INICIO_A_INICIO = "II";
    private static final String TERMINO_A_INICIO = "TI";
    private static final String TERMINO_A_TERMINO = "TT";

    @Override
    public void beforeDelete(final PersistenceEvent event) throws Exception {
        ProjetoHelper.validarStatusProjeto(event, "Não é permitido remover predecessoras das etapas de projetos com status '${status}'");
        ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem remover uma Etapa Predecessora do Projeto.");
    }

    @Override
    public void beforeInsert(final PersistenceEvent event) throws Exception {
        final DynamicVO vo = (DynamicVO) event.getVo();
        // Cycle detection is called with the project, the base stage, the predecessor stage and
        // the event's JDBC wrapper. It runs before the status and access checks.
        final DetectorRelacionamentoCircularEtapas drc = new DetectorRelacionamentoCircularEtapas(vo.asBigDecimal("NUFAP"),
                vo.asBigDecimal("NUMETAPA"),
                vo.asBigDecimal("NUMETAPAPRED"),
                event.getJdbcWrapper());

        drc.detectar();

        ProjetoHelper.validarStatusProjeto(event, "Não é permitido incluir predecessoras das etapas de projetos com status '${status}'");
        ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem incluir uma Etapa Predecessora do Projeto.");


        final boolean validarEtapasPredecessoras = JapeSession.getPropertyAsBoolean("validar.etapas.predecessoras.projeto", Boolean.TRUE);
        if (validarEtapasPredecessoras) {
            processaRelacionamento(event);
        }

    }

    @Override
    public void beforeUpdate(final PersistenceEvent event) throws Exception {
        ProjetoHelper.validarStatusProjeto(event, "Não é permitido alterar predecessoras das etapas de projetos com status '${status}'");
        ControleAcessoProjetoUtils.validarAcaoEtapa(event, "Somente o Coordenador, seu Gerente de Serviços ou membro de equipe com privilégios podem alterar uma Etapa Predecessora do Projeto.");
        // Unlike insert, update recalculates the dates without consulting the session property.
        processaRelacionamento(event);
    }

    private void processaRelacionamento(final PersistenceEvent event) throws Exception {
        try {
            final DynamicVO ligacaoPredecessorasVO = (DynamicVO) event.getVo();
            EtapaProjetoVO etapaPredecessoraVO = null;
            EtapaProjetoVO etapaBaseVO = null;

            // The predecessor is only read as a VO. The base stage is loaded as an entity so its
            // modified VO can be stored back at the end.
            etapaPredecessoraVO = (EtapaProjetoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EtapaProjeto",
                    new Object[] { ligacaoPredecessorasVO.getProperty("NUFAP"), ligacaoPredecessorasVO.getProperty("NUMETAPAPRED") }, EtapaProjetoVO.class);

            final PersistentLocalEntity etapaBase = EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKey("EtapaProjeto",
                    new Object[] { ligacaoPredecessorasVO.getProperty("NUFAP"), ligacaoPredecessorasVO.getProperty("NUMETAPA") });
            etapaBaseVO = (EtapaProjetoVO) ((DynamicVO) etapaBase.getValueObject()).wrapInterface(EtapaProjetoVO.class);

            final Timestamp iniPrevEtapaPredecessora = etapaPredecessoraVO.getDTCEDOINIPREV();
            final Timestamp fimPrevEtapaPredecessora = etapaPredecessoraVO.getDTCEDOFIMPREV();
            final Timestamp iniPrevEtapa = etapaBaseVO.getDTCEDOINIPREV();
            final Timestamp fimPrevEtapa = etapaBaseVO.getDTCEDOFIMPREV();

            // All four early dates (DTCEDO fields) of both stages must be set. The late dates
            // (DTTARDE fields) are never read and are overwritten below.
            if (iniPrevEtapaPredecessora == null || fimPrevEtapaPredecessora == null || iniPrevEtapa == null || fimPrevEtapa == null) {
                throw new PersistenceException(
                        "Esta operação requer que os cronograma da etapa base e da predecessora estejam corretamente definidos.");
            }

            /* Recalcula as datas previstas da etapa base conforme o tipo de precedência */
            final String tipoPrecedencia = (String) ligacaoPredecessorasVO.getProperty("TIPO");
            // Gives the base stage's length, which is added with Calendar.DAY_OF_MONTH, so it is
            // treated as a day count. Every branch keeps this length; the examples below assume 5
            // days.
            final int totalDiasEtapa = TimeUtils.getDifference(fimPrevEtapa, iniPrevEtapa, false);

            // For example, if the predecessor starts on day 10, the base stage runs from day 10 to
            // day 15. Its late dates are set equal to its early dates.
            if (INICIO_A_INICIO.equals(tipoPrecedencia)) {
                final Calendar c = new GregorianCalendar();
                c.setTimeInMillis(iniPrevEtapaPredecessora.getTime());
                c.add(Calendar.DAY_OF_MONTH, totalDiasEtapa);
                etapaBaseVO.setDTCEDOINIPREV(iniPrevEtapaPredecessora);
                etapaBaseVO.setDTTARDEINIPREV(iniPrevEtapaPredecessora);
                etapaBaseVO.setDTCEDOFIMPREV(new Timestamp(c.getTimeInMillis()));
                etapaBaseVO.setDTTARDEFIMPREV(etapaBaseVO.getDTCEDOFIMPREV());
            } else if (TERMINO_A_INICIO.equals(tipoPrecedencia)) {
                // For example, if the predecessor ends on day 20, the base stage starts one day
                // later on day 21 and ends on day 20 + 5 + 1 = 26.
                etapaBaseVO.setDTCEDOINIPREV(new Timestamp(TimeUtils.add(fimPrevEtapaPredecessora.getTime(), 1, Calendar.DAY_OF_MONTH)));
                etapaBaseVO.setDTTARDEINIPREV(etapaBaseVO.getDTCEDOINIPREV());
                etapaBaseVO.setDTCEDOFIMPREV(new Timestamp(TimeUtils.add(fimPrevEtapaPredecessora.getTime(), totalDiasEtapa + 1, Calendar.DAY_OF_MONTH)));
                etapaBaseVO.setDTTARDEFIMPREV(etapaBaseVO.getDTCEDOFIMPREV());
            } else if (TERMINO_A_TERMINO.equals(tipoPrecedencia)) {
                // For example, if the predecessor ends on day 20, the base stage ends on day 20
                // and starts 5 days earlier, on day 15.
                final Calendar c = new GregorianCalendar();
                c.setTimeInMillis(fimPrevEtapaPredecessora.getTime());
                c.add(Calendar.DAY_OF_MONTH, -totalDiasEtapa);
                etapaBaseVO.setDTCEDOINIPREV(new Timestamp(c.getTimeInMillis()));
                etapaBaseVO.setDTTARDEINIPREV(etapaBaseVO.getDTCEDOINIPREV());
                etapaBaseVO.setDTCEDOFIMPREV(fimPrevEtapaPredecessora);
                etapaBaseVO.setDTTARDEFIMPREV(fimPrevEtapaPredecessora);
            }

            // This runs for any TIPO value; with a type none of the branches match, the VO is
            // written back with its dates unchanged.
            etapaBase.setValueObject(etapaBaseVO);
        } catch (final Exception e) {
            // Every failure, including the missing schedule error above, is rethrown through
            // PersistenceException.throwMe.
            PersistenceException.throwMe(e);
        }
    }

}
