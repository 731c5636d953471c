package com.meldaria.model.entities.vo;

public class SerieProdutoContratoVO {
}
