/*
 * JAXB binding for an SCXML document: the scxml root holds lists of state and final elements plus
 * initial, cond and version attributes, and each state holds its transitions with event, target
 * and optional cond. Field access means JAXB reads and writes the fields directly, bypassing the
 * accessors. The lists have no setters: callers fill them through the lazily created lists the
 * getters return.
 */
package cat.gencat.ofiarq.fsm.scxml;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/*
# La clase principal : initial(requerid), version(optional), cond(optional)

<!ELEMENT	scxml	(state*, final*)>
<!ATTLIST 	scxml
			initial		CDATA	#REQUIRED

   			cond	CDATA	#IMPLIED

			version		CDATA	#IMPLIED
>
*/
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "state",
    "_final"
})
@XmlRootElement(name = "scxml")
public class Scxml {
    // Filled from the state children, which the propOrder puts before the final elements; null
    // until JAXB or getState creates it.
    protected List<State> state;
    // Named with an underscore because final is a Java keyword; the annotation restores the
    // element name final.
    @XmlElement(name = "final")
    protected List<Scxml.Final> _final;
    // Id of the starting state, marked required in the generated schema.
    @XmlAttribute(required = true)
    protected String initial;
    @XmlAttribute
    protected String cond;
    @XmlAttribute
    protected String version;

    // Creates the list on first call and returns the stored list, so added states are kept; there
    // is no setter.
    public List<State> getState() {
        if (state == null) {
            state = new ArrayList<State>();
        }
        return this.state;
    }

    public List<Scxml.Final> getFinal() {
        if (_final == null) {
            _final = new ArrayList<Scxml.Final>();
        }
        return this._final;
    }

    public String getInitial() {
        return initial;
    }

    public void setInitial(String value) {
        this.initial = value;
    }

    public String getCond() {
        return cond;
    }

    public void setCond(String value) {
        this.cond = value;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String value) {
        this.version = value;
    }

    // Final state whose element text, via XmlValue, becomes value, so it holds only text and no
    // child elements.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "value"
    })
    public static class Final {
        @XmlValue
        protected String value;
        @XmlAttribute(required = true)
        protected String id;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            this.id = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "transition"
    })
    public static class State {
        // Filled from the transition children of the state element; null until first read or
        // unmarshalled.
        protected List<State.Transition> transition;
        @XmlAttribute(required = true)
        protected String id;

        // Same lazy creation as getState: the returned list is the stored one, so changes to it
        // persist.
        public List<State.Transition> getTransition() {
            if (transition == null) {
                transition = new ArrayList<State.Transition>();
            }
            return this.transition;
        }

        public String getId() {
            return id;
        }

        public void setId(String value) {
            this.id = value;
        }

        // A transition needs both an event and a target attribute; cond is optional and the
        // element text goes to value.
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "", propOrder = {
            "value"
        })
        public static class Transition {
            @XmlValue
            protected String value;
            @XmlAttribute
            protected String cond;
            @XmlAttribute(required = true)
            protected String event;
            @XmlAttribute(required = true)
            protected String target;

            public String getValue() {
                return value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            public String getCond() {
                return cond;
            }

            public void setCond(String value) {
                this.cond = value;
            }

            public String getEvent() {
                return event;
            }

            public void setEvent(String value) {
                this.event = value;
            }

            public String getTarget() {
                return target;
            }

            public void setTarget(String value) {
                this.target = value;
            }
        }
    }
}
