/*
 * Holds app-wide values: the log tag, a debug switch and a mutable free-version flag read through
 * isFreeApp().
 */
package com.prinevia.toy.AutoWakeUpCall;

public class AppIndependent {
	
	//TAG
	public static final String TAG = "AutoWackUpCall";
	
	//有料版・無料版の識別
	//trueにすれば、無料版の扱い
	public static boolean isFreeApp = true;
	
	//DEBUG用のログを出力するかを区別する
	public static final boolean DEBUG = false;
	
	public static boolean isFreeApp() {
		return isFreeApp;
	}
}
