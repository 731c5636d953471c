package br.com.meldaria.modelcore.comercial.nfe;

public class ServicosNFeHelper2 {
}
