package com.meldaria.util;

public class ZipUtils {
}
