package com.meldaria.model.exceptions;

public class FechamentoException extends Exception {
}
