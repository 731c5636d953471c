/*
 * Configures a tree builder over either step-model records or project-step records, and
 * montaArvore runs that builder to get the root node. getTreeBuilder picks the entity, the filter
 * column, the node and parent-node id properties and the value-object wrapper class from tipo. It
 * then hands the builder a finder ordered by NUMSEQ.
 */
package br.com.meldaria.mgeserv.model.utils;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.mgeserv.model.dwfdata.vo.EtapaProjetoVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ModeloEtapaVO;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.TreeBuilder;

import java.math.BigDecimal;

/**
 * Utilitario para obter a árvore de etapa.
 * 
 */
public class ArvoreEtapa {
    public static final int ARVORE_MODELO = 0;
    public static final int ARVORE_PROJETO = 1;

    /**
     * Obtém a arvore de etapas.
     * 
     * @param tipo ARVORE_MODELO ou ARVORE_PROJETO
     */
    public static TreeBuilder getTreeBuilder(BigDecimal codProjeto, int tipo) throws Exception {
        String nodeIdProperty = null;
        String parentNodeIdProperty = null;
        FinderWrapper finder = null;

        Class voWrapper = null;
        // Only ARVORE_MODELO selects ModeloEtapa filtered on CODMETOD; every other tipo value, not
        // just ARVORE_PROJETO, falls into the EtapaProjeto branch filtered on NUFAP.
        if (tipo == ARVORE_MODELO) {
            nodeIdProperty = "NUMMODELO";
            parentNodeIdProperty = "NUMMODELOPAI";
            finder = new FinderWrapper("ModeloEtapa", "this.CODMETOD = ?", codProjeto);
            voWrapper = ModeloEtapaVO.class;
        } else {
            nodeIdProperty = "NUMETAPA";
            parentNodeIdProperty = "NUMETAPAPAI";
            finder = new FinderWrapper("EtapaProjeto", "this.NUFAP = ?", codProjeto);
            voWrapper = EtapaProjetoVO.class;
        }

        // Records reach the builder sorted by NUMSEQ, whichever branch ran.
        finder.setOrderBy("this.NUMSEQ");

        TreeBuilder builder = new TreeBuilder(nodeIdProperty, parentNodeIdProperty, codProjeto);
        finder.setMaxResults(-1);
        builder.setFinder(finder);
        builder.setVoWrapperClass(voWrapper);

        return builder;
    }

    /**
     * Monta a arvore de etapas.
     */
    public static DefaultTreeNode montaArvore(BigDecimal codProjeto, int tipo) throws Exception {
        TreeBuilder builder = getTreeBuilder(codProjeto, tipo);
        return builder.build();
    }

}
