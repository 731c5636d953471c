package com.meldaria.model.exceptions;

public class AcessoException extends Exception {
}
