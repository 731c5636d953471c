package com.meldaria.util;

public class ResourceLock {
}
