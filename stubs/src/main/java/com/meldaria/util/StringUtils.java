package com.meldaria.util;

public class StringUtils {
}
