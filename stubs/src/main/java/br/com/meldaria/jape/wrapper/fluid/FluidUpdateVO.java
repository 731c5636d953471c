package br.com.meldaria.jape.wrapper.fluid;

public class FluidUpdateVO {
}
