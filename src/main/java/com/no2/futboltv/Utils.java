/*
 * Static helpers that order a week's days by date, group each day's matches by league, and format
 * match times and dates for display. sortMatchesPerDate returns a new WeekMatches holding only
 * days with a usable date. sortMatchesPerLeague reorders each day's list in place and returns its
 * argument. The static fields league and color are shared state used while the colour flags are
 * being set, and they are reset after each day.
 */
package com.no2.futboltv;

import com.no2.futboltv.model.DayMatches;
import com.no2.futboltv.model.Match;
import com.no2.futboltv.model.WeekMatches;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

	private static String league = null;
	private static boolean color = false;
	
	public static WeekMatches sortMatchesPerDate(WeekMatches unsorted) {
		List<DayMatches> sorted = new ArrayList<DayMatches>();
		WeekMatches result = new WeekMatches();
		// mydates holds the usable dates in the same order as sorted, which only holds days with
		// a usable date.
		String[] mydates = new String[unsorted.daymatches.size()];
		SimpleDateFormat dfm = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		if (unsorted.daymatches.size() > 0) {
			// A day is kept only if its date is not null, not empty and not the text <null>. Each
			// kept day's date is stored at the same index it takes in sorted.
			for (int i = 0; i < unsorted.daymatches.size(); i++) {

				if (unsorted.daymatches.get(i).date != null
						&& !unsorted.daymatches.get(i).date.equals("<null>")
						&& !unsorted.daymatches.get(i).date.equals("")) {
					mydates[sorted.size()] = unsorted.daymatches.get(i).date;
					sorted.add(unsorted.daymatches.get(i));
				}
			}
			// bubble sort of the days by date
			for (int i = 0; i < sorted.size() - 1; i++) {
				for (int j = 0; j < sorted.size() - 1 - i; j++) {

					String datej = mydates[j];
					String nextdate = mydates[j + 1];
					Date mdatej = null;
					Date mdatej2 = null;

					// When either date does not parse, the pair is left as it is.
					try {
						mdatej = dfm.parse(datej);
						mdatej2 = dfm.parse(nextdate);
					} catch (ParseException e) {
						e.printStackTrace();
					}
					if (mdatej != null && mdatej2 != null && mdatej.after(mdatej2)) {
						// mydates is swapped together with sorted so that later comparisons read
						// the date of the day that now sits at each index.
						mydates[j + 1] = datej;
						mydates[j] = nextdate;
						DayMatches tempdm = sorted.get(j);
						// These four list steps swap two neighbours. For example, [X,Y] becomes
						// [Y,X,Y], then [Y,Y], then [Y,X,Y], and finally [Y,X].
						sorted.add(j,sorted.get(j + 1));
						sorted.remove(j + 1);
						sorted.add(j + 1,tempdm);
						sorted.remove(j + 2);
					}

				}
			}

			// When there are no days, result keeps the daymatches list given by WeekMatches'
			// constructor.
			result.daymatches = sorted;
		}
		return result;
	}

	public static WeekMatches sortMatchesPerLeague(WeekMatches unsortedMatches) {

		List<Match> sortedMatches = new ArrayList<Match>();
		Match matchi;
		Match matchj;

		// move through the days
		for (int k = 0; k < unsortedMatches.daymatches.size(); k++) {
			
						
			int unsortedIndex = unsortedMatches.daymatches.get(k).matches.size();
			sortedMatches.clear();
			
			if(unsortedMatches.daymatches.get(k).matches.size()>0){
				// Each pass takes the first remaining match and moves it, along with every later
				// match of the same league, into sortedMatches, removing them from the day's list.
				// For example, leagues A,B,A,C become A,A,B,C, and each group keeps its original
				// order.
				while (unsortedIndex > 0) {
					int internalIndex = 1;
					
					Match[] leagueMatches = new Match[unsortedMatches.daymatches.get(k).matches.size()];
					for(int l=0 ; l < unsortedIndex ; l++){
						leagueMatches[l] = unsortedMatches.daymatches.get(k).matches.get(l);
					}
					matchj = leagueMatches[0];
					String typej = matchj.league;

					for (int m = 1; m < unsortedIndex; m++) {
						matchi = leagueMatches[m];
						String typei = matchi.league;

						if (m == 1) {
							sortedMatches.add(leagueMatches[0]);
					
							unsortedMatches.daymatches.get(k).matches.remove(m - 1);
						}
						if (typej.equals(typei)) {
							sortedMatches.add(leagueMatches[m]);
							// Each removal shifts the later entries left by one, so internalIndex
							// counts the removals made in this pass. That lets original index m
							// map to its current position.
							unsortedMatches.daymatches.get(k).matches.remove(m- internalIndex);
							internalIndex++;

						}
					}
					unsortedIndex = unsortedMatches.daymatches.get(k).matches.size();
					
					// A single remaining match never enters the inner loop, because that loop
					// starts at 1. It is moved over here instead.
					if(unsortedIndex==1){
						sortedMatches.add(unsortedMatches.daymatches.get(k).matches.get(0));
						unsortedMatches.daymatches.get(k).matches.remove(0);
						unsortedIndex = unsortedMatches.daymatches.get(k).matches.size();
					}
				}
				
			}

			for(int l=0 ; l<sortedMatches.size() ; l++){
				// At this point the day's list is empty, so adding at index l refills it in
				// grouped order.
				unsortedMatches.daymatches.get(k).matches.add(l,sortedMatches.get(l));
			}
			// The day's date becomes the time of its first match after grouping. A day with no
			// matches keeps its date.
			if(sortedMatches.size()>0){
				unsortedMatches.daymatches.get(k).date = sortedMatches.get(0).time;
			}
			
			// alternate the colour flag each time the league changes
			for(int i=0 ; i<unsortedMatches.daymatches.get(k).matches.size() ; i++){
				
				Match match = unsortedMatches.daymatches.get(k).matches.get(i);
				
				// The flag flips only when the league differs from the previous match's league.
				// For example, leagues A,A,B,C get the flags false,false,true,false.
				if(!match.league.equals(league) && league!=null) color = !color;
				
				if(color) {
					match.leaguecolor = true;
					league = match.league;
				}else{
					match.leaguecolor = false;
					league = match.league;
				}
				
			}
				
			// reconfigure color
			league = null;
			color = false;
		}

		return unsortedMatches;

	}

	public static String configureTime(String time) {
		String timeresult = "";
		// This expects the yyyy/MM/dd HH:mm:ss form, where characters 11 to 15 are HH:mm. Shorter
		// input throws StringIndexOutOfBoundsException.
		timeresult = time.substring(11, 16);
		timeresult = timeresult + "h";
		return timeresult;
	}
	
	public static String configureDate(String date) {
		Date daymatch = null;
		Locale myLocale = new Locale("es", "ES");
		// The hour is read with hh, unlike the HH used when sorting. The output shows only the
		// weekday, day and month, in Spanish.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd hh:mm:ss");
		SimpleDateFormat formatter2 = new SimpleDateFormat("EEEE d MMMM",myLocale);

		String daymatch2 = null;
		try {
			daymatch = formatter.parse(date);
			daymatch2 = formatter2.format(daymatch);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		// Returns null when the date does not parse.
		return daymatch2;
	}
}
