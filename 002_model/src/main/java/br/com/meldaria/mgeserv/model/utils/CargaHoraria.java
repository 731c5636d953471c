/*
 * Holds a work schedule as nested sorted maps: a CargaHoraria keeps DiaSemana entries keyed by day
 * number, and each day keeps Turno entries keyed by turn number. The getters return new ArrayList
 * copies in ascending key order, so callers can't alter the maps through them.
 */
package br.com.meldaria.mgeserv.model.utils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class CargaHoraria implements Serializable {

    private BigDecimal codigo;
    private Map dias;

    public CargaHoraria(BigDecimal codigo) {
        this.codigo = codigo;
        this.dias = new TreeMap();
    }

    public BigDecimal getCodigo() {
        return codigo;
    }

    public Collection getDiasSemana() {
        return new ArrayList(dias.values());
    }

    public void adicionaDiaSemana(DiaSemana diaSemana) {
        // Stored by number: adding a second day with an equal number replaces the first, and a
        // null number throws because TreeMap compares its keys.
        dias.put(diaSemana.getNumero(), diaSemana);
    }

    public static class DiaSemana implements Serializable {

        private BigDecimal numero;
        private Map turnos;

        public DiaSemana(BigDecimal numero) {
            this.numero = numero;
            this.turnos = new TreeMap();
        }

        public BigDecimal getNumero() {
            return numero;
        }

        public Collection getTurnos() {
            return new ArrayList(this.turnos.values());
        }

        public void addTurno(BigDecimal numeroTurno, BigDecimal entrada, BigDecimal saida) {
            // Turns follow the same rule; BigDecimal keys compare by value, so 1 and 1.0 name the
            // same turn.
            turnos.put(numeroTurno, new Turno(numeroTurno, entrada, saida));
        }
    }

    public static class Turno implements Serializable {

        private BigDecimal entrada;
        private BigDecimal numero;
        private BigDecimal saida;

        public Turno(BigDecimal numero, BigDecimal entrada, BigDecimal saida) {
            this.numero = numero;
            this.entrada = entrada;
            this.saida = saida;
        }

        public BigDecimal getEntrada() {
            return entrada;
        }

        public BigDecimal getNumero() {
            return numero;
        }

        public BigDecimal getSaida() {
            return saida;
        }

    }

}
