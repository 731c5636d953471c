package br.com.meldaria.modelcore.dwfdata.vo.tgf;

public class FinanceiroVO {
}
