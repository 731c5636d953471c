package com.meldaria.util;

public class TimeUtils {
}
