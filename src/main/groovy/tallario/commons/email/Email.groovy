/*
 * Holds one outgoing message's fields. The caller or a template fills them in, and the sending
 * service reads them to build the mail and deliver it.
 */
package tallario.commons.email

/**
 * Recipient lists start empty, while the attachment list starts null.
 */
class Email {

    /**
     * Email address or list of emails to send the message to
     */
	List<String> to = []

    /**
     * Email address or list of emails to send the message as copy
     */
	List<String> cc = []

    /**
     * Email address of the sender
     */
	String from

    /**
     * Email subject
     */
	String subject

    /**
     * Email body. Can be HTML if argument 'text' is false
     */
	String body

    /**
     * If false the email will be sent as HTML
     */
	Boolean text

    /**
     * Model used to compile the message
     */
    Map model = [:]

    /**
     * List of absolute paths for the attachments
     */
    List<String> attachments
}
