package br.com.meldaria.modelcore.util;

public interface DWFVirtualDatasource {

    public static class DWFVirtualDatasourceHandle {
    }

    public static class DatasourceEvent {
    }

    public interface DatasourceObserver {
    }
}
