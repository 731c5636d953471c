package com.meldaria.util;

public class UIDGenerator {
}
