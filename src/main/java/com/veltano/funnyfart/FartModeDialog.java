/*
 * Shows four mode buttons and records which one closed the dialog: show() clears the choice, a
 * button click stores its number and dismisses, and the timer button then opens the nested time
 * dialog. That time dialog is built once with this one and kept, so the pickers that getTime()
 * reads keep their last values between openings.
 */
package com.veltano.funnyfart;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;

/**
 * The mode dialog: timer 1, move 2, sound 3, tap 4. getMode() is 0 when it closed with no choice.
 * Choosing the timer opens timeDialog, whose chosen time getTime() gives in seconds.
 */
public class FartModeDialog extends Dialog implements View.OnClickListener {
	TimeDialog timeDialog;
	private int mode;

	public FartModeDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fartmodedialog);
		findViewById(R.id.timemode).setOnClickListener(this);
		findViewById(R.id.movemode).setOnClickListener(this);
		findViewById(R.id.soundmode).setOnClickListener(this);
		findViewById(R.id.tapmode).setOnClickListener(this);
		timeDialog = new TimeDialog(context);
	}

	@Override
	public void show() {
		// Clearing here means a close by back or an outside tap reports 0, not the choice from an
		// earlier opening.
		mode = 0;
		super.show();
	}

	public int getMode() {
		return mode;
	}

	public int getTime() {
		// Each picker runs from 0 to 59, so 1 minute and 5 seconds gives 65, and the largest value
		// is 3599.
		return timeDialog.minutes.getValue() * 60 + timeDialog.seconds.getValue();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.timemode:
			mode = 1;
			break;
		case R.id.movemode:
			mode = 2;
			break;
		case R.id.soundmode:
			mode = 3;
			break;
		case R.id.tapmode:
			mode = 4;
			break;
		}
		dismiss();
		if (mode == 1) {
			timeDialog.show();
		}
	}

	/** Minutes and seconds choosers; Set sets setTimePressed and closes it. */
	public static class TimeDialog extends Dialog {
		/**
		 * Only ever set to true in this class; whoever reads it has to clear it.
		 */
		public boolean setTimePressed;
		NumberPicker minutes;
		NumberPicker seconds;

		public TimeDialog(Context context) {
			super(context);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.timedialog);
			minutes = (NumberPicker) findViewById(R.id.minutes);
			seconds = (NumberPicker) findViewById(R.id.seconds);
			minutes.setMaxValue(59);
			seconds.setMaxValue(59);
			findViewById(R.id.settime).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					setTimePressed = true;
					dismiss();
				}
			});
		}
	}
}
