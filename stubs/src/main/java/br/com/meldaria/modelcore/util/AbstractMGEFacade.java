// Stand-in for the ERP platform's base class of stateful facade beans (user, facades, session setup).
package br.com.meldaria.modelcore.util;

import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.dwfdata.vo.tsi.UsuarioVO;
import com.meldaria.util.TimeUtils;

/**
 * A facade created for one logged-in user (ejbCreate(AuthenticationInfo) calls
 * {@link #initialize(AuthenticationInfo)}); each business method calls {@link #setupContext()} to
 * put that user into the persistence session before working.
 */
public abstract class AbstractMGEFacade implements SessionBean {

	private static final long serialVersionUID = 1L;

	protected AuthenticationInfo authInfo;

	protected SessionContext ctx;

	protected EntityFacade dwfEntityFacade;

	protected EntityFacade coreEntityFacade;

	private UsuarioVO usuarioVO;

	/** Keeps the user and takes the entity facades. */
	protected void initialize(AuthenticationInfo authInfo) throws Exception {
		if (authInfo == null) {
			throw new IllegalArgumentException("Usuário não informado na criação do facade.");
		}
		this.authInfo = authInfo;
		this.dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		this.coreEntityFacade = EntityFacadeFactory.getCoreFacade();
	}

	/**
	 * Puts the facade's user into the running persistence session: authInfo, usuario_logado,
	 * emp_usu_logado, usuarioVO, modelSession, dh_atual and d_atual.
	 */
	protected void setupContext() throws Exception {
		AuthenticationInfo.setCurrent(authInfo);
		UsuarioVO usuVO = getUsuarioVO();
		JapeSessionContext.putProperty("authInfo", authInfo);
		JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
		JapeSessionContext.putProperty("emp_usu_logado", usuVO.getCODEMP());
		JapeSessionContext.putProperty("usuarioVO", usuVO);
		JapeSessionContext.putProperty("modelSession", ModelSessionManager.getSingleton().getSession(authInfo.getAuthenticationID()));
		long now = System.currentTimeMillis();
		JapeSessionContext.putProperty("dh_atual", new Timestamp(now));
		JapeSessionContext.putProperty("d_atual", new Timestamp(TimeUtils.clearTime(now)));
	}

	/** The facade user's record (entity Usuario), read once. */
	protected UsuarioVO getUsuarioVO() throws Exception {
		if (usuarioVO == null) {
			DynamicVO vo = (DynamicVO) dwfEntityFacade.findEntityByPrimaryKeyAsVO("Usuario", new Object[] { authInfo.getUserID() });
			usuarioVO = (UsuarioVO) vo.wrapInterface(UsuarioVO.class);
		}
		return usuarioVO;
	}

	/** Rolls the container transaction back and rethrows the failure as an MGEModelException. */
	protected void throwMGEModelExceptionRollingBack(Throwable e) throws MGEModelException {
		if (ctx != null) {
			ctx.setRollbackOnly();
		}
		MGEModelException.throwMe(e instanceof Exception ? (Exception) e : new Exception(e));
	}

	/** Reports a failed ejbCreate as a CreateException carrying the cause's message. */
	protected void throwCreationException(Exception e) throws CreateException {
		CreateException ce = new CreateException(e.getMessage() != null ? e.getMessage() : e.toString());
		ce.initCause(e);
		throw ce;
	}

	@Override
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}
}
