/*
 * Serializable bean holding a user's login name, password and level, accessed only through plain
 * getters and setters.
 */
package ddb.webconf.ui.safe;

import java.io.Serializable;

public class LoginUser implements Serializable {
	/**
	 * Fixed so instances serialized before a recompile stay readable.
	 */
	private static final long serialVersionUID = 1L;

	private String loginName;
	private String password;
	private String level;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}
}
