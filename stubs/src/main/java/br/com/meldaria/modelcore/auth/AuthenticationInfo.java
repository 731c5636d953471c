package br.com.meldaria.modelcore.auth;

public class AuthenticationInfo {
}
