package com.meldaria.util;

public class SessionFile {
}
