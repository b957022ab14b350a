/*
 * Wraps an ordered, initially empty list of per-day match groups.
 */
package com.no2.futboltv.model;

import java.util.ArrayList;
import java.util.List;

public class WeekMatches {
	
	public List<DayMatches> daymatches = new ArrayList<DayMatches>();

}
