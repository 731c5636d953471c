package com.meldaria.util;

public class JasperReportsUtils {
}
