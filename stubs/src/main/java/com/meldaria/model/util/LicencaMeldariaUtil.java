package com.meldaria.model.util;

public class LicencaMeldariaUtil {
}
