/*
 * Stores and reads one table definition string per table ID and user code, kept in the conf field
 * of a Configuracao entity found by that pair as its primary key. getTableDefinition opens a Jape
 * session and a JDBC session, looks the entity up and returns its conf text, or null when no row
 * exists. saveTableDefinition finds the entity or creates it, then writes the new conf text back.
 * It marks the transaction rollback-only on any failure. Both methods close their sessions in
 * finally blocks. The container must call setSessionContext before a save, because the rollback
 * call uses the stored context.
 */
package com.meldaria.model.apps.servico;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.mge.table.client.TableDataSource;
import br.com.meldaria.modelcore.servicos.exceptions.AppException;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.model.entities.bmp.ConfiguracaoLocal;
import com.meldaria.model.entities.bmp.ConfiguracaoLocalHome;
import com.meldaria.model.entities.pk.ConfiguracaoPK;
import com.meldaria.model.entities.vo.ConfiguracaoVO;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.ServiceLocator;

import java.rmi.RemoteException;

import javax.ejb.EJBContext;
import javax.ejb.EJBException;
import javax.ejb.FinderException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * A classe TableDSFacadeBean implementa a interface TableDataSource,
 * gravando e lendo as definições de tabela por usuário.
 */
public abstract class TableDSFacadeBean implements SessionBean, TableDataSource
{
	/**
	 * Set by the container in setSessionContext; saveTableDefinition needs it to mark the
	 * transaction for rollback.
	 */
	private EJBContext ejbContext;

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.ejbContext = ctx;
	}

	public String getTableDefinition(String tableID, int userCode) throws AppException
	{
		String tableDefinition = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try
		{
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			ConfiguracaoLocalHome configLH = getConfiguracaoLocalHome();
			// The key combines tableID and userCode; when no row matches, findByPrimaryKey raises
			// the FinderException handled below.
			ConfiguracaoLocal configLocal = configLH.findByPrimaryKey(ConfiguracaoPK.getInstance(tableID, userCode));
			ConfiguracaoVO configVO = (ConfiguracaoVO)configLocal.getValueObject();
			tableDefinition = configVO.conf.getData();
		}
		catch (FinderException e)
		{
			// A missing row is a normal outcome: the caller gets null, meaning no definition has
			// been saved yet.
			tableDefinition = null;
		}
		catch (Exception e)
		{
			AppException.throwMe(e);
		}
		finally
		{
			// jdbc is still null if JapeSession.open or getJdbcWrapper failed before the
			// assignment, so the session is closed only when it was obtained.
			if (jdbc != null)
				jdbc.closeSession();

			JapeSession.close(hnd);
		}

		return tableDefinition;
	}

	public void saveTableDefinition(String tableID, int userCode, String tableDefinition) throws AppException
	{
		JapeSession.SessionHandle hnd = null;
		try
		{
			hnd = JapeSession.open();

			ConfiguracaoLocalHome configLH = getConfiguracaoLocalHome();

			ConfiguracaoLocal configLocal = null;
			ConfiguracaoVO configVO = null;

			try
			{
				configLocal = configLH.findByPrimaryKey(ConfiguracaoPK.getInstance(tableID, userCode));
				configVO = (ConfiguracaoVO)configLocal.getValueObject();
            }
            catch (FinderException e)
            {
                // First save for this table and user: the new VO carries the user code and table
                // ID, and create persists it; conf is filled below on both paths.
                configVO = new ConfiguracaoVO();
                configVO.codusu.setData(BigDecimalUtil.valueOf(userCode));
                configVO.form.setData(tableID);
                configLocal = configLH.create(configVO);
            }
            configVO.conf.setData(tableDefinition);
            // Writes the VO back so the conf change reaches the entity, whether the row was found
            // or just created.
            configLocal.setValueObject(configVO);
        } catch (Exception e) {
            // Marks rollback so that a row created on this call is not committed when a later step
            // fails.
            ejbContext.setRollbackOnly();
            AppException.throwMe(e);
        } finally {
            JapeSession.close(hnd);
        }
    }

    /**
     * Looks up the local home by its JNDI name through ServiceLocator; both the read and the save
     * use it.
     */
    private ConfiguracaoLocalHome getConfiguracaoLocalHome() throws Exception {
        return (ConfiguracaoLocalHome) ServiceLocator.getHome(
                "ejb/ConfiguracaoLocal", ConfiguracaoLocalHome.class);
    }
}
