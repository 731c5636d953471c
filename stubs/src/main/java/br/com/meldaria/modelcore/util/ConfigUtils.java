package br.com.meldaria.modelcore.util;

public class ConfigUtils {
}
