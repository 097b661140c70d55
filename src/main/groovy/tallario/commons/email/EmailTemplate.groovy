/*
 * Pairs the compiled subject and body templates that the service renders with a model.
 */
package tallario.commons.email

import groovy.text.Template

class EmailTemplate {
    Template subject
    Template body
}
