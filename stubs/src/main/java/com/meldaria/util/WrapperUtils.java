package com.meldaria.util;

public class WrapperUtils {
}
