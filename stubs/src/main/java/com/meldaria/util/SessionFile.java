// Stand-in for the ERP platform's session file: a named, typed byte content kept in the user session for download.
package com.meldaria.util;

import java.io.Serializable;

public class SessionFile implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;

    private final String contentType;

    private final byte[] content;

    private boolean canSendViaEmail;

    private SessionFile(String name, String contentType, byte[] content) {
        this.name = name;
        this.contentType = contentType;
        this.content = content;
    }

    public static SessionFile createSessionFile(String name, String contentType, byte[] content) {
        return new SessionFile(name, contentType, content);
    }

    /** The file content. */
    public byte[] get() {
        return content;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public boolean isCanSendViaEmail() {
        return canSendViaEmail;
    }

    public void setCanSendViaEmail(boolean canSendViaEmail) {
        this.canSendViaEmail = canSendViaEmail;
    }
}
