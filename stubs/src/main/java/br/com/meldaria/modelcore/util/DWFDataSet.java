package br.com.meldaria.modelcore.util;

public class DWFDataSet {

    public static class DataSetEntry {
    }
}
