/*
 * Serves a configuration editor from one endpoint, choosing the action from the funName parameter.
 * GET is routed to POST. Every request first makes sure a ProjectName cookie exists, then reads
 * the logged-in user from the session. The index, login and loginOut actions work without a
 * session user. The other named actions run only when the session holds a LoginUser, and any
 * unmatched or unauthorised request falls through to the index page. Configuration is read through
 * ConfigurePool as a JSON string mapping each name to a {value, desc} map, and is written back as
 * a context-params XML document.
 */
package ddb.webconf.ui.control;

import ddb.webconf.resfactory.ConfigurePool;
import ddb.webconf.resource.conf.DocumentUtil;
import ddb.webconf.resource.conf.IConfigure;
import ddb.webconf.resource.conf.JSONUtil;
import ddb.webconf.ui.safe.LoginUser;
import ddb.webconf.ui.safe.LoginUserMananger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

@WebServlet(name="UiServlet",value="/UiServlet")
public class UiServlet extends BaseServlet {
	private static final long serialVersionUID = 1L;

	public UiServlet() {
		super();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		doPost(req, resp);
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		request.setCharacterEncoding("utf-8");
		response.setCharacterEncoding("utf-8");
		String passWord = getString(request, "passWord");
		String funName = getString(request, "funName");
		// 中终端记住当前访问的项目，用于项目管理
		boolean haveCookie = false;
		Cookie[] cookies = request.getCookies();
		if(cookies != null && cookies.length > 0) {
			for(Cookie cookie : cookies) {
				String name = cookie.getName();
				if(name.equals("ProjectName")) {
					haveCookie = true;
				}
			}
		}
		// The cookie is added only when the browser sent none, so an existing ProjectName value is
		// never overwritten.
		if(!haveCookie) {
			response.addCookie(new Cookie("ProjectName", ConfigurePool.getProjectName()));
		}
		// 安全校验
		LoginUser luReq = verificationLogin(request, funName);
		// 首页
		if ("index".equals(funName)) {
			InputStream is = UiServlet.class.getClassLoader().getResourceAsStream("resourceUi_index.html");
			response.setContentType("text/html ;charset=utf-8");
			OutputStream os = response.getOutputStream();
			writePc(is, os);
		} else if ("login".equals(funName)) {// 登陆
			// Succeeds when the password equals the currently generated root or common password,
			// and stores the user under the session attribute loginUser, which verificationLogin
			// reads on later requests.
			LoginUser lu = verificationUser(passWord);
			if (lu != null) {// 验证用户成功
				request.getSession().setAttribute("loginUser", lu);
				response.getWriter().print("true");
			} else {
				response.getWriter().print("false");
			}
		} else if ("manager".equals(funName) && luReq != null) {// 管理首页resourceUi_manager.html
			InputStream is = UiServlet.class.getClassLoader().getResourceAsStream("resourceUi_manager.html");
			response.setContentType("text/html ;charset=utf-8");
			OutputStream os = response.getOutputStream();
			writePc(is, os);
		} else if ("queryXml".equals(funName) && luReq != null) {// 查询XML(上下文)）
			// Returns the pooled configuration as JSON; any failure, including one from
			// getInstance, becomes a 500 carrying the exception message.
			try {
				ConfigurePool cp = ConfigurePool.getInstance();
				System.out.println("cp:" + cp);
				IConfigure iConfigure = cp.getConfig();
				String keys = iConfigure.revertJsonStr();
				response.getWriter().print(keys);
			} catch (Exception e) {
				e.printStackTrace();
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.getMessage());
			}
		} else if ("queryXmlByFile".equals(funName) && luReq != null) {// 查询XML（文件）
			// Gives the same JSON output as queryXml but reads from
			// ConfigurePool.getConfStdByFile, and no try block surrounds it.
			IConfigure iConfigure = ConfigurePool.getConfStdByFile();
			String keys = iConfigure.revertJsonStr();
			response.getWriter().print(keys);
		} else if ("vierifXml".equals(funName) && luReq != null) {// 验证XML提交后的有效性
			String xmls = getString(request, "xmls");
			PrintWriter pw = response.getWriter();
			boolean isXml = false;
			Map<String, String> map = new HashMap<String, String>();
			try {
				// Text counts as XML only when the start or end tag pattern matches; plain text is
				// accepted without parsing, and a parse failure records result false with the
				// message.
				if (DocumentUtil.xmlReg_start.matcher(xmls).find() || DocumentUtil.xmlReg_end.matcher(xmls).find()) {
					isXml = true;
				}
				if (isXml) {
					DocumentUtil.strToNode(xmls);
				}
				map.put("result", "true");
			} catch (ParserConfigurationException e) {
				e.printStackTrace();
				map.put("result", "false");
				map.put("error", e.getMessage());
				return;
			} catch (SAXException e) {
				e.printStackTrace();
				map.put("result", "false");
				map.put("error", e.getMessage());
				return;
			} finally {
				// The finally block prints the map even after the returns in the catch blocks, so
				// every outcome answers with one JSON object built from the map.
				pw.print(JSONUtil.toJsonStr(map));
			}
		} else if ("subMit".equals(funName) && luReq != null) {// 元素提交更改
			// Only a user whose level equals the rootuserlevel resource value may submit changes.
			if (!luReq.getLevel().equals(LoginUserMananger.getResourceKey("rootuserlevel"))) {
				response.getWriter().print("{result:false,error:\"您没有权限\"}");
				return;
			}
			// Every parameter except funName is taken as a configuration key whose value is a JSON
			// object with value and desc fields.
			Enumeration<String> en = request.getParameterNames();
			Map<String, Map<String, String>> changeMap = new ConcurrentHashMap<String, Map<String, String>>();
			while (en.hasMoreElements()) {
				String param = en.nextElement();
				if (param.equals("funName")) {
					continue;
				}
				String values = getString(request, param);
				@SuppressWarnings("unchecked")
				Map<String, String> map = (Map<String, String>) JSONUtil.getObj(values, Map.class);
				changeMap.put(param, map);
			}

			ConfigurePool cp = null;
			try {
				cp = ConfigurePool.getInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The current configuration is turned into JSON and back so it can be merged as plain
			// maps keyed by parameter name.
			IConfigure iConfigure = cp.getConfig();
			String jsonStr = iConfigure.revertJsonStr();
			@SuppressWarnings("unchecked")
			Map<String, Map<String, String>> originalMap = (Map<String, Map<String, String>>) JSONUtil.getObj(jsonStr, Map.class);
			// 合并提交的更改
			Iterator<Entry<String, Map<String, String>>> it = changeMap.entrySet().iterator();
			while (it.hasNext()) {
				Entry<String, Map<String, String>> enTemp = it.next();
				String key = enTemp.getKey();
				Map<String, String> values = enTemp.getValue();
				// Example: a={"value":"deleteElements_ResourceUi"} removes key a, while
				// b={"value":"x","desc":"d"} adds b or replaces it whole, so an old desc is not
				// kept.
				if ("deleteElements_ResourceUi".equals(values.get("value"))) { // 删除元素
					originalMap.remove(key);
				} else {// 更改元素
					originalMap.put(key, values);
				}
			}

			// 开始写Dom
			Document writeDom = DocumentUtil.createEmptyDom();
			// The whole merged map is written out, not just the changes, so the new document
			// replaces the entire configuration; each entry becomes a context-param with
			// param-name, param-value and param-desc children.
			Node rootElement = writeDom.createElement("context-params");
			writeDom.appendChild(rootElement);

			Iterator<Entry<String, Map<String, String>>> it1 = originalMap.entrySet().iterator();
			while (it1.hasNext()) {
				Entry<String, Map<String, String>> enTemp = it1.next();
				String key = enTemp.getKey();
				Map<String, String> values = enTemp.getValue();
				Element el_contextParam = writeDom.createElement("context-param");
				Element el_paramName = writeDom.createElement("param-name");
				Element el_paramValue = writeDom.createElement("param-value");
				Element el_paramDesc = writeDom.createElement("param-desc");

				rootElement.appendChild(el_contextParam);
				el_contextParam.appendChild(el_paramName);
				el_contextParam.appendChild(el_paramValue);
				el_contextParam.appendChild(el_paramDesc);
				try {
					el_paramName.setTextContent(key);
					el_paramDesc.setTextContent(values.get("desc"));
					// Values that look like XML are parsed and imported as child nodes so they are
					// stored as markup rather than escaped text; a parse or DOM error ends the
					// request before anything is written.
					if (DocumentUtil.xmlReg_start.matcher(values.get("value")).find()
							|| DocumentUtil.xmlReg_end.matcher(values.get("value")).find()) {
						Node n = DocumentUtil.strToNode(values.get("value"));
						Node writeNode = writeDom.importNode(n, true);
						el_paramValue.appendChild(writeNode);
					} else {
						el_paramValue.setTextContent(values.get("value"));
					}
				} catch (DOMException e) {
					e.printStackTrace();
					response.getWriter().print("{result:false,error:" + JSONUtil.toJsonStr(e.getMessage()) + "}");
					return;
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					response.getWriter().print("{result:false,error:" + JSONUtil.toJsonStr(e.getMessage()) + "}");
					return;
				} catch (SAXException e) {
					e.printStackTrace();
					response.getWriter().print("{result:false,error:" + JSONUtil.toJsonStr(e.getMessage()) + "}");
					return;
				}
			}
			boolean result = false;
			try {
				// The write goes to getStdConfig, although the merge read from
				// getInstance().getConfig(); any write exception leaves result false.
				ConfigurePool.getStdConfig().write(writeDom);
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
			response.getWriter().print("{result:" + result + "}");

		} else if ("forcedRef".equals(funName) && luReq != null) {// 强制刷新XML
			Map<String, String> resultMap = new HashMap<String, String>();
			try {
				// Reloads the standard configuration on demand and reports the result and any
				// exception message as JSON.
				ConfigurePool.getStdConfig().refresh();
				resultMap.put("result", "true");
			} catch (Exception e) {
				e.printStackTrace();
				resultMap.put("result", "false");
				resultMap.put("error", e.getMessage());
			}
			response.getWriter().print(JSONUtil.toJsonStr(resultMap));
		} else if ("verifEle".equals(funName) && luReq != null) {// 验证输入的key,value
			String key = getString(request, "key");
			String value = getString(request, "value");
			Map<String, String> resultMap = new HashMap<String, String>();
			// A null key, a key failing DocumentUtil.xmlReg_key, or a missing value all report the
			// same "键为空" error.
			if (key == null || !key.matches(DocumentUtil.xmlReg_key) || value == null) {
				resultMap.put("result", "false");
				resultMap.put("error", "键为空");
				response.getWriter().print(JSONUtil.toJsonStr(resultMap));
				return;
			}
			// Works like vierifXml: only values matching a tag pattern are parsed, and anything
			// else is accepted.
			if (DocumentUtil.xmlReg_start.matcher(value).find() || DocumentUtil.xmlReg_end.matcher(value).find()) {
				try {
					DocumentUtil.strToNode(value);
					resultMap.put("result", "true");
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					resultMap.put("result", "false");
					resultMap.put("error", e.getMessage());
				} catch (SAXException e) {
					e.printStackTrace();
					resultMap.put("result", "false");
					resultMap.put("error", e.getMessage());
				}
			} else {
				resultMap.put("result", "true");
			}
			response.getWriter().print(JSONUtil.toJsonStr(resultMap));
		} else if ("loginOut".equals(funName)) {
			// Clearing the attribute is enough to log out, because verificationLogin reads only
			// loginUser.
			request.getSession().setAttribute("loginUser", null);
			response.getWriter().print("{result:true}");
		} else {
			// Unknown actions, and named actions without a session user, end here and receive the
			// index page.
			InputStream is = UiServlet.class.getClassLoader().getResourceAsStream("resourceUi_index.html");
			response.setContentType("text/html ;charset=utf-8");
			OutputStream os = response.getOutputStream();
			writePc(is, os);
		}
	}

	/**
	 * Returns the session's loginUser, or null when none is set; index and login tolerate null,
	 * and every protected branch in doPost tests the result.
	 */
	private LoginUser verificationLogin(HttpServletRequest request, String funName) {
		LoginUser lu = (LoginUser) request.getSession().getAttribute("loginUser");
		if (!("index".equals(funName) || ("login".equals(funName)))) {
			if (lu == null) {
				return null;
			}
		}
		return lu;
	}
}
