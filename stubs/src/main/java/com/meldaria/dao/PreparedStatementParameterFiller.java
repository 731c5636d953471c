package com.meldaria.dao;

public class PreparedStatementParameterFiller {
}
