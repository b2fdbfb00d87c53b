/*
 * Carries the application URL, context path and config-folder flag fixed at construction, plus a
 * home folder that is set afterwards.
 */
package oracle.dbtools.common.cmds;

import java.io.File;
import java.net.URL;

public class CommandContext {

	CommandContext(URL container, String contextPath, boolean hasConfigDir) {
		this.container = container;
		this.contextPath = contextPath;
		this.hasConfigDir = hasConfigDir;
	}

	public URL container() {
		return container;
	}

	public String contextPath() {
		return contextPath;
	}

	public boolean hasConfigDir() {
		return hasConfigDir;
	}

	/**
	 * Null until the package-private setter is called.
	 */
	public File home() {
		return home;
	}

	void home(File home) {
		this.home = home;
	}

	private final URL container;
	private final String contextPath;
	private final boolean hasConfigDir;
	private File home;
}
