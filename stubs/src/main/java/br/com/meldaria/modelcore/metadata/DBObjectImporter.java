package br.com.meldaria.modelcore.metadata;

public class DBObjectImporter {
}
