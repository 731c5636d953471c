package com.meldaria.dao.util;

public class ThreadMessage {
}
