package br.com.meldaria.modelcore.profile;

public class ApplicationProfileManager {
}
