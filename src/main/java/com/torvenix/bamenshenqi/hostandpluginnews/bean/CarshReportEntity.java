/*
 * Plain serializable record of one crash. MyCrashHandler, in the same package, fills its
 * package-private fields directly, writes the record to a file and later reads it back; code
 * outside the package sees the values only through the getters.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import java.io.Serializable;

/**
 * 异常日志
 */
public class CarshReportEntity implements Serializable {
	/**
	 * Fixed, so a report saved to disk can still be read back by a rebuilt class as long as the
	 * field types stay the same.
	 */
	private static final long serialVersionUID = 1L;

	int gameId;
	String logInfo;
	int errorCode;
	String deviceModel;
	String deviceSystem;
	int terminalType;
	int userId;
	String version;
	String versionCode;
	int edition;
	int platformId;
	int productId;
	String statisticsNo;
	String terminal;

	public int getGameId() {
		return gameId;
	}

	public String getLogInfo() {
		return logInfo;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceSystem() {
		return deviceSystem;
	}

	public int getTerminalType() {
		return terminalType;
	}

	public int getUserId() {
		return userId;
	}

	public String getVersion() {
		return version;
	}

	public String getVersionCode() {
		return versionCode;
	}

	public int getEdition() {
		return edition;
	}

	public int getPlatformId() {
		return platformId;
	}

	public int getProductId() {
		return productId;
	}

	public String getStatisticsNo() {
		return statisticsNo;
	}

	public String getTerminal() {
		return terminal;
	}
}
