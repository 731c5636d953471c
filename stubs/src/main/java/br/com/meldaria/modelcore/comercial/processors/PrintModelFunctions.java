// Stand-in for the ERP platform's function class of print/message models.
package br.com.meldaria.modelcore.comercial.processors;

/**
 * The platform's own functions offered to print and message models. The message models processed
 * here use variables only, so the class offers no functions.
 */
public class PrintModelFunctions {
}
