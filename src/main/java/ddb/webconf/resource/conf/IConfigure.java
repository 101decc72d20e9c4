/*
 * Contract for a file-backed parameter store: export as JSON, persist a DOM, reload.
 */
package ddb.webconf.resource.conf;

import org.w3c.dom.Document;

public interface IConfigure {
	// 参数名 -> {"value": ..., "desc": ...}
	String revertJsonStr();

	// 把 Dom 写入配置文件
	void write(Document doc) throws Exception;

	// 从配置文件重新读入
	void refresh() throws Exception;
}
