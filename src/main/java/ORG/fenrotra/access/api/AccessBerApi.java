package ORG.fenrotra.access.api;

/**
 * Marks the classes that speak the Access server's BER protocol: the client
 * (AccessConnection), the server's request thread and the results it sends
 * (AuthoResults). The tags themselves are written where they are used, so this
 * interface declares nothing.
 */
public interface AccessBerApi
{
}
