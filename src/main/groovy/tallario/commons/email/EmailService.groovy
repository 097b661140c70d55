/*
 * Keeps named SMTP servers and named Groovy text templates in memory, renders a template with a
 * model into a message object, and delivers messages through a chosen server with Commons Email.
 * Servers and templates are registered first under names, and later calls look them up by those
 * names. Registering a name again replaces the earlier entry. Templates are compiled once at
 * registration and rendered once per message. The registries exist only after the container has
 * run the post-construct initializer.
 */
package tallario.commons.email

import groovy.text.SimpleTemplateEngine
import groovy.util.logging.Slf4j

import javax.annotation.PostConstruct
import javax.mail.internet.InternetAddress

import org.apache.commons.mail.DefaultAuthenticator
import org.apache.commons.mail.EmailAttachment
import org.apache.commons.mail.HtmlEmail
import org.springframework.stereotype.Component

/**
 * Email Service
 *
 * The service works this way:
 * <br>
 * <br> 1. Define email server:
 * <br> emailService.registerServer('customer-a-server', 'your-host-name', 465, ConnectionSecurityType.SSL, 'username', 'password')
 * <br>
 * <br> 2. Register email templates:
 * <br> emailService.registerTemplateFromFile('welcome-employee-package', 'Welcome to the company!', 'welcome_employee_package.txt')
 * <br> emailService.registerTemplate('still-compiling', 'Dear $name, I am ${gender == 'f'?'her':'him'}.', 'Do not worry, it is just a matter of time.')
 * <br>
 * <br> 3. Send Email:
 * <br>
 * <br> def email = emailService.createEmailFromTemplate('still-compiling', [name: 'Palpatine', gender: 'm'])
 * <br> email.to = ['first@mail.example', 'second@mail.example']
 * <br> email.cc = ['third@mail.example']
 * <br> email.attachments = ['/superweapons/deathstar.pdf']
 * <br> emailService.send('customer-a-server', email)
 *
 */
@Component
@Slf4j
class EmailService {

    private Map<String, EmailServer> servers
    private Map<String, EmailTemplate> templates
    private SimpleTemplateEngine templateEngine

    /**
     * Creates the registries and the template engine after construction; any register or send call
     * before this runs would hit null maps.
     */
    @PostConstruct
    void init() {
        servers = [:]
        templates = [:]
        templateEngine = new SimpleTemplateEngine()
    }

    /**
     * Register an email server for later uses
     * @param serverName Name that identifies the email server
     * @param host Host name or IP address
     * @param port Port number
     * @param security Connection security TLS/SSL
     * @param username Username used for authentication, can be empty
     * @param password Password used for authentication, can be empty
     */
    void registerServer(String serverName, String host, Integer port, ConnectionSecurityType security, String username = '', String password = '') {
        def server = new EmailServer(
                host: host,
                port: port,
                security: security,
                username: username,
                password: password
        )

        servers[serverName] = server
    }

    /**
     * Register an email server for later uses
     * @param serverName Name that identifies the email server
     * @param host Host name or IP address
     * @param security Connection security TLS/SSL
     */
    void registerServer(String serverName, String host, ConnectionSecurityType security) {
        // Uses port 25 and empty credentials.
        registerServer(serverName, host, 25, security, '', '')
    }

    /**
     * Register an email template from file for later uses
     * @param templateName Name that identifies the template
     * @param subject Email subject
     * @param filename Path, relative to the classpath root, of the file populated with text
     * <br>
     * <br> Subject and file content can be parsed as $variable or ${variable}
     * @see #send(java.lang.String, tallario.commons.email.Email)
     */
    void registerTemplateFromFile(String templateName, String subject, String filename) {
        // The leading slash makes the lookup start at the classpath root, so 'mail/welcome.txt'
        // becomes '/mail/welcome.txt' whatever this class's package is.
        String path = "/${filename}"
        InputStream is = this.class.getResourceAsStream(path)
        if (!is) throw new IOException("Cannot find file '$path' in classpath")

        // Rejoining the lines with '\n' gives the same line breaks on every platform and drops a
        // final trailing newline.
        String emailTemplate = is.readLines().join('\n')
        registerTemplate(templateName, subject, emailTemplate)
    }

