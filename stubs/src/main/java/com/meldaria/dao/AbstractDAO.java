package com.meldaria.dao;

public class AbstractDAO {
}
