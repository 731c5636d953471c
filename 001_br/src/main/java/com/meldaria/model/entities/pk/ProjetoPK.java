package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária objeto Projeto.
 *
 */
public class ProjetoPK implements Serializable, GenericPK 
{

    /**
     * Campo que define o código do projeto.
     */
    public int codproj;
        
    /**
     * Construtor vazio.
     *
     */
    public ProjetoPK(){}

    /**
     * Construtor que recebe os atributos da chave primária.
     * 
     * @param codproj
     */
   
    public ProjetoPK(int codproj) 
    {
        this.codproj = codproj;
    }
    
    /**
     * Retorna o código do projeto.
     * 
     * @return O código do projeto.
     */
    public int getCodProd()
    {
		// Returns codproj, and it is the only accessor for that field.
		return codproj;
	}

    /**
     * Retorna a instância do ProjetoPK baseado no código do projeto.
     * 
     * @param codproj
     * @return ProjetoPK construído a partir do código do projeto.
     */
    public static ProjetoPK getInstance( int codproj) 
    {
    	// Always returns a new instance; nothing is cached.
    	ProjetoPK pk = new ProjetoPK(codproj);
        return pk;
    }

    /**
     * Retorna se o objeto é igual ao ProjetoPK. Verificando pelo código do projeto.
     * 
     * @param other Objeto que será verificado.
     * @return true se o objeto é ProjetoPK e possuir o mesmo código de projeto.
     */
    public boolean equals(Object other) 
    {            
        if (other instanceof ProjetoPK)
        {
        	// Equality is by codproj alone. Null or another type yields false.
        	return codproj == ((ProjetoPK) other).codproj;
        }
        return false;
    }
    
    /**
     * Retorna o hashCode composto pelo código do projeto.
     * 
     * @return hashCode baseado no código do projeto.
     */
    public int hashCode()
    {
        // codproj itself is the hash, which matches equals.
        return codproj;
    }
    
    /**
     * Retorna a representação em String do objeto.
     * 
     * @return String com a representação da chave.
     */
    public String toString() 
    {
        // Renders as [codproj=20].
        return new StringBuffer("[codproj=")
        .append(codproj)
        .append("]").toString();
    }

}
