/*
 * Pairs a date string with a match list that starts empty, not null.
 */
package com.no2.futboltv.model;

import java.util.ArrayList;
import java.util.List;

public class DayMatches {
	
	
	public String date = null;
	public List<Match> matches = new ArrayList<Match>();

}
