/*
 * A composite key made of product code, contract number and serial string. Equality compares all
 * three fields. hashCode rebuilds the text contract, product, serial through one static buffer,
 * holding that buffer's lock because all instances share it.
 */
package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

public class SerieProdutoContratoPK implements Serializable, GenericPK {

	public int codProd;
	
	public int numContrato;
	
	public String serie;
	
	private int hashCode;
	private static StringBuffer buf = new StringBuffer();

	public SerieProdutoContratoPK() {
	}
	
	public SerieProdutoContratoPK(int codProd, int numContrato, String serie)
	{
		this.codProd = codProd;
		this.numContrato = numContrato;
		this.serie = serie;
		
		synchronized (buf) 
		{
			buf.delete(0, buf.length());
			// For example, numContrato 12, codProd 3 and serie "A" produce "123A". With no
			// separator, 1 and 23 give the same text, which only makes the hashes collide; equals
			// still tells the keys apart.
			hashCode = buf.append(numContrato).append(codProd).append(serie).toString().hashCode();
		}
	}

	public static SerieProdutoContratoPK getInstance(int codProd, int numContrato, String serie) 
	{
		SerieProdutoContratoPK pk = new SerieProdutoContratoPK(codProd, numContrato, serie);
		return pk;
	}

	public boolean equals(Object other) 
	{
		if (other instanceof SerieProdutoContratoPK) 
		{
			// serie.equals needs a non-null serie on this instance.
			return (numContrato == ((SerieProdutoContratoPK) other).numContrato) &&
					(codProd == ((SerieProdutoContratoPK) other).codProd) &&
					(serie.equals(((SerieProdutoContratoPK) other).serie));
		}
		return false;
	}
	
	/**
	 * Recomputed from the current public fields, with the same layout as the constructor.
	 */
	public synchronized int hashCode() 
	{
		// The buffer is shared by all instances, so it is cleared and filled only while its lock
		// is held.
		synchronized (buf) 
		{
			buf.delete(0, buf.length());
			return buf.append(numContrato).append(codProd).append(serie).toString().hashCode();
		}
	}

	public String toString() 
	{
		return new StringBuffer("[numContrato=").append(numContrato).append(",codProd=")
				.append(codProd).append(",serie=").append(serie).append("]").toString();
	}

}
