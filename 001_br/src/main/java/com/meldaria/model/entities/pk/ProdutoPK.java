package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária objeto Produto.
 *
 */
public class ProdutoPK implements Serializable, GenericPK 
{

    /**
     * Campo que define o código do produto.
     */
    public int codprod;
        
    /**
     * Construtor vazio.
     *
     */
    public ProdutoPK(){}

    /**
     * Construtor que recebe os atributos da chave primária.<br> Serão utilizados na composição do hashcode do objeto.
     * 
     * @param codprod
     */
   
    public ProdutoPK(int codprod) 
    {
        this.codprod = codprod;
    }
    
    /**
     * Retorna o código do produto.
     * 
     * @return O código do produto.
     */
    public int getCodProd()
    {
		return codprod;
	}

    /**
     * Retorna a instância do ProdutoPK baseado no código do produto.
     * 
     * @param codprod
     * @return ProdutoPK construído a partir do código do produto.
     */
    public static ProdutoPK getInstance( int codprod) 
    {
    	// Always returns a new instance; nothing is cached.
    	ProdutoPK pk = new ProdutoPK(codprod);
        return pk;
    }

    /**
     * Retorna se o objeto é igual ao ProdutoPK. Verificando pelo código de produto.
     * 
     * @param other Objeto que será verificado.
     * @return true se o objeto é ProdutoPK e possuir a instância de ProdutoPK for igual ao parâmetro.
     */
    public boolean equals(Object other) 
    {            
        // A null argument fails instanceof and yields false.
        if (other instanceof ProdutoPK)
        {
        	// Equality is by codprod alone, and instances of other classes are never equal.
        	return codprod == ((ProdutoPK) other).codprod;
        }
        return false;
    }
    
    /**
     * Retorna o hashCode composto pelo código do produto.
     * 
     * @return hashCode baseado no código do produto.
     */
    public int hashCode()
    {
        // codprod itself is the hash, so keys equal by codprod hash alike.
        return codprod;
    }
    
    /**
     * Retorna a representação em String do objeto.
     * 
     * @return String com a representação da chave.
     */
    public String toString() 
    {
        // Renders as [codprod=500].
        return new StringBuffer("[codprod=")
        .append(codprod)
        .append("]").toString();
    }

}
