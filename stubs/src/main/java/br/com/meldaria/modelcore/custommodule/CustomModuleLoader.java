package br.com.meldaria.modelcore.custommodule;

public class CustomModuleLoader {
}
