package br.com.meldaria.modelcore.util;

public class ConflitoAgendamentoException extends Exception {
}
