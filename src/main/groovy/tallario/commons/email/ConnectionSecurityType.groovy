/*
 * Says how a connection to an SMTP server is secured: SSL from the start, TLS through STARTTLS,
 * or neither.
 */
package tallario.commons.email

enum ConnectionSecurityType {
    NONE,
    SSL,
    TLS
}
