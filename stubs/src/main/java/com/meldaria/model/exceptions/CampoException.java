package com.meldaria.model.exceptions;

public class CampoException extends Exception {
}
