package com.meldaria.filter.client;

public class FilterManager {
}
