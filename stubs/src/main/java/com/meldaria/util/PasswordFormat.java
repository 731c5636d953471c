package com.meldaria.util;

public class PasswordFormat {
}
