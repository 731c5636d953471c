package com.meldaria.model.exceptions;

public class TempoExcedidoException extends Exception {
}
