package com.meldaria.model.entities.pk;

import com.meldaria.dao.client.pk.GenericPK;

import java.io.Serializable;

/**
 * Representa a chave primária objeto Permissão.
 *
 */
public class PermissaoPK implements Serializable, GenericPK 
{

    /**
     * Campo que define o código do grupo.
     */
    public int codgrupo;
    
    /**
     * Campo que define a permissão concedida.
     */
    public String permissao;
    
    /**
     * Campo que define o usuário desta permissão.
     */
    public int codusu;
    
    private int hashCode;
    /**
     * Shared by all instances, and every use is inside synchronized (buf).
     */
    private static StringBuffer buf = new StringBuffer();
    
    /**
     * Construtor vazio.
     *
     */
    public PermissaoPK(){}

    /**
     * Construtor que recebe os atributos da chave primária.<br> Serão utilizados na composição do hashcode do objeto.
     * 
     * @param codgrupo
     * @param permissao
     * @param codusu
     */
   
    public PermissaoPK(int codgrupo, String permissao, int codusu) 
    {
        this.codgrupo = codgrupo;
        this.permissao = permissao;
        this.codusu = codusu;
        synchronized (buf)
        {
        	// Clears leftovers from the last use of the shared buffer.
        	buf.delete(0, buf.length());
        	// The order is codgrupo, permissao, codusu with no separator, so (3, "VER", 7) hashes
        	// "3VER7".
        	hashCode = buf.append(codgrupo).append(permissao).append(codusu).toString().hashCode();
        }
    }
    
    /**
     * Retorna o código do grupo.
     * 
     * @return O código do grupo.
     */
    public int getCodGrupo()
    {
		return codgrupo;
	}
    
    /**
     * Retorna o código do usuário.
     * 
     * @return O código do usuário.
     */
    public int getCodUsu()
    {
		return codusu;
	}

    /**
     * Retorna a instância do PermissaoPK baseado no grupo, na permissão e no usuário.
     * 
     * @param codgrupo
     * @param permissao
     * @param codusu
     * @return PermissaoPK construído a partir dos atributos informados.
     */
    public static PermissaoPK getInstance( int codgrupo, String permissao, int codusu) 
    {
    	// Always returns a new instance; nothing is cached.
    	PermissaoPK pk = new PermissaoPK(codgrupo, permissao, codusu);
        return pk;
    }

    /**
     * Retorna a permissão associada ao grupo.
     * 
     * @return A permissão concedida ao grupo.
     */
    public String getPermissao()
    {
    	return this.permissao;
    }
    
    /**
     * {@inheritDoc}
     */
    public boolean equals(Object other) 
    {            
        if (other instanceof PermissaoPK)
        {
        	PermissaoPK otherPK = (PermissaoPK) other;
        	// All three fields must match, and permissao is compared by value.
        	return codgrupo == otherPK.codgrupo && 
        		   permissao.equals(otherPK.permissao) &&
        		   codusu == otherPK.codusu;
        }
        return false;
    }

    /**
     * Retorna o hashCode composto pelos atributos que compõem a chave primária.
     * 
     * @return hashCode baseado no código do grupo, permissão e código do usuário.
     */
    public synchronized int hashCode()
    {
        // O buffer é estático e compartilhado entre as instâncias
        synchronized (buf)
        {
        	// Recomputed on every call from the current public fields, using the same layout as
        	// the constructor, so changes to the fields after construction show up in the hash.
        	buf.delete(0, buf.length());
        	return buf.append(codgrupo).append(permissao).append(codusu).toString().hashCode();
        }
    }
    
    /**
     * Retorna a representação em String dos atributos que compõem a chave.
     * 
     * @return String com a descrição dos atributos da chave.
     */
    public String toString() 
    {
        // Renders as [codgrupo=3,permissao=VER,codusu=7].
        return new StringBuffer("[codgrupo=")
        .append(codgrupo).append(",permissao=")
        .append(permissao).append(",codusu=")
        .append(codusu).append("]").toString();
    }

}
