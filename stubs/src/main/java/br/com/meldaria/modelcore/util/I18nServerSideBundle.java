package br.com.meldaria.modelcore.util;

public class I18nServerSideBundle {
}
