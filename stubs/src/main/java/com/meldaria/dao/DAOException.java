package com.meldaria.dao;

public class DAOException extends Exception {
}
