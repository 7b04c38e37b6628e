package com.zenvevia.amp.lib.survey;

import com.zenvevia.amp.lib.item.Item;

import java.util.List;

/**
 * A survey question (a row of SurveyQuestion) with its answers, the SurveyAnswer items in Rank
 * order.
 */
public class SurveyQuestion
{
	private int id;
	private String text;
	private List<Item> answers;

	public void setId(int id) {
		this.id = id;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public List<Item> getAnswers() {
		return answers;
	}

	public void setAnswers(List<Item> answers) {
		this.answers = answers;
	}
}
