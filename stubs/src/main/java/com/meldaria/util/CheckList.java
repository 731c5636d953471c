package com.meldaria.util;

public class CheckList {
}
