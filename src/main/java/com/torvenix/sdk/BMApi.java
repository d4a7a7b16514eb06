/*
 * Static values shared by the whole process: the game id the game sets, read back as in
 * GameExample, and a download time counter with its bound.
 */
package com.torvenix.sdk;

/**
 * What the game hands in.
 */
public final class BMApi {
	private static int cpGameId;

	/** Time spent on the update check and download, and its bound, past which a download without a dialog is not loaded. */
	public static long httpAndDownloadApkTime = 0;
	public static long maxHttpAndDownloadApkTime = 10000;

	public static void setCpGameId(int gameId) {
		cpGameId = gameId;
	}

	public static int getCpGameId() {
		return cpGameId;
	}
}
