package br.com.meldaria.mgeserv.model.services;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.TreeNavigator;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.ejb.SessionBean;

@SuppressWarnings({"rawtypes","serial","unchecked"})
public class ProjetoSPBean implements SessionBean {
    
    public class PeriodoEtapa {
        private Timestamp dataFimLim;
        private Timestamp dataFimPrev;
        private Timestamp dataIniLim;
        private Timestamp dataIniPrev;

        public Timestamp getDataFimLim() {
            return dataFimLim;
        }

        public Timestamp getDataFimPrev() {
            return dataFimPrev;
        }

        public Timestamp getDataIniLim() {
            return dataIniLim;
        }

        public Timestamp getDataIniPrev() {
            return dataIniPrev;
        }

        public void setDataFimLim(Timestamp dataFimLim) {
            this.dataFimLim = dataFimLim;
        }

        public void setDataFimPrev(Timestamp dataFimPrev) {
            this.dataFimPrev = dataFimPrev;
        }

        public void setDataIniLim(Timestamp dataIniLim) {
            this.dataIniLim = dataIniLim;
        }

        public void setDataIniPrev(Timestamp dataIniPrev) {
            this.dataIniPrev = dataIniPrev;
        }
    }

    public class PeriodoProjeto {
        private Timestamp dataFim;
        private Timestamp dataInicio;

        public Timestamp getDataFim() {
            return dataFim;
        }

        public Timestamp getDataInicio() {
            return dataInicio;
        }

        public void setDataFim(Timestamp dataFim) {
            this.dataFim = dataFim;
        }

        public void setDataInicio(Timestamp dataInicio) {
            this.dataInicio = dataInicio;
        }
    }

    // Copies a stage with its team, services and whole subtree under another parent in the same
    // project.
    private class CopiadorEtapas {

        private BigDecimal nuFAP;
        private BigDecimal numEtapaDest;
        private Map<BigDecimal, DynamicVO> etapas;

        public CopiadorEtapas(BigDecimal nuFAP) {
            this.nuFAP = nuFAP;
            etapas = new HashMap<>();
        }

        public void copiarColar(BigDecimal numEtapaCopiar, BigDecimal numEtapaPai) throws Exception {
            numEtapaDest = numEtapaPai;
            DynamicVO etapaProjetoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("EtapaProjeto", new Object[] { nuFAP, numEtapaCopiar });
            // Only the top copied stage loses NUMSEQ; descendants keep the sequence of their
            // source.
            etapaProjetoVO.setProperty("NUMSEQ", null);
            persistEtapa(etapaProjetoVO, numEtapaPai);
        }

        public void persistEtapa(DynamicVO etapaProjetoVOCopiar, BigDecimal numEtapaPai) throws Exception {
            BigDecimal numEtapaCopiar = ((BigDecimal) etapaProjetoVOCopiar.asBigDecimal("NUMETAPA"));

            // Children are looked up by the source NUMETAPA, which is read before NUMETAPA is
            // cleared below; each child is then recreated under the new number.
            FinderWrapper finderEtapasFilhas = new FinderWrapper("EtapaProjeto", "this.NUFAP = ? and this.NUMETAPAPAI = ?", new Object[] { nuFAP, numEtapaCopiar });
            Collection<DynamicVO> children = EntityFacadeFactory.getDWFFacade().findByDynamicFinderAsVO(finderEtapasFilhas);

            // etapas is never cleared, so one instance rejects any stage met twice, even across
            // separate copiarColar calls; build a new CopiadorEtapas for each paste.
            if (etapas.containsKey(numEtapaCopiar)) {
                throw new Exception("" + "Não é possível copiar e colar etapas descendentes.");
            } else if (numEtapaCopiar.equals(numEtapaDest)) {
                throw new Exception("" + "A etapa de destino não pode estar entre as etapas copiadas.");
            }

            Collection<DynamicVO> equipe = (Collection) etapaProjetoVOCopiar.getProperty("EquipeEtapa");
            for (DynamicVO equipeEtapaVO : equipe) {
                // Source keys are cleared so the team rows are created for the new stage instead
                // of keeping the source stage's keys.
                equipeEtapaVO.setPrimaryKey(null);
                equipeEtapaVO.setProperty("NUMETAPA", null);
            }
            Collection<DynamicVO> servicos = (Collection) etapaProjetoVOCopiar.getProperty("ServicoEtapa");
            for (DynamicVO servicoEtapaVO : servicos) {
                servicoEtapaVO.setPrimaryKey(null);
                servicoEtapaVO.setProperty("NUMETAPA", null);
            }
            etapaProjetoVOCopiar.setProperty("NUMETAPA", null);
            etapaProjetoVOCopiar.setProperty("NUMETAPAPAI", numEtapaPai);
            // History is not copied, and the nested stages are dropped from the VO because
            // descendants are copied only by the recursion below.
            etapaProjetoVOCopiar.setProperty("HistoricoEtapa", null);
            etapaProjetoVOCopiar.setProperty("EtapaProjeto", null);

            PersistentLocalEntity etapaProjetoPLE = EntityFacadeFactory.getDWFFacade().createEntity("EtapaProjeto", (EntityVO) etapaProjetoVOCopiar);
            etapaProjetoVOCopiar = (DynamicVO) etapaProjetoPLE.getValueObject();

            etapas.put(numEtapaCopiar, etapaProjetoVOCopiar);

            BigDecimal newNumEtapa = etapaProjetoVOCopiar.asBigDecimal("NUMETAPA");
            for (DynamicVO childVO : children) {
                persistEtapa(childVO, newNumEtapa);
            }
        }
    }

