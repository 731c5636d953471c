package br.com.meldaria.jape;

public class PersistenceException extends Exception {
}
