package com.meldaria.util;

public class ExceptionNavigator {
}
