package com.meldaria.util;

public class ExceptionIterator {
}
