package br.com.meldaria.modelcore.util.enuns;

public class MensagemTasks {
}
