/*
 * Filters a result of project stages by criteria read from the FAP.* JapeSession properties. It
 * keeps each matching leaf stage together with all its ancestors. afterResult builds a tree from
 * NUMETAPA and NUMETAPAPAI under a synthetic root and walks it with TreeNavigator to set a
 * transient REMOVE flag on every node. It then clears the flag along the parent chain of each kept
 * leaf and removes every VO still flagged. When no criterion is set, the result is returned
 * untouched.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.DefaultTreeNode;
import br.com.meldaria.modelcore.util.TreeNavigator;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class EtapaProjetoCRUDListener extends CRUDServiceListenerAdapter
{
	/**
	 * Id of the synthetic root; stages with a null parent are attached under it, and isRoot treats
	 * any node with this id as the root.
	 */
	private static final BigDecimal ROOT_ID = BigDecimalUtil.valueOf(99999L);

	@Override
	public void afterResult(Collection result) throws Exception
	{
		// Empty strings become null here, so an empty criterion counts as absent; the two dates
		// are only checked for null.
		String codServStr  = StringUtils.getEmptyAsNull((String)JapeSession.getProperty("FAP.codServ"));
		String codExecStr  = StringUtils.getEmptyAsNull((String)JapeSession.getProperty("FAP.codExec"));
		String desc 	   = StringUtils.getEmptyAsNull((String)JapeSession.getProperty("FAP.desc"));
		String concluida   = StringUtils.getEmptyAsNull((String)JapeSession.getProperty("FAP.concluida"));

		Timestamp tsIniPrev = null;
		Timestamp tsFimPrev = null;
		if (JapeSession.getProperty("FAP.dtInicioPrevisto") != null)
			tsIniPrev = TimeUtils.toTimestamp((String)JapeSession.getProperty("FAP.dtInicioPrevisto"));
		if (JapeSession.getProperty("FAP.dtFimPrevisto") != null)
			tsFimPrev = TimeUtils.toTimestamp((String)JapeSession.getProperty("FAP.dtFimPrevisto"));
		        
		Timestamp dtIniPrev = tsIniPrev == null ? null : tsIniPrev;
		Timestamp dtFimPrev = tsFimPrev == null ? null : tsFimPrev;

	
		if (codServStr == null && codExecStr == null && desc == null && concluida == null && dtIniPrev == null && dtFimPrev == null)
			return;
		
		// Both codes must be numeric text to be converted.
		final BigDecimal codServ  = (codServStr != null ? BigDecimalUtil.valueOf(codServStr) : null);
		final BigDecimal codExec  = (codExecStr != null ? BigDecimalUtil.valueOf(codExecStr) : null);
		final String     regex    = buildRegExFind(desc);	    
		
		// Collects every non-root node in visit order for the two passes that follow the walk.
		Collection nodes = new ArrayList();
		
		DefaultTreeNode root = buildTree(result, "NUMETAPA", "NUMETAPAPAI");
		TreeNavigator treeNav = new TreeNavigator(new TreeNavigator.NodeVisitor()
    {
      public void visitNode(DefaultTreeNode node, List path, int level)
      {
        if (isRoot(node))
          return;

         DynamicVO etapaProjetoVO = (DynamicVO)node.getNodeVO();
         // Transient properties are enabled so that REMOVE, which is not an entity column, can be
         // set on the VO.
         etapaProjetoVO.setAceptTransientProperties(true);
   
         nodes.add(node);
   
        // Criteria are chained: each one is tested only when all earlier criteria are absent or
        // the running result is true, and otherwise finded stays false. For example, with
        // codServ=10 and desc "obra", a leaf with CODPROD 10 and DESCRICAO "Obra final" is kept. A
        // leaf with CODPROD 20 and no service 10 gets false, skips the description test and is
        // removed.
        if (isLeaf(node)) {
           boolean finded = false;
           if (codServ != null) {
             if (codServ.equals(etapaProjetoVO.asBigDecimal("CODPROD"))) {
               finded = true;
             } else {
               // A service matches on the stage's own CODPROD or on the CODPROD of any linked
               // ServicoEtapa row.
               Collection servicos = etapaProjetoVO.asCollection("ServicoEtapa");
               Iterator servIter = servicos.iterator();
               while (servIter.hasNext()) {
                 DynamicVO servicoEtapaVO = (DynamicVO)servIter.next();
                 if (codServ.equals(servicoEtapaVO.asBigDecimal("CODPROD"))) {
                   finded = true;
                   break;
                 }          
               }
             }
           }
          
           if (codExec != null && (codServ == null || finded)) {
             Collection equipe = etapaProjetoVO.asCollection("EquipeEtapa");
             // Reset so that the team must contain codExec whatever the service test gave.
             finded = false;
             Iterator equipeIter = equipe.iterator();
             while (equipeIter.hasNext()) {
               DynamicVO equipeEtapaVO = (DynamicVO)equipeIter.next();
               if (codExec.equals(equipeEtapaVO.asBigDecimal("CODUSU"))) {
                 finded = true;
                 break;
               }          
             }
           }

           if ((codServ == null && codExec == null || finded)  && 
               desc != null) {
             String descEtapa = etapaProjetoVO.asString("DESCRICAO");
             // The regex from buildRegExFind matches the text anywhere, ignoring case, and treats
             // accented vowels, ç and ñ as their plain letters.
             finded = descEtapa.matches(regex);
           }
          
           if (concluida != null && (desc == null && codServ == null && codExec == null || finded)) {
             finded = concluida.equals(etapaProjetoVO.asString("CONCLUIDA"));
           }
		        
          
           if ((concluida == null && desc == null && codServ == null && codExec == null || finded)  && 
               dtIniPrev != null) {
             Timestamp inicio = etapaProjetoVO.asTimestamp("DTCEDOINIPREV");
             // A stage with no start date leaves finded unchanged, so when no earlier criterion
             // was set it stays false and the stage is removed.
             if (inicio != null) {
               // Keeps stages starting on or after the given start; the end check below keeps
               // stages ending on or before the given end.
               finded = (dtIniPrev.before(inicio) || dtIniPrev.equals(inicio));
             }
           }
                     
           if ((dtIniPrev == null && concluida == null && desc == null && codServ == null && codExec == null || finded)  &&
               dtFimPrev != null) {
             Timestamp fim = etapaProjetoVO.asTimestamp("DTCEDOFIMPREV");
             if (fim != null) {
               finded = dtFimPrev.equals(fim) || dtFimPrev.after(fim);
             }
           }
          
           etapaProjetoVO.setProperty("REMOVE", !finded);
          } else {
            if (!isRoot(node))
              etapaProjetoVO.setProperty("REMOVE",true);
          }
      }
    });
		treeNav.navigate(root);
		
		Iterator iterator = nodes.iterator();
    while (iterator.hasNext()) {
    	DefaultTreeNode node = (DefaultTreeNode) iterator.next();
    	DynamicVO vo = node.getNodeVO();
    	// A non-leaf reaches the continue only after an earlier checkPath call in this loop has
    	// already cleared its flag.
    	if (!((Boolean)vo.getProperty("REMOVE")).booleanValue()) {        
    		if (!isLeaf(node))
    			continue;
    		else
    			checkPath(node);
    	}    
    }

		// Removal runs as a separate pass after all flags are final; result.remove finds each VO
		// through its equals method.
		iterator = nodes.iterator();
		while (iterator.hasNext()) {
			DefaultTreeNode node = (DefaultTreeNode) iterator.next();
			DynamicVO vo = node.getNodeVO();
			if (((Boolean)vo.getProperty("REMOVE")).booleanValue())
				result.remove(vo);
		}
	}

	/**
	 * Escapes regex metacharacters so they match literally, then widens lowercase a, e, i, o, u, c
	 * and n into alternations of their accented forms. For example, "ação" becomes
	 * "(?i).*(a|á|ã|à|â|ä)(c|ç)(a|á|ã|à|â|ä)(o|ó|ò|ô|ö).*". Uppercase letters are left as typed.
	 */
	private String buildRegExFind(String str)
	{
	  if (str == null)
	    return null;
	  
	  // The backslash is escaped first so the backslashes added by the later steps are not doubled
	  // again.
	  str = str.replaceAll("\\\\", Matcher.quoteReplacement("\\\\"));
	  str = str.replaceAll("\\.", Matcher.quoteReplacement("\\."));
    str = str.replaceAll("\\*", Matcher.quoteReplacement("\\*"));
    str = str.replaceAll("\\+", Matcher.quoteReplacement("\\+"));
    str = str.replaceAll("\\!", Matcher.quoteReplacement("\\!"));
    str = str.replaceAll("\\^", Matcher.quoteReplacement("\\^"));
    str = str.replaceAll("\\$", Matcher.quoteReplacement("\\$"));
    str = str.replaceAll("\\(", Matcher.quoteReplacement("\\("));
    str = str.replaceAll("\\)", Matcher.quoteReplacement("\\)"));
    str = str.replaceAll("\\[", Matcher.quoteReplacement("\\["));
    str = str.replaceAll("\\]", Matcher.quoteReplacement("\\]"));
    str = str.replaceAll("\\{", Matcher.quoteReplacement("\\{"));
    str = str.replaceAll("\\}", Matcher.quoteReplacement("\\}"));
    str = str.replaceAll("\\?", Matcher.quoteReplacement("\\?"));
    str = str.replaceAll("\\|", Matcher.quoteReplacement("\\|"));

    str = str.replaceAll("(a|á|ã|à|â|ä)", "(a|á|ã|à|â|ä)");
    str = str.replaceAll("(e|é|è|ê|ë)", "(e|é|è|ê|ë)");
    str = str.replaceAll("(i|í|ì|î|ï)", "(i|í|ì|î|ï)");
    str = str.replaceAll("(o|ó|ò|ô|ö)", "(o|ó|ò|ô|ö)");
    str = str.replaceAll("(u|ú|ù|û|ü)", "(u|ú|ù|û|ü)");
    str = str.replaceAll("(c|ç)", "(c|ç)");
    str = str.replaceAll("(n|ñ)", "(n|ñ)");
	  
    StringBuffer regex = new StringBuffer();
    regex.append("(?i)");
    regex.append(".*");
    regex.append(str);
    regex.append(".*");
    
    return regex.toString();
	}

	/**
	 * Links nodes in any input order: a child seen before its parent waits in waitingParents under
	 * the parent id and is attached when the parent arrives. A stage whose parent never appears
	 * stays detached, so the walk never visits it and it is neither collected nor removed.
	 */
	private DefaultTreeNode buildTree(Collection result, String nodeIdProperty, String parentNodeIdProperty)
	{
		BigDecimal treeId = BigDecimal.ZERO;
		DefaultTreeNode root = new DefaultTreeNode(treeId, ROOT_ID, null);

		Map parents = new HashMap();
		Map waitingParents = new HashMap();

		parents.put(root.getNodeId(), root);

		for (Iterator it = result.iterator(); it.hasNext();)
		{
			DynamicVO nodeVO = (DynamicVO) it.next();

			BigDecimal nodeId = (BigDecimal) nodeVO.getProperty(nodeIdProperty);
			BigDecimal parentNodeId = (BigDecimal) nodeVO.getProperty(parentNodeIdProperty);

			if (parentNodeId == null)
				parentNodeId = ROOT_ID;

			DefaultTreeNode noEtapa = new DefaultTreeNode(treeId, nodeId, parentNodeId);
			noEtapa.setNodeVO(nodeVO);

			DefaultTreeNode noParent = (DefaultTreeNode) parents.get(parentNodeId);
			if (noParent != null)
			{
				noParent.addChild(noEtapa);
			}
			else
			{
				Collection noList = (Collection) waitingParents.get(parentNodeId);
				if (noList == null)
				{
					noList = new ArrayList();
					waitingParents.put(parentNodeId, noList);
				}
				noList.add(noEtapa);
			}
			// A repeated NUMETAPA replaces the earlier node in parents, so later children attach
			// to the newer one.
			parents.put(noEtapa.getNodeId(), noEtapa);
			
			Collection waitingChilds = (Collection) waitingParents.remove(noEtapa.getNodeId());
			if (waitingChilds != null)
			{
				for (Iterator it2 = waitingChilds.iterator(); it2.hasNext();)
				{
					DefaultTreeNode node = (DefaultTreeNode) it2.next();
					noEtapa.addChild(node);
				}
			}
		}	
		
		return root;
	}

	/**
	 * Recursively clears REMOVE on the node and on every ancestor up to, but not including, the
	 * root.
	 */
	private void checkPath(DefaultTreeNode node)
	{
		DynamicVO vo = (DynamicVO) node.getNodeVO();
		vo.setProperty("REMOVE", false);
		DefaultTreeNode parentNode = node.getNodeParent();
		if (!isRoot(parentNode))
			checkPath(parentNode);
	}
	
	private boolean isLeaf(DefaultTreeNode node)
	{
		return node.getChildren().isEmpty();
	}
	
	private boolean isRoot(DefaultTreeNode node)
	{
		return ROOT_ID.equals(node.getNodeId());
	}
}
