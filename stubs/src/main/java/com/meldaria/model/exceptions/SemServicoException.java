package com.meldaria.model.exceptions;

public class SemServicoException extends Exception {
}
