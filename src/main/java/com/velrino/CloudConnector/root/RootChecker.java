/*
 * Reports whether the device shows signs of root by running three static checks in order:
 * test-keys in the build tags, an su file in known directories or found by which, and a known
 * superuser APK under /system/app. The first positive check ends the search, and each check logs
 * its outcome.
 */
package com.velrino.CloudConnector.root;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.IOException;

public final class RootChecker {

	private static String TAG = "RootChecker";
	/**
	 * Base names that hasSuperuserApk turns into /system/app/<name>.apk paths.
	 */
	private static String[] SU_APK_NAMES = { "Superuser","SuperUser","com.noshufou.android.su-1","SuperSU","supersu","SuperSu","supersu","eu.chainfire.supersu-1"};
	private static String[] SU_PER_NAMES = {"com.noshufou.android.su", "eu.chainfire.supersu"};
	/**
	 * Each prefix ends with a slash because "su" is appended directly.
	 */
	private static String[] SU_PATH_PREFIXES = {"/sbin/","/system/bin/","/system/xbin/","/data/local/xbin/",
		"/data/local/bin/","/system/sd/xbin/","/system/bin/failsafe/","/data/local/"};

	/*
	 * Checks for test-keys build tags, an su command and known superuser apps.
	 * @return - boolean (true for root detected, false for no sign of root or not conclusive)
	 */

	public static boolean isRooted() {

		boolean isRoot=false;

		// The else-if chain stops at the first positive check, so later checks, including the
		// which process, run only when earlier ones find nothing.
		if (checkForTestKeys()) {
			isRoot = true;
		}
		else if (hasSuCommand()) {
			isRoot = true;
		}
		else if (hasSuperuserApk()) {
			isRoot = true;
		}
		return isRoot;
	}

	private static boolean checkForTestKeys() {

		Log.i(TAG, "checkForTestKeys: Checking for test-keys tags.");

		boolean testKeys = false;
		String buildTags = Build.TAGS;

		// The null check keeps contains from throwing when no tags are set.
		if (buildTags != null && buildTags.contains("test-keys")) {
			testKeys = true;
			Log.i(TAG, "checkForTestKeys: Device contains test-keys tags.");
		}
		else {
			Log.i(TAG, "checkForTestKeys: Device does not contains test-keys tags.");
		}

		return testKeys;
	}

	private static boolean hasSuperuserApk() {

		Log.i(TAG, "checkForSuperuserApk: Checking for Superuser.apk.");

		boolean superuserApkFound = false;
		File file;

		// Any exception during a file lookup is swallowed and leaves the result as it stood, false
		// unless a match was already found.
		try {
			for (int i = 0; i < SU_APK_NAMES.length; ++i) {
				file = new File("/system/app/" + SU_APK_NAMES[i] + ".apk");

				if (file.exists()) { // SuperSU APK found
					superuserApkFound = true;
					Log.i(TAG, "checkForSuperuserApk: Found " + SU_APK_NAMES[i] + ".apk.");
					break;
				}
			}
		}
		catch (Exception e) {
		}

		if (superuserApkFound == false) {
			Log.i(TAG, "checkForSuperuserApk: Did not find any app from the known SU apps.");
		}

		return superuserApkFound;
	}

	private static boolean hasSuCommand() {

		Log.i(TAG, "checkForSuCommand: Checking for 'su' command.");

		for (String pathPrefix : SU_PATH_PREFIXES) {
			File file = new File(pathPrefix + "su");

			// Only existence is tested, not whether the file can be run.
			if (file.exists()) {
				Log.i(TAG, "checkForSuCommand: Found su on device here: " + pathPrefix);
				return true;
			}
		}

		// Used only when no listed path has su. which exits with 0 only when it finds su; any other
		// status, or an IOException from exec, gives false.
		try {
			Process which = Runtime.getRuntime().exec(new String[] { "/system/xbin/which", "su" });
			// waitFor blocks until which exits; destroy then releases the process.
			boolean found = which.waitFor() == 0;
			which.destroy();
			if (found) {
				Log.i(TAG, "checkForSuCommand: 'which su' command succesful.");
				return true;
			}
			Log.i(TAG, "checkForSuCommand: 'which su' command unsuccesful.");
			return false;
		} catch (IOException | InterruptedException e) {
			Log.i(TAG, "checkForSuCommand: 'which su' command unsuccesful.");
			return false;
		}

	}

}
