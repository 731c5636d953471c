package com.meldaria.model.exceptions;

public class SuspensoException extends Exception {
}
