package com.meldaria.util;

public class XMLUtils {
}
