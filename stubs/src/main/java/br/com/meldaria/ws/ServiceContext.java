package br.com.meldaria.ws;

public class ServiceContext {
}
