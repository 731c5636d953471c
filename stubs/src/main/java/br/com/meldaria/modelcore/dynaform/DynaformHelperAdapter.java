package br.com.meldaria.modelcore.dynaform;

public class DynaformHelperAdapter {
}
