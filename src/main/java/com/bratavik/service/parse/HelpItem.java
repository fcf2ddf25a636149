/*
 * One help item binding a number to its URL from XML.
 */
package com.bratavik.service.parse;

import javax.xml.bind.annotation.XmlElement;

public class HelpItem {
	@XmlElement
	public String number;
	@XmlElement
	public String url;
}
