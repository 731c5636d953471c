package com.meldaria.util;

public class ReflectSorter {
}
