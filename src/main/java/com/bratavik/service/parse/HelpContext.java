/*
 * Maps the root XML element holding the list of help items for JAXB unmarshalling.
 */
package com.bratavik.service.parse;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="help-context")
public class HelpContext {
	@XmlElement(name="help-item")
	public List<HelpItem>	helpItems;
}
