package com.meldaria.dao.dbcolumns;

public class DBColumnMetaData {
}
