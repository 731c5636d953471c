package br.com.meldaria.modelcore.util;

public class ModelSessionManager {

    public static class ModelSession {
    }
}
