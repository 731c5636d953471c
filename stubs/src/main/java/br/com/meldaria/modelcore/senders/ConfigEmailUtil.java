package br.com.meldaria.modelcore.senders;

public class ConfigEmailUtil {
}
