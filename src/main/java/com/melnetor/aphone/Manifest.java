/*
 * Holds the push-service permission name as Manifest.permission.aphone.
 */
package com.melnetor.aphone;

public final class Manifest {
	
	public final static class permission {
		
		
		public final static String aphone = 
				"getui.permission.GetuiService.com.melnetor.aphone";
	}	
}
