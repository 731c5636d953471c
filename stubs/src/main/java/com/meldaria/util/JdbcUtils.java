package com.meldaria.util;

public class JdbcUtils {
}
