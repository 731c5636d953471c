package com.meldaria.model.entities.bmp;

/**
 * Concrete class of the bean-managed entity bean {@link AnexoBean}, the one the EJB container
 * instantiates (ejb-class in META-INF/ejb-jar.xml).
 */
public class AnexoBMP extends AnexoBean {
}
