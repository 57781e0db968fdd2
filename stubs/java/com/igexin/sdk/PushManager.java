// Stand-in for the Getui push SDK's PushManager: records initialisation and tags; delivers nothing.
package com.igexin.sdk;

import android.content.Context;

public class PushManager {

	private static final PushManager INSTANCE = new PushManager();

	private Context mContext;

	private Tag[] mTags;

	public static PushManager getInstance() {
		return INSTANCE;
	}

	public void initialize(Context context) {
		mContext = context;
	}

	/**
	 * Records the tags; 0 means success.
	 */
	public int setTag(Context context, Tag[] tags) {
		mTags = tags;
		return 0;
	}

	public boolean isInitialized() {
		return mContext != null;
	}

	/**
	 * The tags last set, null before any.
	 */
	public Tag[] getTags() {
		return mTags;
	}
}
