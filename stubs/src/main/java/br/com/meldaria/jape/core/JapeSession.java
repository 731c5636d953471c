package br.com.meldaria.jape.core;

public class JapeSession {

    public static class SessionHandle {
    }
}
