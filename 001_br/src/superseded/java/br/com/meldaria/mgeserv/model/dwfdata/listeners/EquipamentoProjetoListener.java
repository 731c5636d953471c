/*
 * Guards the allocation of equipment to projects. Inserts are refused for analytic projects; then
 * the date range is checked and the code looks for an existing allocation of the same product or
 * asset whose period overlaps the new one. A match produces a warning message, not an error, so
 * the insert still goes ahead. Updates only recheck the date range. buildFinder turns the row's
 * fields into a dynamic finder that verificaDisponibilidadeEquipamento runs against
 * EquipamentoProjeto.
 */
package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.PersistenceTierMessages;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;

public class EquipamentoProjetoListener extends PersistenceEventAdapter {
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();

        DynamicVO projetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("Projeto",
                new Object[]{vo.getProperty("CODPROJ")});
        // Only projects whose ANALITICO is not "S" accept equipment, and this check comes before
        // the date validation.
        if ("S".equals(projetoVO.getProperty("ANALITICO"))) {
            throw new PersistenceException("O projeto deve ser sintético.");
        }
        checkDateRange(vo);
        verificaDisponibilidadeEquipamento(vo);
    }

    @Override
    public void beforeUpdate(PersistenceEvent event) throws Exception {
        DynamicVO vo = (DynamicVO) event.getVo();
        // Updates skip the availability search, so overlaps caused by changed dates are not
        // reported.
        checkDateRange(vo);
    }

    /**
     * Each field that is present adds a clause joined by AND, and its parameters are appended in
     * the same order as their placeholders. With no product, asset or start date, the condition
     * stays empty.
     */
    private FinderWrapper buildFinder(DynamicVO vo) {
        Collection par = new ArrayList();
        StringBuffer where = new StringBuffer();

        BigDecimal codProd = (BigDecimal) vo.getProperty("CODPROD");
        if (codProd != null) {
            where.append(where.length() > 0 ? " AND " : "").append("this.CODPROD = ? ");
            par.add(codProd);
        }

        String codBem = (String) vo.getProperty("CODBEM");
        if (codBem != null) {
            where.append(where.length() > 0 ? " AND " : "").append("this.CODBEM = ? ");
            par.add(codBem);
        }

        Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
        Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");

        // The clauses match periods that contain the new start, open-ended periods that began by
        // then, and periods that start after it, up to the new end when one is given. For example,
        // a new period 10 to 20 matches an existing 15 to 25 through the last clause.
        if (dhInicial != null) {
            where.append(where.length() > 0 ? " AND " : "").append("(( this.DHINICIAL <= ? AND this.DHFINAL >= ?)");
            where.append(" OR ").append("(this.DHINICIAL <= ? AND this.DHFINAL IS NULL)");

            par.add(dhInicial);
            par.add(dhInicial);
            par.add(dhInicial);

            if (dhFinal != null) {
                where.append(" OR ").append("(this.DHINICIAL > ? AND this.DHINICIAL <= ?))");
                par.add(dhInicial);
                par.add(dhFinal);
            } else {
                where.append(" OR ").append("(this.DHINICIAL > ?))");
                par.add(dhInicial);
            }
        }
        return new FinderWrapper("EquipamentoProjeto", where.toString(), par.toArray());
    }

    private void checkDateRange(DynamicVO vo) throws Exception {
        Timestamp dhInicial = (Timestamp) vo.getProperty("DHINICIAL");
        Timestamp dhFinal = (Timestamp) vo.getProperty("DHFINAL");

        // An equal start and end is allowed, and a missing date on either side skips the check.
        if (dhInicial != null && dhFinal != null && dhFinal.getTime() < dhInicial.getTime()) {
            throw new Exception("A data Final deve ser maior ou igual a data Inicial.");
        }
    }

    private void verificaDisponibilidadeEquipamento(DynamicVO vo) throws Exception {

        EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
        Collection equipamentosProjeto = entityFacade.findByDynamicFinderAsVO(this.buildFinder(vo));
        DynamicVO equipamentoProjetoVO;

        // Only the first match feeds the message, even if several allocations overlap.
        if (equipamentosProjeto.size() > 0) {
            equipamentoProjetoVO = (DynamicVO) (equipamentosProjeto.iterator().hasNext() ? equipamentosProjeto.iterator().next() : null);
        } else
            equipamentoProjetoVO = null;

        if (equipamentoProjetoVO != null) {
            StringBuffer msg = new StringBuffer();
            DynamicVO imobilizadoVO = (DynamicVO) equipamentoProjetoVO.getProperty("Imobilizado");
            DynamicVO projetoVO = (DynamicVO) equipamentoProjetoVO.getProperty("Projeto");

            Timestamp dtInicio = (Timestamp) equipamentoProjetoVO.getProperty("DHINICIAL");
            Timestamp dtFim = (Timestamp) equipamentoProjetoVO.getProperty("DHFINAL");

            SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy");
            // Without a linked asset or a description, the message falls back to a generic
            // subject.
            String descrBem = imobilizadoVO == null ? null : (String) imobilizadoVO.getProperty("DESCRBEM");
            if (descrBem == null) msg.append("Este equipamento");
            else msg.append("O equipamento '" + descrBem + "'");

            msg.append(" está vinculado ao projeto '");
            msg.append((String) projetoVO.getProperty("ABREVIATURA"));

            // The period wording depends on which dates the existing allocation has: none, a start
            // and an end, or a start only with "from" wording, all formatted as dd/MM/yyyy.
            if (dtInicio == null) {
                msg.append("'.");
            } else if (dtFim != null) {
                msg.append("' de ").append(format.format(dtInicio));
                msg.append(" à ").append(format.format(dtFim)).append(".");
            } else {
                msg.append("' a partir de ").append(format.format(dtInicio));
                msg.append(".");
            }

            PersistenceTierMessages tierMessages = PersistenceTierMessages.getSingleton();
            // The message is queued under the key EquipamentoProjeto.multiplaAlocacao and does not
            // abort the insert.
            tierMessages.pushMessage(new PersistenceTierMessages.Message(msg.toString(), "EquipamentoProjeto.multiplaAlocacao"));
        }
    }
}
