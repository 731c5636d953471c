package br.com.meldaria.modulemgr;

public class MGESession {
}
