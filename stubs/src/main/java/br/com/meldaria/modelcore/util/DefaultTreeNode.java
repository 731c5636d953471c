package br.com.meldaria.modelcore.util;

public interface DefaultTreeNode {
}
