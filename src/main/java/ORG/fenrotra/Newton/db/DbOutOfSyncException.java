/*
 * Checked IOException subtype that carries only a caller-supplied message.
 */
package ORG.fenrotra.Newton.db;

import java.io.IOException;

public class DbOutOfSyncException extends IOException {

    public DbOutOfSyncException(String message) {
        super(message);
    }

} // class DbOutOfSyncException
