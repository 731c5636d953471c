package com.meldaria.model.exceptions;

public class AtrasoException extends Exception {
}
