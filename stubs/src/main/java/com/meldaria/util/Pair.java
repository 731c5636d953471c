package com.meldaria.util;

public class Pair {
}
