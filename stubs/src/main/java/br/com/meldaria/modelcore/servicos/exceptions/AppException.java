package br.com.meldaria.modelcore.servicos.exceptions;

public class AppException extends Exception {
}
