package com.torvenix.sdk;

/**
 * 用户信息
 */
public final class BMUser {
	/** 平台: 1 picks the second platform, any other value the first. */
	public static int BMID = 0;
}
