/*
 * Plain data for one match; every string field stays null until assigned.
 */
package com.no2.futboltv.model;

public class Match {
	
	public String time = null;
	public String ch1 = null;
	public String ch2 = null;
	public String ch3 = null;
	public String team1 = null;
	public String team2 = null;
	public String league = null;
	public boolean leaguecolor = false;

}
