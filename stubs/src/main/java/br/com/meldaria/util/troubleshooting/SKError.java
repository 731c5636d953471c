package br.com.meldaria.util.troubleshooting;

public class SKError {
}
