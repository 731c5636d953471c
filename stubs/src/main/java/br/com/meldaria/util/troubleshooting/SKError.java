// Stand-in for the ERP platform's error registry: tags an exception with its error code and logs it.
package br.com.meldaria.util.troubleshooting;

import java.lang.reflect.Constructor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SKError {

    private static final Logger LOG = Logger.getLogger(SKError.class.getName());

    private SKError() {
    }

    /**
     * Registers the error and returns an exception of the same class whose message is
     * "CODE: original message", with the original exception as its cause. When the class cannot be
     * built from a message, the original exception is returned as is.
     */
    public static <T extends Throwable> T registry(TSLevel level, String code, T ex) {
        String original = ex.getMessage();
        String message = original == null || original.length() == 0 ? code : code + ": " + original;
        LOG.log(level == TSLevel.ERROR ? Level.SEVERE : Level.INFO, message);
        T tagged = build(ex, message);
        if (tagged == null) {
            return ex;
        }
        tagged.setStackTrace(ex.getStackTrace());
        return tagged;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T build(T ex, String message) {
        try {
            Constructor<? extends Throwable> c = ex.getClass().getConstructor(String.class);
            T tagged = (T) c.newInstance(message);
            if (tagged.getCause() == null) {
                tagged.initCause(ex);
            }
            return tagged;
        } catch (Exception e) {
            return null;
        }
    }
}
