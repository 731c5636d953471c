// Stand-in for the ERP platform's value-object marker interface (entity value objects).
package br.com.meldaria.jape.vo;

/** Marker of entity value objects; every {@link DynamicVO} is one. */
public interface EntityVO {
}
