/*
 * Defines a flat set of string constants, grouped loosely by area: project and step models,
 * service orders, laboratory samples and reports, billing, and project baselines. Every value is
 * distinct. Each one is a compile-time constant, so code that reads one gets the text copied in
 * when it is compiled and must be recompiled whenever a value changes.
 */
package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;

/**
 * As an interface extending Serializable, any class that implements it becomes Serializable and
 * can use these names unqualified. Fields here are implicitly public, static and final, so the
 * explicit modifiers change nothing.
 */
public interface ServEntityNames extends Serializable {
	public final static String MODELO_ETAPA = "ModeloEtapa";
	public final static String MODELO_PROJETO = "ModeloProjeto";
	/**
	 * The value is abbreviated to ServicoModEtapa, so the string does not spell out the constant
	 * name; the same holds for RECURSO_MODELO_ETAPA.
	 */
	public final static String SERVICO_MODELO_ETAPA = "ServicoModEtapa";
	public final static String RECURSO_MODELO_ETAPA = "RecursoModEtapa";
	public final static String PROJETO_SERVICO = "ProjetoServico";
	public final static String ETAPA_PROJETO = "EtapaProjeto";
	public final static String HISTORICO_ETAPA = "HistoricoEtapa";
	public final static String EQUIPE_ETAPA = "EquipeEtapa";
	public final static String EQUIPE_PROJETO = "EquipeProjeto";
	public final static String SERVICO_ETAPA = "ServicoEtapa";
	public final static String PRODUTO_PROJETO = "ProdutoProjeto";
	public static final String RELACIONAMENTO_USUARIO = "RelacionamentoUsuario";
	public final static String ORDEM_SERVICO = "OrdemServico";
	public final static String ITEM_ORDEM_SERVICO = "ItemOrdemServico";
	public final static String FINANCEIRO = "Financeiro";
	/**
	 * String comparison is case-sensitive: this value ends in OS, while CLASSIFICACAO_OS and
	 * SITUACAO_SUBOS end in Os.
	 */
	public final static String OCORRENCIA_OS = "OcorrenciaOS";
	public final static String ETAPA_PREDECESSORA = "EtapaPredecessora";
	public final static String SERVICO_PRODUTO_EXECUTANTE = "ServicoProdutoExecutante";
	public final static String CONTATO = "Contato";
	public final static String PEDIDO_PROJETO = "PedidoProjeto";
	public final static String TIPO_PARALISACAO = "TipoParalisacao";	
	public final static String EQUIPE_POR_PROJETO = "EquipePorProjeto";
	public final static String EQUIPAMENTO_PROJETO = "EquipamentoProjeto";
	public final static String VEICULO_POR_PROJETO = "VeiculoPorProjeto";
	public final static String RESULTADO_ANALISE = "ResultadoAnalise";
	public final static String STATUS_AMOSTRA = "StatusAmostra";
	public final static String CABECALHO_LAUDO = "CabecalhoLaudo";
	public final static String ITEM_LAUDO = "ItemLaudo";
	/**
	 * Constant and value differ entirely here, so search by the value CaracteristicaAnalisavel,
	 * not by COMPOSTO.
	 */
	public final static String COMPOSTO = "CaracteristicaAnalisavel";
	public final static String COLETA_AMOSTRA = "ColetaAmostra";
	public final static String EQUIPE = "Equipe";
	public final static String MEMBRO_EQUIPE = "MembroEquipe";
	public final static String TIPO_ANALISE = "TipoAnalise";
	public final static String AMOSTRA = "Amostra";
	public final static String TIPO_ANALISE_AMOSTRA = "TipoAnaliseAmostra";
	/**
	 * Likewise the value is MovimentoRM, sharing the RM suffix of FATURAMENTO_RM and
	 * ITEM_MOVIMENTO_RM rather than matching the constant name.
	 */
	public final static String MOVIMENTO_MEDICAO = "MovimentoRM";
	public final static String CONTRATO = "Contrato";
	public final static String METADADO_OBJETO_PROJETO = "MetadadoObjetoProjeto";
	public final static String LOG_APONTAMENTO = "LogApontamento";
	public final static String MOVIMENTO_APONTAMENTO = "MovimentoApontamento";
	public final static String RESUMO_FATURAMENTO = "ResumoFaturamento";
	public final static String ITEM_RESUMO_FATURAMENTO = "ItemResumoFaturamento";
	public final static String FATURAMENTO_RM = "FaturamentoRM";
	public final static String ITEM_MOVIMENTO_RM = "ItemMovimentoRM";
	public final static String CLASSIFICACAO_OS = "ClassificacaoOs";
	/**
	 * The value carries an extra word: ExpectativaEsforcoPreVenda.
	 */
	public final static String EXPECTATIVA_PREVENDA = "ExpectativaEsforcoPreVenda";
	public final static String NOTIFICACAO_SONORA = "NotificacaoSonora";
	public final static String SITUACAO_SUBOS = "SituacaoSubOs";
	public final static String PESQUISA_ORDEM_SERVICO = "PesquisaOrdemServico";
	public final static String ANEXO = "Anexo";
	public final static String CENTRO_RESULTADO = "CentroResultado";
	/**
	 * Four baseline names follow, for project, step, requirement and requirement per step.
	 */
	public final static String LINHA_BASE_PROJETO = "LinhaBaseProjeto";
	public final static String LINHA_BASE_ETAPA = "LinhaBaseEtapa";
	public final static String LINHA_BASE_REQUISITO = "LinhaBaseRequisito";
	public final static String LINHA_BASE_REQUISITO_ETAPA = "LinhaBaseRequisitoEtapa";
	public final static String HISTORICO_STATUS_PROJETO = "HistoricoStatusProjeto";
	public final static String HISTORICO_SUPLEMENTACAO = "HistoricoSuplementacao";
	public final static String INSUMO_MODELO_ETAPA = "InsumoModeloEtapa";
	public final static String INSUMO_ETAPA = "InsumoEtapa";
	public final static String MODELO_ETAPA_PREDECESSORA = "ModeloEtapaPredecessora";
	public final static String TIPO_RECURSO = "TipoRecurso";
}
