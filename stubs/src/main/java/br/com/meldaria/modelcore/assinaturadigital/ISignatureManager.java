package br.com.meldaria.modelcore.assinaturadigital;

public interface ISignatureManager {
}
