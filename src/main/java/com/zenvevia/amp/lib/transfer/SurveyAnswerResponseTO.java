package com.zenvevia.amp.lib.transfer;

/**
 * Response of the SurveyAnswer service.
 */
public class SurveyAnswerResponseTO extends AbstractResponseTO<SurveyAnswerTO> {
}
