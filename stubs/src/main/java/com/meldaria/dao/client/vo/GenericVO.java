package com.meldaria.dao.client.vo;

public interface GenericVO {
}
