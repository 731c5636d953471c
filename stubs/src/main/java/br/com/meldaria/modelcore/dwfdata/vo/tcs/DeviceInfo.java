package br.com.meldaria.modelcore.dwfdata.vo.tcs;

public class DeviceInfo {
}
