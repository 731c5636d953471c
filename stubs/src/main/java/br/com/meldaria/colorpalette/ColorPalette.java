package br.com.meldaria.colorpalette;

public class ColorPalette {
}
