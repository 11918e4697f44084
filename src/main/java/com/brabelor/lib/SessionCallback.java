package com.brabelor.lib;

import android.content.Context;

public interface SessionCallback {
	void onResult(Context context, Object result);
}
