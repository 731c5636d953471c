// Stand-in for the ERP platform's typed view of a signed document (entity DocumentoAssinado).
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

/**
 * Typed view over a DocumentoAssinado value object.
 */
public interface DocumentoAssinadoVO extends DynamicVO {

	String getSTATUS();

	String getTRANSACTIONID();

	String getCHAVEARQUIVO();

	String getNOMEARQUIVO();
}
