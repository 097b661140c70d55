/*
 * Holds one SMTP server's connection and login settings, which are stored by name and read each
 * time a message is sent through it.
 */
package tallario.commons.email

class EmailServer {

    /**
     * Host name or ip
     */
    String host

    /**
     * Port number
     */
    Integer port

    /**
     * @see ConnectionSecurityType
     * Connection security - TLS/SSL
     */
    ConnectionSecurityType security

    /**
     * Username used for authentication
     */
    String username

    /**
     * Password used for authentication
     */
    String password
}
