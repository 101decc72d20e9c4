/*
 * Drives UiServlet in-process with Spring mock requests that share one mock session, so a login
 * carries over to later calls in the same test. Each test snapshots the classpath webconf.xml,
 * then writes the bytes back and refreshes the pooled configuration, because subMit rewrites the
 * file. Replies are checked as raw text or parsed from JSON into name-to-{value, desc} maps.
 * Comparing queryXml with queryXmlByFile separates pooled content from on-disk content.
 */
package ddb.webconf.ui.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ddb.webconf.resfactory.ConfigurePool;
import ddb.webconf.resource.conf.JSONUtil;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockHttpSession;

public class UiServletTest {
	private final UiServlet servlet = new UiServlet();
	/**
	 * JUnit builds a new instance for each test method, so logins never carry from one test to the
	 * next.
	 */
	private final MockHttpSession session = new MockHttpSession();
	private Path file;
	private byte[] saved;

	@Before
	public void saveFile() throws Exception {
		file = Paths.get(getClass().getClassLoader().getResource("webconf.xml").toURI());
		saved = Files.readAllBytes(file);
	}

	@After
	public void restoreFile() throws Exception {
		Files.write(file, saved);
		// Without this refresh, values that forcedRef loaded into the pool would outlive the test
		// and break later expectations of 20.
		ConfigurePool.getStdConfig().refresh();
	}

	// 密码如 README 所述：MD5(yyyyMMddHH + appId + projectName + 用户名)
	private static String password(String user) throws Exception {
		// The hour stamp makes the password change every hour, so it is computed on each call.
		String text = new SimpleDateFormat("yyyyMMddHH").format(new Date()) + "ddbwebconf" + "webconf" + user;
		byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
		return String.format("%032x", new BigInteger(1, digest));
	}

	private MockHttpServletResponse call(String... params) throws Exception {
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/UiServlet");
		request.setSession(session);
		// Params come as name/value pairs; an odd count throws at the last name.
		for (int i = 0; i < params.length; i += 2) {
			request.addParameter(params[i], params[i + 1]);
		}
		MockHttpServletResponse response = new MockHttpServletResponse();
		servlet.service(request, response);
		return response;
	}

	private String text(String... params) throws Exception {
		return call(params).getContentAsString();
	}

	private void login(String user) throws Exception {
		assertEquals("true", text("funName", "login", "passWord", password(user)));
	}

	@SuppressWarnings("unchecked")
	private Map<String, Map<String, String>> params(String funName) throws Exception {
		// Gson fills a raw Map, so the cast is unchecked, and inner values stay Strings only
		// because the JSON holds strings.
		return JSONUtil.getObj(text("funName", funName), Map.class);
	}

	@Test
	public void login() throws Exception {
		MockHttpServletResponse response = call("funName", "login", "passWord", password("root"));
		assertEquals("true", response.getContentAsString());
		assertEquals("webconf", response.getCookie("ProjectName").getValue());
	}

	@Test
	public void queryXml() throws Exception {
		login("root");
		Map<String, Map<String, String>> params = params("queryXml");
		assertEquals("20", params.get("pageSize").get("value"));
		// An element-valued param comes back as its XML text without a declaration.
		assertEquals("<dataSource><url>jdbc:h2:mem:demo</url><user>demo</user></dataSource>", params.get("dataSource").get("value"));
	}

	@Test
	public void queryXmlByFile() throws Exception {
		login("root");
		assertEquals("Rows in a list page", params("queryXmlByFile").get("pageSize").get("desc"));
	}

	@Test
	public void verifEle() throws Exception {
		login("root");
		// A well-formed value with a valid key passes, an empty key fails, and an unclosed tag
		// returns the parser's error text.
		assertEquals("{\"result\":\"true\"}", text("funName", "verifEle", "key", "a.b", "value", "<a>1</a>"));
		assertTrue(text("funName", "verifEle", "key", "", "value", "1").contains("\"result\":\"false\""));
		assertTrue(text("funName", "verifEle", "key", "a", "value", "<a>1").contains("XML document structures"));
	}

	@Test
	public void vierifXml() throws Exception {
		login("root");
		assertEquals("{\"result\":\"true\"}", text("funName", "vierifXml", "xmls", "<a><b>1</b></a>"));
		assertTrue(text("funName", "vierifXml", "xmls", "<a>1").contains("XML document structures"));
	}

	@Test
	public void subMit() throws Exception {
		login("root");
		// Every parameter other than funName maps a param name to JSON {value, desc}: a new name
		// is added, an existing one is replaced, and the value deleteElements_ResourceUi removes
		// it.
		assertEquals("{result:true}", text("funName", "subMit",
				"added", "{\"value\":\"<x a=\\\"1\\\"><y>2</y></x>\",\"desc\":\"new\"}",
				"pageSize", "{\"value\":\"50\",\"desc\":\"changed\"}",
				"siteName", "{\"value\":\"deleteElements_ResourceUi\"}"));
		Map<String, Map<String, String>> params = params("queryXmlByFile");
		assertEquals("<x a=\"1\"><y>2</y></x>", params.get("added").get("value"));
		assertEquals("50", params.get("pageSize").get("value"));
		assertFalse(params.containsKey("siteName"));
		// dataSource was not submitted, so file and pool agree on it; pageSize staying at 20 in
		// the pool shows subMit leaves it untouched until forcedRef.
		assertEquals(params.get("dataSource"), params("queryXml").get("dataSource"));
		assertEquals("20", params("queryXml").get("pageSize").get("value"));
		// One malformed value fails the whole submit and leaves the file unchanged.
		assertTrue(text("funName", "subMit", "pageSize", "{\"value\":\"<a>broken\",\"desc\":\"\"}").startsWith("{result:false,error:"));
		assertEquals("50", params("queryXmlByFile").get("pageSize").get("value"));
	}

	@Test
	public void forcedRef() throws Exception {
		login("root");
		text("funName", "subMit", "pageSize", "{\"value\":\"50\",\"desc\":\"changed\"}");
		assertEquals("{\"result\":\"true\"}", text("funName", "forcedRef"));
		assertEquals("50", params("queryXml").get("pageSize").get("value"));
	}

	@Test
	public void loginOut() throws Exception {
		login("root");
		assertEquals("{result:true}", text("funName", "loginOut"));
		// Once logged out, data requests get the login page back.
		assertTrue(text("funName", "queryXml").contains("<input type=\"password\""));
	}

	@Test
	public void wrongPasswordAndCommonUser() throws Exception {
		assertEquals("false", text("funName", "login", "passWord", password("nobody")));
		login("common");
		// A common-level user is refused the submit, and the file keeps 20.
		assertTrue(text("funName", "subMit", "pageSize", "{\"value\":\"50\",\"desc\":\"\"}").startsWith("{result:false"));
		assertEquals("20", params("queryXmlByFile").get("pageSize").get("value"));
	}

	@Test
	public void index() throws Exception {
		assertTrue(text("funName", "index").contains("<title>Configuration login</title>"));
	}

	@Test
	public void manager() throws Exception {
		// Without a login this returns the login page; after a common-level login it returns the
		// manager page.
		assertTrue(text("funName", "manager").contains("<title>Configuration login</title>"));
		login("common");
		assertTrue(text("funName", "manager").contains("<title>Configuration manager</title>"));
	}
}
