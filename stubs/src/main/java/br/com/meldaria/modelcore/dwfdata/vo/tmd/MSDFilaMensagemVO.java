package br.com.meldaria.modelcore.dwfdata.vo.tmd;

public class MSDFilaMensagemVO {
}
