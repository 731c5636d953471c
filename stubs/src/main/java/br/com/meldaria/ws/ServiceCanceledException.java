package br.com.meldaria.ws;

public class ServiceCanceledException extends Exception {
}
