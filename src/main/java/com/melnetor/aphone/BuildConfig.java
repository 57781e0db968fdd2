package com.melnetor.aphone;

public final class BuildConfig {
	
	public static final boolean DEBUG = true;
}
