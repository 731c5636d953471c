package com.meldaria.model.exceptions;

public class CanceladoException extends Exception {
}
