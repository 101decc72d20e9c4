/*
 * Parses XML strings to their root element and creates empty DOM documents, each time through a
 * new builder from the default factory. It also holds regex patterns for start tags, end tags and
 * parameter names.
 */
package ddb.webconf.resource.conf;

import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class DocumentUtil {
	// 开始标签，如 <a> 或 <a b="1">
	public static final Pattern xmlReg_start = Pattern.compile("<[A-Za-z_][^<>]*>");
	// 结束标签，如 </a>
	public static final Pattern xmlReg_end = Pattern.compile("</[A-Za-z_][^<>]*>");
	// 参数名
	public static final String xmlReg_key = "[A-Za-z0-9_.\\-]+";

	/**
	 * Each call gets a new factory and builder, so no parser is shared between threads.
	 */
	private static DocumentBuilder newBuilder() throws ParserConfigurationException {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder();
	}

	public static Element strToNode(String xml) throws ParserConfigurationException, SAXException, IOException {
		return newBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	public static Document createEmptyDom() {
		try {
			return newBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			// Only a builder configuration failure can land here, and it is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
