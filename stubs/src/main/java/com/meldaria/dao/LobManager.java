package com.meldaria.dao;

public class LobManager {
}
