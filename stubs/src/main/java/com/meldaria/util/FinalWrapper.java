package com.meldaria.util;

public class FinalWrapper {
}
