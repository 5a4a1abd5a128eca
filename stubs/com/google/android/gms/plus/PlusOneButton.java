/*
 * Stand-in for the Google+ +1 button: a view that the layout holds. A click hands the listener an
 * ACTION_VIEW intent of the URL it was initialized with (null before that).
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class PlusOneButton extends FrameLayout {

	public interface OnPlusOneClickListener {
		void onPlusOneClick(Intent intent);
	}

	private String url;

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void initialize(String url, int activityRequestCode) {
		this.url = url;
	}

	public void setOnPlusOneClickListener(final OnPlusOneClickListener listener) {
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onPlusOneClick(url == null ? null : new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			}
		});
	}
}
