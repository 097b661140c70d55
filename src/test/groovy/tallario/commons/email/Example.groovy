/*
 * Does the host application's part: starts a Spring container, takes EmailService from it,
 * registers a server and two templates, renders one and sends it.
 * Arguments: host port security (NONE, SSL or TLS), then the addresses to send to.
 */
package tallario.commons.email

import org.springframework.context.annotation.AnnotationConfigApplicationContext

class Example {

    static void main(String[] args) {
        def context = new AnnotationConfigApplicationContext('tallario.commons.email')
        def emailService = context.getBean(EmailService)

        emailService.registerServer('example-server', args[0], args[1] as Integer, ConnectionSecurityType.valueOf(args[2]))
        emailService.registerTemplateFromFile('welcome', 'Welcome, $name!', 'mail/welcome.txt')
        emailService.registerTemplate('still-compiling', 'Dear $name, I am ${gender == \'f\' ? \'her\' : \'him\'}.', 'Do not worry, it is just a matter of time.')

        def email = emailService.createEmailFromTemplate('still-compiling', [name: 'Palpatine', gender: 'm'])
        email.from = 'example@mail.example'
        email.to = args.drop(3).toList()
        emailService.send('example-server', email)
        context.close()
    }
}
