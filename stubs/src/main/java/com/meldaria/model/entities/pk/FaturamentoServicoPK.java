package com.meldaria.model.entities.pk;

public class FaturamentoServicoPK {
}
