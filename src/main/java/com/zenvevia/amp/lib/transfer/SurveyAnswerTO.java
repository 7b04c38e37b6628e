/*
 * Maps an answer row to its question id, text and rank columns, added after the _id and Revision
 * columns that ObjectTO.asContentValues writes.
 */
package com.zenvevia.amp.lib.transfer;

import android.content.ContentValues;

/**
 * A row of SurveyAnswer.
 */
public class SurveyAnswerTO extends ObjectTO {
	private int surveyQuestionId;
	private String text;
	private int rank;

	@Override
	protected void putValues(ContentValues values) {
		values.put("[SurveyQuestionId]", surveyQuestionId);
		values.put("[Text]", text);
		values.put("[Rank]", rank);
	}
}
