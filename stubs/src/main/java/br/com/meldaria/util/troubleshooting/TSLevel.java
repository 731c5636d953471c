package br.com.meldaria.util.troubleshooting;

public enum TSLevel {
    ERROR

}
