// Stand-in for the ERP platform's server-side message bundles (one properties bundle per class).
package br.com.meldaria.modelcore.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Messages of a class come from the bundle named after the class (e.g. resource
 * br/com/.../ContratoSPBean.properties beside the class, UTF-8), formatted with MessageFormat ({0}, {1}...).
 * A missing bundle or key answers the key itself, followed by the arguments.
 */
public class I18nServerSideBundle {

    private I18nServerSideBundle() {
    }

    public static String getString(String key, Class owner) {
        return getString(key, owner, null);
    }

    public static String getString(String key, Class owner, Object[] args) {
        String pattern;
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(owner.getName(), new Locale("pt", "BR"), owner.getClassLoader(),
                    ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));
            pattern = bundle.getString(key);
        } catch (MissingResourceException e) {
            StringBuffer sb = new StringBuffer(key);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    sb.append(i == 0 ? ": " : ", ").append(args[i]);
                }
            }
            return sb.toString();
        }
        return args == null || args.length == 0 ? pattern : new MessageFormat(pattern, new Locale("pt", "BR")).format(args);
    }

    public static IllegalArgumentException buildIllegalArgumentException(String key, Class owner, Object[] args) {
        return new IllegalArgumentException(getString(key, owner, args));
    }
}
