package br.com.meldaria.modelcore.util.timelinediagram;

public class TimeLineDiagramSource {
}
