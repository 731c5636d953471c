package com.meldaria.model.exceptions;

public class SemValorProdutoException extends Exception {
}
