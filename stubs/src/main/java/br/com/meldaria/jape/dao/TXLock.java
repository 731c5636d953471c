package br.com.meldaria.jape.dao;

public class TXLock {
}
