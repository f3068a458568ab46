/*
 * Rejects a click that comes within 500 ms of the last accepted one; rejected clicks don't restart
 * the window, and the static state is shared by all callers.
 */
package com.bratetra.sellerix.util;

public class FastDoubleClickUtil {
	private static long lastClickTime = 0;  
	
	public static boolean isFastDoubleClick() {  
		long time = System.currentTimeMillis();   
		if (time - lastClickTime < 500) {  
	        return true;   
		}   
		lastClickTime = time;   
		return false;   
	}
}