    /**
     * Register an email template for later uses
     * @param templateName Name that identifies the template
     * @param subject Email subject
     * @param body Text
     * <br>
     * <br> Subject and body can be parsed as $variable or ${variable}
     * @see #send(java.lang.String, tallario.commons.email.Email)
     */
    void registerTemplate(String templateName, String subject, String body) {
        // A null subject or body compiles as an empty template, and a template with bad syntax
        // fails here at registration rather than when a message is built.
        def template = new EmailTemplate(
                subject: templateEngine.createTemplate(subject ?: ''),
                body: templateEngine.createTemplate(body ?: ''),
                subjectText: subject ?: '',
                bodyText: body ?: '',
        )

        templates[templateName] = template
    }

    /**
     * Create an Email object based on the template registered previously
     * @param templateName Name that identifies the template
     * @param model Model used to populate variables in subject and body of the template
     * @return Email
     * @see Email
     */
    Email createEmailFromTemplate(String templateName, Map model) {
        EmailTemplate template = templates[templateName]
        String subject, body

        try {
            // Rendering fills $name or ${expr} from the model; for example, 'Dear $name' with
            // [name: 'Ann'] gives 'Dear Ann'.
            subject = template.subject.make(model)
            body = template.body.make(model)
        } catch (e) {
            log.warn("Cannot match data '$model' with email template '$templateName'. Error: ${e.message}")
            // The unrendered source text is used, placeholders and all.
            subject = template.subjectText
            body = template.bodyText
        }

        // Only subject and body are set. The text flag stays null, so send treats the body as
        // HTML, and the caller must add recipients.
        Email email = new Email(
                subject: subject,
                body: body,
        )

        return email
    }

    /**
     * Sends an email based on the email server previously registered
     * @param serverName Name that identifies the email server
     * @param email
     */
    void send(String serverName, Email email) {
        log.info("Sending email to '${email.to}' with subject '${email.subject}'")

        EmailServer server = servers[serverName]
        // Blank or null entries are skipped, and each remaining string is parsed as an address; a
        // malformed one throws before any connection is made.
        List recipients = email.to.findResults { it ? new InternetAddress(it) : null }
        List recipientsCc = email.cc.findResults { it ? new InternetAddress(it) : null }

        HtmlEmail mpe = new HtmlEmail()
        mpe.hostName = server.host
        mpe.smtpPort = server.port
        // Credentials are attached even when they are empty.
        mpe.setAuthenticator(new DefaultAuthenticator(server.username, server.password))

        // SSL encrypts from the start, TLS upgrades a plain connection with STARTTLS, and any
        // other value uses neither.
        if (server.security == ConnectionSecurityType.SSL) {
            mpe.setSSLOnConnect(true)
            // With SSL, Commons Email connects to its SSL port (465 unless set), not to smtpPort.
            mpe.setSslSmtpPort(server.port as String)
        } else if (server.security == ConnectionSecurityType.TLS) {
            mpe.setStartTLSEnabled(true)
        }

        mpe.setTo(recipients)
        // Cc is set only when at least one copy address remains.
        if (recipientsCc) mpe.setCc(recipientsCc)
        if (email.from) mpe.setFrom(email.from)
        mpe.setSubject(email.subject)

        // A null or false text flag sends the body as HTML.
        if (email.text) mpe.setMsg(email.body)
        else mpe.setHtmlMsg(email.body)

        // Each path is added as a file attachment, and a null list adds none.
        for (attachment in email.attachments) {
            EmailAttachment att = new EmailAttachment()
            att.disposition = EmailAttachment.ATTACHMENT
            att.path = attachment

            mpe.attach(att)
        }

        mpe.send()
    }
}
