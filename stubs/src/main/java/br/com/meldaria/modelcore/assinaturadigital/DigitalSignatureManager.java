package br.com.meldaria.modelcore.assinaturadigital;

public class DigitalSignatureManager {
}
