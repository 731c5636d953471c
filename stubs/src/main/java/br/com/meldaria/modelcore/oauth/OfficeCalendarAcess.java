package br.com.meldaria.modelcore.oauth;

public class OfficeCalendarAcess {
}
