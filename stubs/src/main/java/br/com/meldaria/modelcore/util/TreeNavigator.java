package br.com.meldaria.modelcore.util;

public interface TreeNavigator {

    public interface NodeVisitor {
    }
}
