package br.com.meldaria.modelcore.servicos.util;

public class RelacionamentoUsuarioUtils {
}
