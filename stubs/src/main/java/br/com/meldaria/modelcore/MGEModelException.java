package br.com.meldaria.modelcore;

public class MGEModelException extends Exception {
}
