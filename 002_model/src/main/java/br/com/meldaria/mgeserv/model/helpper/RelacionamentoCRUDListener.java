/*
 * Before each record is loaded, it fills the TELEFONEPARC property with the contact's phone, or
 * the partner's phone if there is none. Custom dataset loading is handed to a
 * ParallelDatasetLoader.
 */
package br.com.meldaria.mgeserv.model.helpper;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.crudlisteners.ParallelDatasetLoader;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.Collection;

public class RelacionamentoCRUDListener extends CRUDServiceListenerAdapter {
	
	public RelacionamentoCRUDListener(){
		super();
		
	}

	@Override
	public void beforeLoadRecord(final DynamicVO dynamicVO) throws Exception {
		final BigDecimal CODCONTATO = dynamicVO.asBigDecimal("CODCONTATO");
		final BigDecimal CODPARC = dynamicVO.asBigDecimal("CODPARC");

		String telefone = null;

		if(CODCONTATO != null){
			// The Contato key is composite, so both CODPARC and CODCONTATO are passed, in that
			// order.
			final DynamicVO contatoVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"Contato",new Object[] { CODPARC, CODCONTATO });
			// A blank phone becomes null here, so an empty contact phone also triggers the partner
			// fallback below.
			telefone = StringUtils.getEmptyAsNull(contatoVO.asString("TELEFONE"));
		}

		// Falls back to the partner's phone when the contact has none
		if(telefone == null){
			// This runs when CODCONTATO is null or the contact's phone is empty, and looks up
			// Parceiro by CODPARC alone.
			final DynamicVO parceiroVO = (DynamicVO) EntityFacadeFactory.getDWFFacade().findEntityByPrimaryKeyAsVO(
					"Parceiro",CODPARC);
			telefone = parceiroVO.asString("TELEFONE");
		}

		// The value stays null if the partner has no phone either.
		dynamicVO.setProperty("TELEFONEPARC", telefone);

	}

	@Override
	public Collection loadCustomData(final FinderWrapper finder) throws Exception {
		final ParallelDatasetLoader loader = new ParallelDatasetLoader();
		// A new loader is built on every call, so no loader state is shared between requests.
		return loader.loadData(finder);
	}

}
