/*
 * Keeps one process-wide IConfigure, built lazily on the first getInstance call from the file
 * named by the configFile resource key. getStdConfig is the shortcut for reaching it, and calling
 * refresh on that shared object is how reloaded file content reaches later readers.
 */
package ddb.webconf.resfactory;

import ddb.webconf.resource.conf.ConfStd;
import ddb.webconf.resource.conf.IConfigure;
import ddb.webconf.ui.safe.LoginUserMananger;

// 配置池：内存中的配置（上下文），forcedRef 时从文件重新读入
public class ConfigurePool {
	private static ConfigurePool instance;

	/**
	 * Loaded during construction, so a missing or unparsable file surfaces from the first
	 * getInstance call as IllegalStateException.
	 */
	private final IConfigure config = getConfStdByFile();

	public static String getProjectName() {
		return LoginUserMananger.getResourceKey("projectName");
	}

	public static synchronized ConfigurePool getInstance() {
		if (instance == null) {
			instance = new ConfigurePool();
		}
		return instance;
	}

	public IConfigure getConfig() {
		return config;
	}

	// 现在从文件读出的配置
	public static IConfigure getConfStdByFile() {
		try {
			return new ConfStd(LoginUserMananger.getResourceKey("configFile"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static IConfigure getStdConfig() {
		return getInstance().getConfig();
	}
}
