package br.com.meldaria.sascomm;

public class SASComm {
}
