package com.meldaria.model.exceptions;

public class SemProdutoException extends Exception {
}
