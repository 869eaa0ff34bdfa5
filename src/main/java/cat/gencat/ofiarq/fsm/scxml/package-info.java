/**
 * Puts every element of these classes in the SCXML namespace, qualified.
 */
@XmlSchema(namespace = "http://www.w3.org/2005/07/scxml", elementFormDefault = XmlNsForm.QUALIFIED)
package cat.gencat.ofiarq.fsm.scxml;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
