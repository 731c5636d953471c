/*
 * Turns two numeric access codes, one for the user and one for the group, into a single bit mask
 * of the six action flags, then answers permission checks against that mask.
 */
package com.meldaria.model.apps.servico;

import com.meldaria.util.StringUtils;

import java.io.Serializable;

public class AcessoBO implements Serializable {
    private int bitField;
    
    public static final int CONSULTA = 1;
    public static final int PROPRIEDADES = 2;
    public static final int ESPECIAIS = 4;
    public static final int INCLUSAO = 8;
    public static final int ALTERACAO = 16;
    public static final int EXCLUSAO = 32;
    
    public AcessoBO(int acessoUsuario, int acessoGrupo) {
        super();
        int bitUsu = 0;
        int bitGrp = 0;
        String usuStr = StringUtils.stringZero(String.valueOf(acessoUsuario),2);
        String grpStr = StringUtils.stringZero(String.valueOf(acessoGrupo),2);

        // primeiro digito ocupa os bits a partir do 4o, o restante os bits baixos
        bitUsu = Integer.parseInt(usuStr.substring(0,1)) << 3;
        bitUsu += Integer.parseInt(usuStr.substring(1));

        bitGrp = Integer.parseInt(grpStr.substring(0,1)) << 3;
        bitGrp += Integer.parseInt(grpStr.substring(1));
        
        // OR merges the two masks, so an action granted by either code is granted. If usuStr is
        // "23", the user part is 2<<3 = 16 plus 3 = 19, which is CONSULTA|PROPRIEDADES|ALTERACAO.
        this.bitField = bitUsu | bitGrp;
    }
    
    /**
     * True when any bit of action is set in the mask, so a combined argument such as
     * CONSULTA|INCLUSAO passes if either flag is granted.
     */
    public boolean getPermissao(int action) {
        return (this.bitField & action) > 0;
    }
}
