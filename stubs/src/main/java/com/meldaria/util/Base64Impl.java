package com.meldaria.util;

public class Base64Impl {
}
