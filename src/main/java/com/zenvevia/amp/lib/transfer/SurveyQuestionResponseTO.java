package com.zenvevia.amp.lib.transfer;

/**
 * Response of the SurveyQuestion service.
 */
public class SurveyQuestionResponseTO extends AbstractResponseTO<SurveyQuestionTO> {
}
