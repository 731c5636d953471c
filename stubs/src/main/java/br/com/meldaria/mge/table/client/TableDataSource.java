package br.com.meldaria.mge.table.client;

public interface TableDataSource {
}
