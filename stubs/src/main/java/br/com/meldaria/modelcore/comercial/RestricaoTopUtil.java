package br.com.meldaria.modelcore.comercial;

public class RestricaoTopUtil {
}
