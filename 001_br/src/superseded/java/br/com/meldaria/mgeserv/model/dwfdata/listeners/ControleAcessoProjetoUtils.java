package br.com.meldaria.mgeserv.model.dwfdata.listeners;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.mgeserv.model.dwfdata.vo.ProjetoServicoVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.servicos.util.RelacionamentoUsuarioUtils;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.parameter.client.ListBuilder;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

public class ControleAcessoProjetoUtils {

	/**
	 * Read once when the class loads. When true, both checks in this class never throw, because
	 * the condition below becomes false for every user.
	 */
	private static boolean substExecutante = JapeSession.getPropertyAsBoolean("mgeos.inativar.usuario.substituir.executante", false);
	
	/**
	 * Valida se o usuário logado pode alterar etapas do projeto indicado pelo NUFAP do evento.
	 * 
	 * @param event
	 * @param errorMsg Mensagem de erro caso usuário não tenha acesso
	 * @throws Exception
	 */
	public static void validarAcaoEtapa(PersistenceEvent event, String errorMsg) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ProjetoServicoVO projetoVO = (ProjetoServicoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico",
				vo.getProperty("NUFAP"), ProjetoServicoVO.class);
		
		validarAcaoEtapa(projetoVO.getCODCOORD(), projetoVO.getNUFAP(), errorMsg);
	}
	
	/**
	 * Valida se o usuário logado pode alterar etapas do projeto.
	 * 
	 * @param codCoord Código do Coordenador do Projeto/Servico
	 * @param codProjeto Número do projeto
	 * @param errorMsg Mensagem de erro caso usuário não tenha acesso
	 * @throws Exception
	 */
	public static void validarAcaoEtapa(BigDecimal codCoord, BigDecimal codProjeto, String errorMsg) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");

		// Access is granted to the coordinator, to a services manager of the coordinator, or to
		// anyone when the flag is set. The manager lookup runs only after the cheaper tests fail.
		if (!authInfo.getUserID().equals(codCoord) && !substExecutante
				&& !RelacionamentoUsuarioUtils.ehGerenteServicos(authInfo.getUserID(), codCoord)) {
			// O usuário não é o coordenador nem gerente; só pode alterar se fizer parte da equipe do projeto
			// com uma função que permita alteração
			String strFuncoesAlteramProjeto = (String) MGECoreParameter.getParameter("funcoes.que.alteram.fap");
			// The parameter lists team functions allowed to change steps. The user needs a team
			// entry in this project holding one of them.
			List funcoesAlteram = ListBuilder.buildNumericListFromParameter(strFuncoesAlteramProjeto);

			// The [2] refers to funcoesAlteram at index 2 of the argument array. Keep the index
			// and the array order aligned.
			FinderWrapper finder = new FinderWrapper("EquipeProjeto",
					"this.NUFAP = ? and this.CODUSU = ? and this.CODTIPFUNCAO inCollection[2]", new Object[]{codProjeto, authInfo.getUserID(), funcoesAlteram});
			Collection c = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

			if (c.isEmpty()) {
				// IllegalAccessException is not a PersistenceException, so handlers catching only
				// the latter will not see it.
				throw new IllegalAccessException(errorMsg);
			}
		}
	}
	
	/**
	 * Valida se o usuário logado pode alterar o projeto indicado pelo NUFAP do evento.
	 * 
	 * @param event
	 * @param errorMsg
	 * @throws Exception
	 */
	public static void validarAcaoProjeto(PersistenceEvent event, String errorMsg) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ProjetoServicoVO projetoVO = (ProjetoServicoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO("ProjetoServico",
				vo.getProperty("NUFAP"), ProjetoServicoVO.class);
		validarAcaoProjeto(projetoVO.getCODCOORD(), errorMsg);
	}
	
	/**
	 * Valida se o usuário logado pode alterar o projeto.
	 * 
	 * @param codCoord Código do coordenador do Projeto/Servico
	 * @param errorMsg
	 * @throws Exception
	 */
	public static void validarAcaoProjeto(BigDecimal codCoord, String errorMsg) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
		
		// Stricter than validarAcaoEtapa: there is no team-membership fallback, only the
		// coordinator, a manager, or the flag.
		if (!authInfo.getUserID().equals(codCoord) && !substExecutante
				&& !RelacionamentoUsuarioUtils.ehGerenteServicos(authInfo.getUserID(), codCoord)) {
			// O usuário não é o coordenador nem gerente do projeto/serviço
			throw new IllegalAccessException(errorMsg);
		}
	}
}
