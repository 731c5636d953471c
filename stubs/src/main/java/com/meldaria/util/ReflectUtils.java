package com.meldaria.util;

public class ReflectUtils {
}
