/*
 * Guards changes to a project and its stages by the authenticated user. The event overloads load
 * the ProjetoServico named by the event row's NUFAP and pass its coordinator to the code-based
 * overloads. A check passes when the user is the coordinator, when the static flag is true, or
 * when ehGerenteServicos accepts the user for that coordinator. Stage actions also pass when the
 * user is on the project team with a function listed in the funcoes.que.alteram.fap parameter.
 * Failures throw an IllegalAccessException registered with SKError.
 */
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
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;

public class ControleAcessoProjetoUtils {

	/**
	 * Read once when the class is initialized; while it is true, no check in this class throws.
	 */
	private static boolean substExecutante = JapeSession.getPropertyAsBoolean( "mgeos.inativar.usuario.substituir.executante", false );
	
	public static void validarAcaoEtapa(PersistenceEvent event, String errorMsg) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ProjetoServicoVO projetoVO = (ProjetoServicoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
				"ProjetoServico", vo.getProperty("NUFAP"), ProjetoServicoVO.class);
		validarAcaoEtapa(projetoVO.getCODCOORD(), projetoVO.getNUFAP(), errorMsg);
	}

	@SuppressWarnings("unchecked")
	public static void validarAcaoEtapa(BigDecimal codCoord, BigDecimal codProjeto, String errorMsg) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
		// se o usuario não é o coordenador
		if (!authInfo.getUserID().equals(codCoord) && !substExecutante && !RelacionamentoUsuarioUtils.ehGerenteServicos(authInfo.getUserID(), codCoord)) {
			// recuperando as funcoes que alteram
			String strFuncoesAlteramProjeto = (String) MGECoreParameter.getParameter("funcoes.que.alteram.fap");
			List funcoesAlteram = ListBuilder.buildNumericListFromParameter(strFuncoesAlteramProjeto);

			FinderWrapper finder = new FinderWrapper("EquipeProjeto", "this.NUFAP = ? and this.CODUSU = ? and this.CODTIPFUNCAO inCollection[2]", new Object[] { codProjeto,
					authInfo.getUserID(), funcoesAlteram });
			Collection c = EntityFacadeFactory.getDWFFacade().findByDynamicFinder(finder);

			// No team row with a qualifying function for this user and project means the stage
			// change is refused.
			if (c.isEmpty()) {
				throw (IllegalAccessException) SKError.registry(TSLevel.ERROR, "SVC_E00528", new IllegalAccessException(errorMsg));
			}

		}

	}

	public static void validarAcaoProjeto(PersistenceEvent event, String errorMsg) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ProjetoServicoVO projetoVO = (ProjetoServicoVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
				"ProjetoServico", vo.getProperty("NUFAP"), ProjetoServicoVO.class);
		validarAcaoProjeto(projetoVO.getCODCOORD(), errorMsg);
	}

	/**
	 * Unlike the stage check, this one has no team-membership fallback.
	 */
	public static void validarAcaoProjeto(BigDecimal codCoord, String errorMsg) throws Exception {
		AuthenticationInfo authInfo = (AuthenticationInfo) JapeSessionContext.getRequiredProperty("authInfo");
		// se o usuario não é o coordenador
		if (!authInfo.getUserID().equals(codCoord) && !substExecutante && !RelacionamentoUsuarioUtils.ehGerenteServicos(authInfo.getUserID(), codCoord)) {
			throw (IllegalAccessException) SKError.registry(TSLevel.ERROR, "SVC_E00529", new IllegalAccessException(errorMsg));
		}

	}

}
