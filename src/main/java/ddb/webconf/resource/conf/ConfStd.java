/*
 * Loads a classpath XML file into an ordered map from each context-param's param-name to its value
 * and desc, and writes DOM documents back to the same file. The constructor resolves the file once
 * and calls refresh. refresh builds a complete new map and swaps it in with one volatile write, so
 * revertJsonStr sees the old map or the new one, never a half-built one.
 */
package ddb.webconf.resource.conf;

import java.io.File;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// 类路径上的 XML 配置文件：<context-params> 下的 <context-param>
public class ConfStd implements IConfigure {
	private final File file;
	private volatile Map<String, Map<String, String>> params;

	public ConfStd(String fileName) throws Exception {
		// getResource gives null for a name not on the classpath, and new File(URI) accepts only
		// file URIs, so either case ends construction with an exception.
		file = new File(ConfStd.class.getClassLoader().getResource(fileName).toURI());
		refresh();
	}

	@Override
	public String revertJsonStr() {
		return JSONUtil.toJsonStr(params);
	}

	@Override
	public void write(Document doc) throws Exception {
		// Only the file changes here; params keep the old values until refresh is called.
		newTransformer().transform(new DOMSource(doc), new StreamResult(file));
	}

	@Override
	public void refresh() throws Exception {
		Element root = DocumentUtil.strToNode(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		Map<String, Map<String, String>> map = new LinkedHashMap<String, Map<String, String>>();
		// Matches descendants at any depth, in document order; a repeated param-name keeps its
		// first position but takes the later entry's values.
		NodeList list = root.getElementsByTagName("context-param");
		for (int i = 0; i < list.getLength(); i++) {
			Element el = (Element) list.item(i);
			Map<String, String> values = new HashMap<String, String>();
			values.put("value", valueOf(el.getElementsByTagName("param-value").item(0)));
			values.put("desc", el.getElementsByTagName("param-desc").item(0).getTextContent());
			map.put(el.getElementsByTagName("param-name").item(0).getTextContent(), values);
		}
		params = map;
	}

	// 值里有元素时给出该元素的 XML 文本，否则给出文本
	private static String valueOf(Node paramValue) throws TransformerException {
		// Example: <param-value><a>1</a></param-value> yields "<a>1</a>"; only the first child
		// element is serialised and the text around it is dropped.
		for (Node n = paramValue.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				StringWriter sw = new StringWriter();
				Transformer t = newTransformer();
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
				t.transform(new DOMSource(n), new StreamResult(sw));
				return sw.toString();
			}
		}
		return paramValue.getTextContent();
	}

	private static Transformer newTransformer() throws TransformerException {
		Transformer t = TransformerFactory.newInstance().newTransformer();
		t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		return t;
	}
}
