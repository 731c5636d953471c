package com.meldaria.util;

public class BigDecimalUtil {
}
