/*
 * Pairs the compiled subject and body templates that the service renders with a model, and keeps
 * their source text for when rendering fails.
 */
package tallario.commons.email

import groovy.text.Template

class EmailTemplate {
    Template subject
    Template body
    String subjectText
    String bodyText
}
