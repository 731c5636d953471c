package br.com.meldaria.jape.metadata;

public class EntityMetaData {
}
