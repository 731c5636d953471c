package br.com.meldaria.jape.sql;

public class NativeSql {
}
