package com.meldaria.util;

public class ValidadorEmail {
}
