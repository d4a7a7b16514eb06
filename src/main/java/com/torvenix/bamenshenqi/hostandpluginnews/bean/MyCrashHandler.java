/*
 * Crash capture in two halves. The first getInstance call builds the single handler, which makes
 * itself the process-wide default and keeps the handler that was there before. uncaughtException
 * turns the throwable and device details into a CarshReportEntity, serializes it to one fixed
 * file, and then passes the exception on. deSerialization later reads that file and deletes it, so
 * each saved crash is returned once.
 */
package com.torvenix.bamenshenqi.hostandpluginnews.bean;

import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.torvenix.sdk.BMUser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃处理: saves each uncaught exception as a CarshReportEntity in external storage, to be reported at the next start.
 */
public final class MyCrashHandler implements Thread.UncaughtExceptionHandler {
	private static MyCrashHandler instance;

	private final Thread.UncaughtExceptionHandler defaultHandler;
	private int gameId;

	private MyCrashHandler() {
		// Read before the next line replaces it; read afterwards, it would be this handler itself,
		// and passing the exception on would call back into it.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public static synchronized MyCrashHandler getInstance(int gameId) {
		if (instance == null) {
			instance = new MyCrashHandler();
		}
		// Set on every call, not only the first, so a crash is stamped with the id from the latest
		// caller.
		instance.gameId = gameId;
		return instance;
	}

	private static File reportFile() {
		// Writer and reader share this one path and each save overwrites it, so only the latest
		// unreported crash is kept.
		return new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/bmsdk/.bmsdk/crash.ser");
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		StringWriter trace = new StringWriter();
		ex.printStackTrace(new PrintWriter(trace));
		CarshReportEntity report = new CarshReportEntity();
		report.gameId = gameId;
		report.logInfo = trace.toString();
		report.errorCode = 3;
		report.deviceModel = Build.BRAND + "_" + Build.MODEL;
		report.deviceSystem = Build.VERSION.RELEASE;
		report.terminalType = 1;
		report.userId = -1;
		report.version = "2.9.0";
		report.versionCode = "290000";
		report.edition = 0;
		// BMID 1 selects the second value in all three fields; any other value, including the
		// default 0, selects the first.
		report.platformId = (BMUser.BMID == 1) ? 4 : 1;
		report.productId = (BMUser.BMID == 1) ? 15 : 4;
		report.statisticsNo = (BMUser.BMID == 1) ? "400" : "35";
		report.terminal = "android";
		try {
			File file = reportFile();
			file.getParentFile().mkdirs();
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(report);
			}
		} catch (IOException e) {
			Log.i("com.torvenix.bm", "崩溃日志保存失败:" + e);
		}
		// The report is written before this call because the earlier handler may end the process.
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Reads the saved report back and removes it; null when there is none.
	 */
	public CarshReportEntity deSerialization() throws IOException, ClassNotFoundException {
		File file = reportFile();
		if (!file.exists()) {
			return null;
		}
		try (FileInputStream fileIn = new FileInputStream(file)) {
			ObjectInputStream in = new ObjectInputStream(fileIn);
			try {
				return (CarshReportEntity) in.readObject();
			} finally {
				in.close();
				// Runs in finally, so a file that fails to read back as a report is removed too,
				// not read again next time.
				file.delete();
			}
		}
	}
}
