package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária objeto Parametro.
 *
 */
public class ParametroPK implements Serializable, GenericPK 
{

    /**
     * Campo que define a chave do parâmetro.
     */
    public String chave;
    
    /**
     * Campo que define o usuário do parâmetro.
     */
    public int codusu;
    
    /**
     * Computed once in the constructor from chave and codusu. Later changes to the public fields
     * do not update it, and the empty constructor leaves it 0.
     */
    private int hashCode;
    /**
     * Shared by all instances and only touched inside synchronized (buf).
     */
    private static StringBuffer buf = new StringBuffer();
    
    /**
     * Construtor vazio.
     *
     */
    public ParametroPK(){}

    /**
     * Construtor que recebe os atributos da chave primária.
     * 
     * @param chave
     * @param codusu
     */
   
    public ParametroPK(String chave, int codusu) 
    {
        this.chave = chave;
        this.codusu = codusu;
        synchronized (buf)
        {
        	// Clears what the previous construction left in the shared buffer.
        	buf.delete(0, buf.length());
        	// The hash is built from chave followed by codusu with no separator, so ("ABC", 12)
        	// hashes "ABC12". ("A", 11) and ("A1", 1) share a hash, but equals still tells them
        	// apart.
        	hashCode = buf.append(chave).append(codusu).toString().hashCode();
        }
    }
    /**
     * Retorna o código que identifica o usuário do parâmetro.
     * @return
     */
    public int getCodUsu()
    {
		return codusu;
	}

    /**
     * Retorno a instância do ParametroPK baseado na chave fornecida 
     * 
     * @param chave
     * @return
     */
    public static ParametroPK getInstance( String chave, int codusu) 
    {
    	ParametroPK pk = new ParametroPK(chave, codusu);
        return pk;
    }

    /**
     * Retorna se a chave é igual a informada.
     * @param other
     * @return
     */
    public boolean equals(Object other) 
    {            
        if (other instanceof ParametroPK)
        {
        	// Both chave and codusu must match.
        	return chave.equals(((ParametroPK) other).chave) && codusu == ((ParametroPK) other).codusu;
        }
        return false;
    }
    
	/**
	 * Retorna a chave do parâmetro.
	 * @return
	 */
    public String getchave() 
    {
        return chave;
    }

    /**
     * Retorna o hashCode composto pelos atributos que compõem a chave primária.
     * 
     * @return hashCode baseado na chave e no código do usuário.
     */
    public synchronized int hashCode()
    {
        return (chave + codusu).hashCode();
    }
    
    /**
     * Retorna a representação em String dos atributos que compõem a chave.
     * 
     * @return String com a descrição dos atributos da chave.
     */
    public String toString() 
    {
        return new StringBuffer("[chave=")
        .append(chave).append(",codusu=")
        .append(codusu).append("]").toString();
    }

}