    private class InsumoKey {
        private BigDecimal codProd;
        private String codVol;
        private String controle;

        /**
         * A null product becomes zero and a blank or null control becomes a single space, so
         * (null, "") and (0, " ") are the same key; codVol is never set and plays no part in
         * equality.
         */
        public InsumoKey(BigDecimal codProd, String controle) {
            this.codProd = BigDecimalUtil.getValueOrZero(codProd);
            this.controle = StringUtils.getEmptyAsNull(controle) == null ? " " : controle;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof InsumoKey)) {
                return false;
            }

            InsumoKey ik = (InsumoKey) o;

            if ((codProd.compareTo(ik.codProd) == 0) && controle.equals(ik.controle)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            return (this.controle + this.codProd).hashCode();
        }
    }

    private class RealizadoEtapa {
        private BigDecimal numEtapa;
        private BigDecimal totalComplementar;
        private BigDecimal totalConformidade;
        private BigDecimal totalNaoConformidade;
        private Timestamp fimRealizado;
        private Timestamp inicioRealizado;

        public Timestamp getFimRealizado() {
            return fimRealizado;
        }

        public Timestamp getInicioRealizado() {
            return inicioRealizado;
        }

        public BigDecimal getNumEtapa() {
            return numEtapa;
        }

        public BigDecimal getTotalComplementar() {
            return totalComplementar;
        }

        public BigDecimal getTotalConformidade() {
            return totalConformidade;
        }

        public BigDecimal getTotalNaoConformidade() {
            return totalNaoConformidade;
        }

        public void setFimRealizado(Timestamp fimRealizado) {
            this.fimRealizado = fimRealizado;
        }

        public void setInicioRealizado(Timestamp inicioRealizado) {
            this.inicioRealizado = inicioRealizado;
        }

        public void setNumEtapa(BigDecimal numEtapa) {
            this.numEtapa = numEtapa;
        }

        public void setTotalComplementar(BigDecimal totalComplementar) {
            this.totalComplementar = totalComplementar;
        }

        public void setTotalConformidade(BigDecimal totalConformidade) {
            this.totalConformidade = totalConformidade;
        }

        public void setTotalNaoConformidade(BigDecimal totalNaoConformidade) {
            this.totalNaoConformidade = totalNaoConformidade;
        }
    }

    // Rolls leaf stages up into their ancestor stages: planned time, time spent, available time,
    // supplement values and the earliest and latest planned dates.
    private class SintetizadorEtapas {
        
        private Map processos = new HashMap();
        private Map tempoExecucaoPorEtapa = new HashMap();

        public SintetizadorEtapas() {

        }

        public void processar(DefaultTreeNode noRaizEtapa) throws Exception {
            
            // The tree id is passed on as the project NUFAP.
            this.preparaTempoExecutado(noRaizEtapa.getTreeId());
            
            TreeNavigator treeNavigator = new TreeNavigator(new TreeNavigator.NodeVisitor() {
                public void visitNode(DefaultTreeNode node, List path, int nivel) {
                    DynamicVO vo = (DynamicVO) node.getNodeVO();
                    if (vo != null) {
                        vo.setAceptTransientProperties(true);
                        vo.setProperty("TEMPOGASTO", BigDecimalUtil.ZERO_VALUE);
                        vo.setProperty("TEMPODISPONIVEL", null);
                    }
                    if (node.getChildren().isEmpty()) {
                        acumulaHorasProcesso(node);
                    } else {
                        DynamicVO procVO = (DynamicVO) node.getNodeVO();
                        // Inner nodes restart at zero so their VALOR ends up as the sum of their
                        // leaves' VALOR.
                        if (procVO != null)
                          procVO.setProperty("VALOR", BigDecimalUtil.ZERO_VALUE);
                        processos.put(node.getNodeId(), node);
                    }
                }
            });
            treeNavigator.navigate(noRaizEtapa);
        }

        private void acumulaHorasProcesso(DefaultTreeNode noEtapa) {
            BigDecimal curParentNodeId = noEtapa.getParentNodeId();
            DefaultTreeNode parentNode = null;
            EtapaProjetoVO parentVO = null;
            EtapaProjetoVO etapaVO = (EtapaProjetoVO) noEtapa.getNodeVO();
            if (etapaVO == null) {
                return;
            }

            int tempoEtapa = TimeUtils.time2Minutes(etapaVO.getVALOR()).intValue();
            Timestamp inicioCedo = etapaVO.getDTCEDOINIPREV();
            Timestamp fimCedo = etapaVO.getDTCEDOFIMPREV();
            Timestamp inicioTarde = etapaVO.getDTTARDEINIPREV();
            Timestamp fimTarde = etapaVO.getDTTARDEFIMPREV();

            // Only the exact value "S" turns supplementing on; null or any other value counts as
            // off.
            boolean empresta = "S".equals(etapaVO.getSUPLEMENTA());
            boolean pegaEmprestado = "S".equals(etapaVO.getSUPLEMENTADO());
            // Null supplement values count as zero minutes.
            int limiteEmpresta = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTA())).intValue();
            int jaEmprestou = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTAREA())).intValue();
            int limiteEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTADO())).intValue();
            int jaPegouEmprestado = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(etapaVO.getVLRSUPLEMENTADOREA())).intValue();
            // The summed time from the query is taken as minutes as it stands, without
            // time2Minutes; a stage with no executed items counts as zero.
            int tempoExecEtapa = BigDecimalUtil.getValueOrZero((BigDecimal)this.tempoExecucaoPorEtapa.get(noEtapa.getNodeId())).intValue();
            

            ((DynamicVO) etapaVO).setProperty("TEMPOGASTO", TimeUtils.minutes2Time(tempoExecEtapa));
            ((DynamicVO) etapaVO).setProperty("TEMPODISPONIVEL",
                    TimeUtils.minutes2Time(tempoEtapa + jaPegouEmprestado - (jaEmprestou + tempoExecEtapa)));

            // propaga datas, suplementos e tempos da etapa para todos os processos ancestrais
            while ((curParentNodeId != null) && ((parentNode = (DefaultTreeNode) this.processos.get(curParentNodeId)) != null)) {
                parentVO = (EtapaProjetoVO) parentNode.getNodeVO();
                if (parentVO != null) {
                    // The parent's own dates are not reset, so they only widen, towards the
                    // earliest start and the latest end among the parent and its leaves.
                    if (inicioCedo != null) {
                        if ((parentVO.getDTCEDOINIPREV() == null) || (inicioCedo.before(parentVO.getDTCEDOINIPREV()))) {
                            parentVO.setDTCEDOINIPREV(inicioCedo);
                        }
                    }
                    if (inicioTarde != null) {
                        if ((parentVO.getDTTARDEINIPREV() == null) || (inicioTarde.before(parentVO.getDTTARDEINIPREV()))) {
                            parentVO.setDTTARDEINIPREV(inicioTarde);
                        }
                    }
                    if (fimCedo != null) {
                        if ((parentVO.getDTCEDOFIMPREV() == null) || (fimCedo.after(parentVO.getDTCEDOFIMPREV()))) {
                            parentVO.setDTCEDOFIMPREV(fimCedo);
                        }
                    }
                    if (fimTarde != null) {
                        if ((parentVO.getDTTARDEFIMPREV() == null) || (fimTarde.after(parentVO.getDTTARDEFIMPREV()))) {
                            parentVO.setDTTARDEFIMPREV(fimTarde);
                        }
                    }

                    // Supplement values are added on top of what the parent already holds, because
                    // the visitor does not clear them.
                    if (empresta) {
                        parentVO.setSUPLEMENTA("S");
                        parentVO.setVLRSUPLEMENTA(TimeUtils.minutes2Time(
                                TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTA())).intValue() + limiteEmpresta));
                        parentVO.setVLRSUPLEMENTAREA(TimeUtils.minutes2Time(TimeUtils
                                .time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTAREA())).intValue() + jaEmprestou));
                    }
                    if (pegaEmprestado) {
                        parentVO.setSUPLEMENTADO("S");
                        parentVO.setVLRSUPLEMENTADO(TimeUtils.minutes2Time(
                                TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTADO())).intValue() + limiteEmprestado));
                        parentVO.setVLRSUPLEMENTADOREA(TimeUtils.minutes2Time(TimeUtils
                                .time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTADOREA())).intValue() + jaPegouEmprestado));
                    }

                    int tempoParent = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVALOR())).intValue();
                    tempoParent += tempoEtapa;
                    // No null guard is needed here because the visitor set TEMPOGASTO to zero on
                    // every non-null node before any leaf is accumulated.
                    int tempoGastoParent = TimeUtils.time2Minutes((BigDecimal) ((DynamicVO) parentVO).getProperty("TEMPOGASTO")).intValue();
                    tempoGastoParent += tempoExecEtapa;
                    

                    parentVO.setVALOR(TimeUtils.minutes2Time(tempoParent));
                    ((DynamicVO) parentVO).setProperty("TEMPOGASTO", TimeUtils.minutes2Time(tempoGastoParent));
                    
                    int jaEmprestouParent = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTAREA())).intValue();
                    int jaPegouEmprestadoParent = TimeUtils.time2Minutes(BigDecimalUtil.getValueOrZero(parentVO.getVLRSUPLEMENTADOREA())).intValue();
                    ((DynamicVO) parentVO).setProperty("TEMPODISPONIVEL", TimeUtils.minutes2Time(tempoParent + jaPegouEmprestadoParent - (jaEmprestouParent + tempoGastoParent)));
                }
                curParentNodeId = parentNode.getParentNodeId();
            }
        }
        
        /**
         * Fills tempoExecucaoPorEtapa with time spent per NUMETAPA, counting only items that are
         * neither rework nor billed; lookups use the tree node id, so node ids must be NUMETAPA
         * values.
         */
        private void preparaTempoExecutado(BigDecimal codProjeto) throws Exception{
            JdbcWrapper conn = null;
            try {
                conn = EntityFacadeFactory.getDWFFacade().getJdbcWrapper("ProjetoServico");
                NativeSql sql = new NativeSql(conn);
                StringBuffer buf = new StringBuffer();
                buf.append(" SELECT");
                buf.append(" ITE.NUMETAPA ,");
                buf.append(" SUM(ITE.TEMPGASTO)");
                buf.append(" FROM TCSITE ITE INNER JOIN TCSOSE OSE ON (OSE.NUMOS = ITE.NUMOS)");
                buf.append(" WHERE ");
                buf.append(" OSE.NUFAP = ? AND");
                buf.append(" ITE.RETRABALHO = 'N' AND");
                buf.append(" ITE.COBRAR = 'N'");
                buf.append(" GROUP BY ITE.NUMETAPA");
             
                sql.addParameter(codProjeto);
                
                ResultSet rset = sql.executeQuery(buf);
                
                // Cleared before refilling so a rerun does not keep stages from an earlier
                // project.
                tempoExecucaoPorEtapa.clear();
                while(rset.next()){
                    BigDecimal idEtapa = rset.getBigDecimal(1);
                    BigDecimal tempoExecutadoMinutos = rset.getBigDecimal(2);
                    tempoExecucaoPorEtapa.put(idEtapa, tempoExecutadoMinutos);
                    
                }
            } finally {
                // The session is closed even when the query fails.
                if(conn != null)
                    conn.closeSession();
            }           
        }
    }

    private static class ProjetoInfo {
        private String cor;
        private Date inicio;
    }
}
