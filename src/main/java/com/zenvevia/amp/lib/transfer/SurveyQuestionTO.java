/*
 * Maps a question row to its survey id, text and rank columns, added after the _id and Revision
 * columns from ObjectTO.asContentValues.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of SurveyQuestion.
 */
public class SurveyQuestionTO extends ObjectTO {
	private int surveyId;
	private String text;
	private int rank;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[SurveyId]", surveyId);
		values.put("[Text]", text);
		values.put("[Rank]", rank);
	}
}
