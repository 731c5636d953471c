package com.meldaria.filter.client;

public class Filter {
}
