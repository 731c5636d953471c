package com.meldaria.util;

public class ListSorter {
}
