/*
 * Issues login users whose passwords are derived rather than stored. Each check rebuilds the root
 * and common users from ResourceUi bundle settings and compares the supplied password with a hash
 * of the current formatted date, appId, project name and user name.
 */
package ddb.webconf.ui.safe;

import ddb.webconf.resfactory.ConfigurePool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

public class LoginUserMananger {
	// 过期时间:毫秒
	public static final int PASSWORDLASTS = 60 * 60 * 1000;
	private static final String psResource = "123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";

	private static ResourceBundle rb = ResourceBundle.getBundle("ResourceUi");

	public static String getResourceKey(String key) {
		return rb.getString(key);
	}

	public static void main(String[] args) {

	}

	private static LoginUser createLoginUser(String userName, String level) {
		String passWord = createPassWord(userName);
		LoginUser lu = new LoginUser();
		lu.setLevel(level);
		lu.setPassword(passWord);
		lu.setLoginName(userName);
		return lu;
	}

	private static String createPassWord(String userName) {
		// The date part follows the bundle's dateFormat, so the valid password changes whenever
		// the formatted date string changes; a coarser pattern keeps one password valid for
		// longer.
		SimpleDateFormat sdf = new SimpleDateFormat(rb.getString("dateFormat"));
		String dateStr = sdf.format(new Date());
		String appId = rb.getString("appId");
		String projectName = ConfigurePool.getProjectName();
		return Md5Util.encode(dateStr + appId + projectName + userName);
	}

	public static LoginUser veriUser(String password) {
		LoginUser lu_root = createLoginUser(rb.getString("rootuser"), rb.getString("rootuserlevel"));
		if(lu_root.getPassword().equals(password)) {
			return lu_root;
		}
		LoginUser lu_common = createLoginUser(rb.getString("commonuser"), rb.getString("commonuserlevel"));
		if(lu_common.getPassword().equals(password)) {
			return lu_common;
		}
		return null;
	}
}
