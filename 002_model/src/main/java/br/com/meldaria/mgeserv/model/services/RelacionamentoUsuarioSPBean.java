/*
 * Builds the tree of users related to the logged-in user through type 'G' relationships and writes
 * it as nested node XML. getArvoreRelacionamentoUsuario opens a JAPE session and a JDBC session,
 * then reads the default cost center of the logged-in user. ArvoreUsuarios runs a single prepared
 * statement once per user, depth-first, and filters nodes by that cost center. buildTreeUsersAsXML
 * then turns the finished tree into elements. The statement lives on the JDBC session, so the tree
 * must be complete before the finally block closes that session.
 */
package br.com.meldaria.mgeserv.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.ws.ServiceContext;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.jdom.Element;

public class RelacionamentoUsuarioSPBean implements SessionBean
{
	private SessionContext context;
	
	public RelacionamentoUsuarioSPBean()
	{
	}
	
	public void ejbActivate() throws EJBException, RemoteException
	{
	}
	
	public void ejbPassivate() throws EJBException, RemoteException
	{
	}
	
	public void ejbRemove() throws EJBException, RemoteException
	{
	}
	
	public void getArvoreRelacionamentoUsuario(ServiceContext ctx) throws MGEModelException {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		DefaultTreeNode rootNode = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			// Takes a user code for the ? parameter and returns that user's related users with
			// their code, name and default cost center. processaUsuario reads these by column
			// positions 1 to 3, so reordering the SELECT breaks it. The inner join on TSICUS drops
			// any user whose cost center has no match there.
			StringBuilder sqlBuf = new StringBuilder();
			sqlBuf.append(" SELECT ");
			sqlBuf.append("   USUREL.CODUSU, ");
			sqlBuf.append("   USUREL.NOMEUSU,  ");
			sqlBuf.append("   USUREL.CODCENCUSPAD,  ");
			sqlBuf.append("   CUS.DESCRCENCUS ");
			sqlBuf.append(" FROM  ");
			sqlBuf.append("   TSIUSU USUGER  ");
			sqlBuf.append("   INNER JOIN TCSRUS RUS ON (RUS.CODUSU = USUGER.CODUSU)  ");
			sqlBuf.append("   INNER JOIN TSIUSU USUREL ON (USUREL.CODUSU = RUS.CODUSUREL)  ");
			sqlBuf.append("   INNER JOIN TSICUS CUS ON (USUREL.CODCENCUSPAD = CUS.CODCENCUS)  ");
			sqlBuf.append(" WHERE ");
			sqlBuf.append("   RUS.TIPO = 'G' AND  ");
			sqlBuf.append("   USUGER.CODUSU = ? ");
			sqlBuf.append("   ORDER BY USUREL.NOMEUSU ");

			BigDecimal codigoUsuarioLogado = ((AuthenticationInfo) ctx.getAutentication()).getUserID();
			DynamicVO vo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Usuario", codigoUsuarioLogado);			
			// This may be null; processaUsuario turns null into 0, which means no cost-center
			// filter is applied.
			BigDecimal codigoCentroCusto = vo.asBigDecimal("CODCENCUSPAD");
						
			rootNode = new ArvoreUsuarios (codigoUsuarioLogado, codigoCentroCusto, jdbc, sqlBuf.toString()).montaArvore();
			Element usuariosElem = buildTreeUsersAsXML(rootNode);
			
			Element nodesElem = new Element("nodes");			
			nodesElem.addContent(usuariosElem);
			
			ctx.getBodyElement().addContent(nodesElem);
		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			// The JDBC session is closed before the JAPE session, and only if it was obtained.
			if (jdbc != null) jdbc.closeSession ();
			JapeSession.close (hnd);
		}
	}
	
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException
	{
		this.context = ctx;
	}
	
	/**
	 * Recurses over the children in the order they were added, which is the name order of the SQL.
	 * Each node's label comes from getNodeInfo cast to String, and codUsu comes from the node id.
	 */
	private Element buildTreeUsersAsXML (DefaultTreeNode rootNode) {
		BigDecimal codUsu = (BigDecimal) rootNode.getNodeId(); 
		Element nodeElement = new Element ("node");
		nodeElement.setAttribute("label", (String) rootNode.getNodeInfo());
		nodeElement.setAttribute("codUsu", codUsu.toString());
		Collection children = rootNode.getChildren();
		Iterator ite = children.iterator();

		while (ite.hasNext()) {
			DefaultTreeNode node = (DefaultTreeNode) ite.next();
			Element childNodeElement = buildTreeUsersAsXML(node);

			nodeElement.addContent(childNodeElement);
		}

		return nodeElement;
	}
	
	/**
	 * Holds one prepared statement, which is reused for every level of the tree, and the set of
	 * users already queried.
	 */
	private static class ArvoreUsuarios
	{	
		private BigDecimal codcencus;
		private BigDecimal usuarioBase;
		
		/**
		 * Only the keys matter (values are null); a key means that user's relationships were
		 * already queried.
		 */
		private Map usuariosProcessados;
		
		private PreparedStatement pstm;
		
		private ArvoreUsuarios (BigDecimal usuarioBase, BigDecimal codcencus, JdbcWrapper jdbc, String sql) throws Exception {
			this.pstm = jdbc.getPreparedStatementForSearch(sql);
			this.usuarioBase = usuarioBase;
			this.codcencus = codcencus;
			this.usuariosProcessados = new HashMap();
		}
		
		private DefaultTreeNode montaArvore () throws Exception {			
			UsuarioNode rootNode = new UsuarioNode (this.usuarioBase, this.usuarioBase, null);						
			rootNode.setNodeInfo( "Todos" );
			rootNode.setCodigoCentroCusto(0);
			processaUsuario (rootNode);

			return rootNode;
		}
		
		/**
		 * Queries the direct relations of parent, recurses into each one, and then attaches the
		 * children that pass the filter.
		 */
		private void processaUsuario (DefaultTreeNode parent) throws Exception
		{
			// Guards against cycles in the user relationship
			if (this.usuariosProcessados.containsKey(parent.getNodeId ())) return;
			
			this.pstm.setBigDecimal(1, (BigDecimal) parent.getNodeId ());
			// All rows are read into v and the result set is closed before any recursion.
			// Re-executing the shared statement in a recursive call would close this result set.
			ResultSet rset = this.pstm.executeQuery ();				
			Collection<UsuarioNode> v = new ArrayList<UsuarioNode>();
			
			while (rset.next ()) {
				BigDecimal codVend = rset.getBigDecimal (1);
				String apelido = rset.getString (2);
				// getInt returns 0 for a SQL NULL, which never equals a positive filter.
				int codCenCus = rset.getInt(3);
				
				UsuarioNode node = new UsuarioNode (this.usuarioBase, codVend, (BigDecimal)parent.getNodeId ());
				node.setNodeInfo(apelido);
				node.setCodigoCentroCusto(codCenCus);
				
				v.add (node);
			}
			
			rset.close();
			
			// Example: codcencus null or 0 keeps every node; codcencus 5 keeps a node only if its
			// center is 5 or it kept at least one child.
			int filtroCentroCusto = BigDecimalUtil.getValueOrZero(this.codcencus).intValue();
			
			// The mark is set before recursing, so a relation that points back to this user stops
			// at once. A user reached a second time through another branch appears there without
			// children.
			this.usuariosProcessados.put(parent.getNodeId(), null);
			
			for (UsuarioNode node : v) {
				// Recursing before the filter decision lets a node survive on its descendants.
				// Example: with filter 5, A (center 3) manages B (center 5); B is kept, so A is
				// kept too.
				processaUsuario (node);
				
				// With a cost center filter, keep only matching users or those with children
				if (filtroCentroCusto > 0) {
					if ((node.getCodigoCentroCusto() == filtroCentroCusto) || (!node.getChildren().isEmpty())) {
						parent.addChild(node);
					}
				} else {
					parent.addChild(node);
				}
			}
		}
	}
	
	/**
	 * Tree node with the int cost center used by the filter; the tree id is always the logged-in
	 * user.
	 */
	private static class UsuarioNode extends DefaultTreeNode
	{
		private int codigoCentroCusto;
		
		public UsuarioNode(BigDecimal treeId, BigDecimal nodeId, BigDecimal parentNodeId)
		{
			super(treeId, nodeId, parentNodeId);
		}

		public int getCodigoCentroCusto()
		{
			return this.codigoCentroCusto;
		}

		public void setCodigoCentroCusto(int codigoCentroCusto)
		{
			this.codigoCentroCusto = codigoCentroCusto;
		}
	}
}
