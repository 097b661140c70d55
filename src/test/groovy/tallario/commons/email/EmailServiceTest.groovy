/*
 * Exercises the EmailService bean taken from a Spring context that scans the package, against
 * in-memory GreenMail SMTP servers. Each sending test starts a server, registers it by name on the
 * matching port, sends an Email and reads back what GreenMail received. The server is stopped
 * after each test. Template tests start no server and only check subject and body rendering. One
 * service instance serves all tests, so registrations from one test are still present in the next.
 */
package tallario.commons.email

import com.icegreen.greenmail.configuration.GreenMailConfiguration
import com.icegreen.greenmail.util.GreenMail
import com.icegreen.greenmail.util.GreenMailUtil
import com.icegreen.greenmail.util.ServerSetup
import com.icegreen.greenmail.util.ServerSetupTest

import java.security.Security
import javax.mail.Message
import javax.mail.internet.AddressException

import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.springframework.context.annotation.AnnotationConfigApplicationContext

import static org.junit.jupiter.api.Assertions.*

class EmailServiceTest {

    // Static because @BeforeAll runs once per class; a name such as 'plain' is registered again by
    // later tests on the same instance.
    static EmailService emailService
    // Stays null in tests that never call startServer, hence the null-safe stop below.
    GreenMail greenMail

    @BeforeAll
    static void createService() {
        // Trusts GreenMail's self-signed certificate; read once, before the first SSL socket.
        Security.setProperty('ssl.SocketFactory.provider', 'com.icegreen.greenmail.util.DummySSLSocketFactory')
        emailService = new AnnotationConfigApplicationContext('tallario.commons.email').getBean(EmailService)
    }

    @AfterEach
    void stopServer() {
        greenMail?.stop()
    }

    private void startServer(ServerSetup setup) {
        // Authentication is disabled, so credentials such as 'u' and 'p' in the SSL test are
        // accepted without creating users.
        greenMail = new GreenMail(setup).withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication())
        greenMail.start()
    }

    private static Email email(Map fields) {
        // Map addition lets the right operand win: email(subject: 'Port 25') replaces only the
        // subject and keeps the default to, from and body.
        new Email([to: ['to@mail.example'], from: 'from@mail.example', subject: 'Hello', body: '<b>Hi</b>'] + fields)
    }

    @Test
    void sendsHtmlWithCcAndAttachment() {
        startServer(ServerSetupTest.SMTP)
        emailService.registerServer('plain', 'localhost', 3025, ConnectionSecurityType.NONE)
        File file = File.createTempFile('report', '.txt')
        file.text = 'attached content'

        // The blank to entry must be dropped by send, since the TO header below holds only the
        // real address.
        emailService.send('plain', email(to: ['', 'to@mail.example'], cc: ['cc@mail.example'], attachments: [file.absolutePath]))

        Message message = greenMail.receivedMessages[0]
        // GreenMail stores a copy per delivered recipient, so one TO plus one CC gives two
        // messages.
        assertEquals(2, greenMail.receivedMessages.length)
        assertEquals('Hello', message.subject)
        assertEquals(['from@mail.example'], message.from*.toString())
        assertEquals(['to@mail.example'], message.getRecipients(Message.RecipientType.TO)*.toString())
        assertEquals(['cc@mail.example'], message.getRecipients(Message.RecipientType.CC)*.toString())
        String raw = GreenMailUtil.getWholeMessage(message)
        assertTrue(raw.contains('text/html') && raw.contains('<b>Hi</b>'))
        assertTrue(raw.contains(file.name) && raw.contains('attached content'))
    }

    @Test
    void sendsTextBody() {
        startServer(ServerSetupTest.SMTP)
        emailService.registerServer('plain', 'localhost', 3025, ConnectionSecurityType.NONE)

        emailService.send('plain', email(body: 'Just text', text: true))

        String raw = GreenMailUtil.getWholeMessage(greenMail.receivedMessages[0])
        // Commons Email adds an HTML copy of a text body; the text/plain part is what text = true brings.
        assertTrue(raw.contains('Content-Type: text/plain') && raw.contains('Just text'))
    }

    @Test
    void shortRegistrationSendsToPort25() {
        startServer(new ServerSetup(25, 'localhost', ServerSetup.PROTOCOL_SMTP))
        emailService.registerServer('default-port', 'localhost', ConnectionSecurityType.NONE)

        emailService.send('default-port', email(subject: 'Port 25'))

        assertEquals('Port 25', greenMail.receivedMessages[0].subject)
    }

    @Test
    void sslSendsToRegisteredPort() {
        startServer(ServerSetupTest.SMTPS)
        // 3465 is the port ServerSetupTest.SMTPS listens on; the SSL socket factory set in
        // createService is what lets the handshake succeed.
        emailService.registerServer('ssl', 'localhost', 3465, ConnectionSecurityType.SSL, 'u', 'p')

        emailService.send('ssl', email(subject: 'Over SSL'))

        assertEquals('Over SSL', greenMail.receivedMessages[0].subject)
    }

    @Test
    void malformedAddressThrowsBeforeConnecting() {
        // Nothing listens on this port, so a connection attempt would fail otherwise.
        emailService.registerServer('nowhere', 'localhost', 3025, ConnectionSecurityType.NONE)

        assertThrows(AddressException) { emailService.send('nowhere', email(to: ['a@@mail.example'])) }
    }

    @Test
    void rendersRegisteredTemplate() {
        // Single quotes keep Groovy from interpolating here; the service renders the placeholders
        // itself, so age 41 becomes 42.
        emailService.registerTemplate('inline', 'Dear $name', 'You are ${age + 1} next year.')

        Email email = emailService.createEmailFromTemplate('inline', [name: 'Ann', age: 41])

        assertEquals('Dear Ann', email.subject)
        assertEquals('You are 42 next year.', email.body)
    }

    @Test
    void registersTemplateFromClasspathFile() {
        // The path is looked up as a classpath resource; a missing one fails at registration with
        // IOException, not later at rendering.
        emailService.registerTemplateFromFile('file', 'Welcome', 'mail/welcome.txt')

        assertEquals('Hello Ann,\nwelcome aboard.', emailService.createEmailFromTemplate('file', [name: 'Ann']).body)
        assertThrows(IOException) { emailService.registerTemplateFromFile('missing', 'Welcome', 'mail/missing.txt') }
    }

    @Test
    void missingModelValueStillGivesEmail() {
        emailService.registerTemplate('lacking', 'Dear $name', 'Body')

        // A model lacking name leaves the placeholder as literal text instead of throwing.
        Email email = emailService.createEmailFromTemplate('lacking', [:])

        assertEquals('Dear $name', email.subject)
        assertEquals('Body', email.body)
    }
}
