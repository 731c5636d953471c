/*
 * Holds a license group's expiry timestamp, license count and status string; the fields are set
 * only in the constructor and read back through getters.
 */
package com.meldaria.model.apps.servico;

import java.sql.Timestamp;

public class LicenseGroupInfo {
    private String situacao;
    private Timestamp expires;
    private int licensas;

    /**
     * Takes expires, licensas and situacao in that order, unlike the field declaration order.
     */
    public LicenseGroupInfo(Timestamp expires, int licensas, String situacao) {
        this.expires = expires;
        this.licensas = licensas;
        this.situacao = situacao;
    }

    /**
     * @return Retorna o expires.
     */
    public Timestamp getExpires() {
        return expires;
    }

    /**
     * @return Retorna o licensas.
     */
    public int getLicensas() {
        return licensas;
    }

    /**
     * @return Retorna o situacao.
     */
    public String getSituacao() {
        return situacao;
    }
}
