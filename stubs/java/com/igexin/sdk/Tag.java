// Stand-in for the Getui push SDK's Tag: a named tag of this client.
package com.igexin.sdk;

public class Tag {

	private String mName;

	public void setName(String name) {
		mName = name;
	}

	public String getName() {
		return mName;
	}
}
