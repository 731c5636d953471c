package com.meldaria.dao.client.pk;

public interface GenericPK {
}
