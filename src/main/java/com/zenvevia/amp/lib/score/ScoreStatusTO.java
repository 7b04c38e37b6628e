/*
 * Carries the scoring server's status reply that checkWindow parses with Gson; only
 * acceptingScores decides anything, and toString feeds the debug log.
 */
package com.zenvevia.amp.lib.score;

public class ScoreStatusTO {
	public boolean acceptingScores;
	public String started; 
	public String ended; 
	public String lastScoreCaptured;
	
	public boolean isAcceptingScores() {
		return acceptingScores;
	}
	public String getStarted() {
		return started;
	}
	public String getEnded() {
		return ended;
	}
	public String getLastScoreCaptured() {
		return lastScoreCaptured;
	}
	@Override
	public String toString() {
		return "ScoreStatusTO [acceptingScores=" + acceptingScores
				+ ", started=" + started
				+ ", ended=" + ended + ", lastScoreCaptured="
				+ lastScoreCaptured + "]";
	}
	
	
}
