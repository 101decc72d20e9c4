/*
 * Shared helpers for the servlets: password checks go to LoginUserMananger, request parameters are
 * read as strings or non-negative integers, and writePc copies a resource stream into the response
 * and closes both streams.
 */
package ddb.webconf.ui.control;

import ddb.webconf.ui.safe.LoginUser;
import ddb.webconf.ui.safe.LoginUserMananger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

public class BaseServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;

	protected LoginUser verificationUser(String password) {
		return LoginUserMananger.veriUser(password);
	}

	public String getString(HttpServletRequest request, String param) {
		return request.getParameter(param);
	}
	/**
	 * Returns null for absent, signed or non-digit input, and for digit strings beyond
	 * Integer.MAX_VALUE: "42" gives 42, while "-5" and "99999999999" give null.
	 */
	public Integer getInteger(HttpServletRequest request, String param) {
		String value = getString(request, param);
		Integer in = null;
		if (value != null) {
			if (value.matches("[0-9]{1,}")) {
				try {
					in = Integer.parseInt(value);
				} catch (NumberFormatException e) {
					// more digits than an int holds
				}
			}
		}
		return in;
	}
	
	public void writePc(InputStream is, OutputStream ops)
			throws IOException {
		byte[] bytes = new byte[1024];
		int len = 0;
		try {
			while ((len = is.read(bytes)) != -1) {
				ops.write(bytes, 0, len);
			}
		} finally {
			if (is != null) {
				is.close();
			}
		}
		if (ops != null) {
			ops.flush();
			ops.close();
		}
	}
}
