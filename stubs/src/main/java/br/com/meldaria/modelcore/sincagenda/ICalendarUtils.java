package br.com.meldaria.modelcore.sincagenda;

public class ICalendarUtils {
}
