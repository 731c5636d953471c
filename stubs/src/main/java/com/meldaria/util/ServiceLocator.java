package com.meldaria.util;

public class ServiceLocator {
}
