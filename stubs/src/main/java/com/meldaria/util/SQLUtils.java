package com.meldaria.util;

public class SQLUtils {
}
