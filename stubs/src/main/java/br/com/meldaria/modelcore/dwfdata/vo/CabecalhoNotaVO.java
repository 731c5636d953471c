package br.com.meldaria.modelcore.dwfdata.vo;

public class CabecalhoNotaVO {
}
