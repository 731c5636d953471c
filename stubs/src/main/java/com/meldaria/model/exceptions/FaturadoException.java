package com.meldaria.model.exceptions;

public class FaturadoException extends Exception {
}
