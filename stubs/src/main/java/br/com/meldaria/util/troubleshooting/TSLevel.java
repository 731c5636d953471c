// Stand-in for the ERP platform's troubleshooting severity levels.
package br.com.meldaria.util.troubleshooting;

public enum TSLevel {
    ERROR

}
