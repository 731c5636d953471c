package br.com.meldaria.parameter.client;

public class ListBuilder {
}
