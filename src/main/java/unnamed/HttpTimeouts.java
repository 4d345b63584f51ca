/*
 * Holds connect and read timeout values, both 15000, as package constants.
 */
package unnamed;

class HttpTimeouts {
    static final int CONNECT_TIMEOUT = 15000;
    static final int READ_TIMEOUT = 15000;
}
