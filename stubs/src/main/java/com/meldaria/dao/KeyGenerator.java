package com.meldaria.dao;

public interface KeyGenerator {
}
