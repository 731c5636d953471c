package br.com.meldaria.modelcore.dwfdata.vo.tsi;

public class DocumentoAssinadoVO {
}
