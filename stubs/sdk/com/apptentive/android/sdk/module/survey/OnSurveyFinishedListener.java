// Stand-in for the Apptentive SDK's survey listener: told whether a shown survey was completed.
package com.apptentive.android.sdk.module.survey;

public interface OnSurveyFinishedListener {
	void onSurveyFinished(boolean completed);
}
