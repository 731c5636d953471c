package com.meldaria.dao;

public class DAOSyncException extends Exception {
}
