package com.soldavex.app.session;

import com.soldavex.app.include.Utils;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Fetches and reads the XML answers of the API.
 */
public class XMLParser
{
	/**
	 * GET when postData is null, otherwise POST with postData as the body; "" when the request
	 * fails.
	 */
	public String getXmlFromUrl(String url, String postData)
	{
		// An empty postData still sends a POST; only null chooses GET.
		return Utils.httpRequest(url, postData == null ? Utils.HttpRequestMethod.GET : Utils.HttpRequestMethod.POST, postData);
	}

	/**
	 * The parsed document, or null when xml is not well formed.
	 */
	public Document getDomElement(String xml, boolean namespaceAware)
	{
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(namespaceAware);
			return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
		} catch (Exception e)
		{
			e.printStackTrace();
			// Callers must check for null. A failed request's "" also ends here, as it is not a
			// document.
			return null;
		}
	}

	/**
	 * Text of the first element named str under item, or "" when item is null or has none.
	 */
	public String getValue(Element item, String str)
	{
		if (item == null)
		{
			return "";
		}
		NodeList n = item.getElementsByTagName(str);
		// This searches all descendants, not only direct children, and takes the first in document
		// order.
		return n.getLength() > 0 ? n.item(0).getTextContent() : "";
	}
}
