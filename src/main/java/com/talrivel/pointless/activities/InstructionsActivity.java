/*
 * Shows the static instructions layout; its back button only finishes the activity, which returns
 * to whichever screen opened it.
 */
package com.talrivel.pointless.activities;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.talrivel.pointless.R;

public class InstructionsActivity extends BaseActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.instructions);

		((Button)findViewById(R.id.BackButton)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

}
