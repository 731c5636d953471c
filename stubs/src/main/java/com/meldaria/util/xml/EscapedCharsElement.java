package com.meldaria.util.xml;

public class EscapedCharsElement {
}
