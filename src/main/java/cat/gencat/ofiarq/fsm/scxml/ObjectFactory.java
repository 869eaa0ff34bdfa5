package cat.gencat.ofiarq.fsm.scxml;

import javax.xml.bind.annotation.XmlRegistry;

/*
# La clase Object Factory
Crea las instancias de las clases JAXB de SCXML.
*/

@XmlRegistry
public class ObjectFactory {
	/**
	 * A JAXBContext created from this package name finds the bound SCXML classes through this
	 * registry.
	 */
	public Scxml.Final createScxmlFinal() {
		return new Scxml.Final();
	}

	public Scxml.State createScxmlState() {
		return new Scxml.State();
	}

	public Scxml createScxml() {
		return new Scxml();
	}

	public Scxml.State.Transition createScxmlStateTransition() {
		return new Scxml.State.Transition();
	}
}
