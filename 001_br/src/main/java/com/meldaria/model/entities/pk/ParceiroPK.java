package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária objeto Parceiro.
 *
 */
public class ParceiroPK implements Serializable, GenericPK 
{

    /**
     * Campo que identifica o código do parceiro.
     */
    public int codparc;
       
    /**
     * Construtor vazio.
     *
     */
    public ParceiroPK(){}

    /**
     * Construtor que recebe os atributos da chave primária.
     * @param codparc
     */
   
    public ParceiroPK(int codparc) 
    {
        // This value is both the identity and the hash of the key.
        this.codparc = codparc;
    }
    
    /**
     * Retorna o código que identifica o parceiro.
     * @return
     */
    public int getCodParc()
    {
		return codparc;
	}

    /**
     * Retorno a instância do ParceiroPK baseado nos atributos que compõem a chave.
     * @param codparc
     * @return
     */
    public static ParceiroPK getInstance( int codparc) 
    {
    	// Always returns a new instance; nothing is cached.
    	ParceiroPK pk = new ParceiroPK(codparc);
        return pk;
    }

    /**
     * Retorna se a chave é igual a informada.
     * @param other
     * @return
     */
    public boolean equals(Object other) 
    {            
        if (other instanceof ParceiroPK)
        {
        	// Equality is by codparc alone. Null or another type fails instanceof and yields
        	// false.
        	return codparc == ((ParceiroPK) other).codparc;
        }
        return false;
    }
    
    /**
     * Retorna o hashCode composto pelos atributos que compõem a chave primária.
     * @return hashCode baseado no código do parceiro.
     */
    public int hashCode()
    {
        // The code itself is the hash, which is consistent with equals because equal keys have
        // equal codparc.
        return codparc;
    }
    
    /**
     * Retorna a representação em String dos atributos que compõem a chave.
     * @return String com a representação da chave.
     */
    public String toString() 
    {
        // Renders as [codparc=10].
        return new StringBuffer("[codparc=")
        .append(codparc)
        .append("]").toString();
    }

}
