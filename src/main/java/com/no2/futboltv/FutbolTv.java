/*
 * Shows the week's televised football matches as a sectioned list. onCreate checks connectivity
 * and either shows a progress dialog and asks FutbolHttpClient for the week's listings, or shows
 * an alert. The Handler built in downloadWeekMatches parses the JSON reply into WeekMatches,
 * orders it by date and then by league through Utils, and flattens it into currentdata. In
 * currentdata a null entry stands for a day header and is followed by that day's matches.
 * ListItemsAdapter reads currentdata by position to inflate either a header or a match cell.
 */
package com.no2.futboltv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.no2.futboltv.model.DayMatches;
import com.no2.futboltv.model.Match;
import com.no2.futboltv.model.WeekMatches;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FutbolTv extends Activity {
	
	private ProgressDialog pd;	
	/**
	 * Holds the last sorted week. It starts empty, so if sorting fails the list is rebuilt from
	 * this earlier value.
	 */
	private WeekMatches wmatches;
	private ListItemsAdapter adapter;
	
	/**
	 * This list is both the adapter's backing list and the one getView reads by position, so the
	 * adapter and the view stay in step.
	 */
	private List<Match> currentdata = new ArrayList<Match>();
	private ListView matchesList;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.weekmatcheslist);
			
			wmatches = new WeekMatches();

			matchesList = (ListView) findViewById(R.id.matches);

			// The progress dialog is only created when a download starts. Any code that dismisses
			// it depends on this branch having run.
			if(checkInternetConnection()){
				pd = ProgressDialog.show(FutbolTv.this,"Partidos de la semana", "Cargando...",true, false);
				downloadWeekMatches();
			}else{
				AlertDialog.Builder builder = new AlertDialog.Builder(FutbolTv.this);
				builder.setTitle("Fútbol TV")
				.setMessage("Uups, parece que no tienes conexión a internet.")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						FutbolTv.this.removeDialog(id); 
					}
				});
				builder.show();
				
			}
		}
	
	public void downloadWeekMatches() {
		
		// The Handler is created on the thread that calls downloadWeekMatches, which is the UI
		// thread when called from onCreate. Because of that, the dialogs and list updates below
		// run there. DID_START falls through the switch unhandled.
		Handler handler = new Handler() {
			
			@Override
			public void handleMessage(final Message message) {
				JSONObject json;
				// Stays empty when the reply holds no week, so the sort below has nothing to do.
				WeekMatches wm = new WeekMatches();
				int statusCode = message.arg2;
				switch (message.what) {
				

				case FutbolHttpClient.DID_SUCCEED:
					// Only a 200 reply is parsed. For any other status code the handler does
					// nothing.
					if (statusCode == 200) {
						
						pd.dismiss();
						
						String jsonResponse = (String)message.obj;					
								try {
									json = new JSONObject(jsonResponse);
									if(json != null){
										if(json.length()>0){
											// Each key of the top-level object names a day, and
											// its value is an array of match objects. JSONObject
											// key order is not defined, which is why the days are
											// sorted by date afterwards.
											JSONArray matches = json.names();
											wm = new WeekMatches();
											for(int i=0 ; i<matches.length() ; i++){
												JSONArray dayMatches = json.getJSONArray(matches.getString(i));
												DayMatches dm = new DayMatches();
												for (int j=0; j <  dayMatches.length(); j++){
													Match tempMatch = new Match();
													JSONObject match = dayMatches.getJSONObject(j);
													// A match is kept only when teamA, teamB, time and
													// type are present, not empty and not the text
													// <null>, and when channels is present. Matches that
													// fail this check are skipped, but their day is
													// still added.
													if(match.has("teamA") && match.getString("teamA")!=null
															&& !match.getString("teamA").equals("")
															&& !match.getString("teamA").equals("<null>")
															&& match.has("teamB") && match.getString("teamB")!=null
															&& !match.getString("teamB").equals("")
															&& !match.getString("teamB").equals("<null>")
															&& match.has("time") && match.getString("time")!=null
															&& !match.getString("time").equals("")
															&& !match.getString("time").equals("<null>")
															&& match.has("type") && match.getString("type")!=null
															&& !match.getString("type").equals("")
															&& !match.getString("type").equals("<null>")
															&& match.has("channels") && match.getString("channels")!=null){
														tempMatch.team1 = match.getString("teamA"); 
														tempMatch.team2 = match.getString("teamB");
														tempMatch.time = match.getString("time");
														tempMatch.league = match.getString("type");
														JSONArray ch = match.getJSONArray("channels");
														// Only the first three channel names are kept, in
														// ch1 to ch3. A match with fewer channels leaves the
														// remaining fields unset.
														for(int m=0 ; m<ch.length(); m++){
															if(m==0){
																tempMatch.ch1 = ch.getString(0);
															}
															if(m==1){
																tempMatch.ch2 = ch.getString(1);
															}
															if(m==2){
																tempMatch.ch3 = ch.getString(2);
															}
														}
														currentdata.add(tempMatch);
														dm.matches.add(tempMatch);
														// The day's date ends up as the time of its last
														// kept match. The league grouping later replaces it
														// with the time of the first match in the grouped
														// order.
														dm.date = tempMatch.time;
													}
												}
												wm.daymatches.add(dm);
											}
										}else{
											AlertDialog.Builder builder = new AlertDialog.Builder(FutbolTv.this);
											builder.setTitle("Fútbol TV")
											.setMessage("Hola : ), estamos preparando los partidos de esta semana. Por favor, prueba otra vez dentro de un rato.")
											.setCancelable(false)
											.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													FutbolTv.this.removeDialog(id); 
												}
											});
											builder.show();
										}

									}else{
										AlertDialog.Builder builder = new AlertDialog.Builder(FutbolTv.this);
										builder.setTitle("Fútbol TV")
										.setMessage("Uups, parece que estamos teniendo algunos problemas con el servidor. Por favor, espera un rato y vuelva a intentarlo de nuevo.")
										.setCancelable(false)
										.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												FutbolTv.this.removeDialog(id); 
											}
										});
										builder.show();
									}
								} catch (JSONException e) {
									AlertDialog.Builder builder = new AlertDialog.Builder(FutbolTv.this);
									builder.setTitle("Fútbol TV")
									.setMessage("Uups, parece que estamos teniendo algunos problemas con el servidor. Por favor, espera un rato y vuelva a intentarlo de nuevo.")
									.setCancelable(false)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											FutbolTv.this.removeDialog(id); 
										}
									});
									builder.show();
								}
								// sort the matches per date and league
								try{
									// Date ordering has to come first: it drops days without a
									// usable date, and the league grouping works on what is left.
									WeekMatches sortedbyDate = Utils.sortMatchesPerDate(wm);
									wmatches = Utils.sortMatchesPerLeague(sortedbyDate);
								}catch(Exception e){
									AlertDialog.Builder builder = new AlertDialog.Builder(FutbolTv.this);
									builder.setTitle("Fútbol TV")
									.setMessage("Uups, parece que estamos teniendo algunos problemas con el servidor. Por favor, espera un rato y vuelva a intentarlo de nuevo.")
									.setCancelable(false)
									.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											FutbolTv.this.removeDialog(id); 
										}
									});
									builder.show();
								}
								
								// Clearing before rebuilding stops the matches added during
								// parsing from appearing twice. For example, two days with 2 and 1
								// matches give [null, m1, m2, null, m3].
								currentdata.clear();
								
								// a null entry marks a day's section header
								for(int i = 0; i < wmatches.daymatches.size() ; i++){
									currentdata.add(null);
									for(int j = 0 ; j < wmatches.daymatches.get(i).matches.size() ; j ++){
										currentdata.add(wmatches.daymatches.get(i).matches.get(j));
									}
								}

								// The adapter is rebuilt on every successful reply and placed on
								// the ListView, which replaces the earlier contents.
								adapter = new ListItemsAdapter(currentdata);

								matchesList.setAdapter(adapter);
					}		
					break;
					
				case FutbolHttpClient.DID_ERROR:
					// The exception carried in obj is not shown. The user sees one general server
					// message.
					pd.dismiss();
					AlertDialog.Builder builder = new AlertDialog.Builder(FutbolTv.this);
					builder.setTitle("Fútbol TV")
					.setMessage("Uups, parece que estamos teniendo algunos problemas con el servidor. Por favor, espera un rato y vuelva a intentarlo de nuevo.")
					.setCancelable(false)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							FutbolTv.this.removeDialog(id); 
						}
					});
					builder.show();
					break;
				}
				
			}
		};
		
		// The handler is passed in so that the client's messages for this request arrive in the
		// handleMessage above.
		FutbolHttpClient client = new FutbolHttpClient(handler);
		client.downloadWeekMatches();
		
	}
	
	private boolean checkInternetConnection(){
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Reports no connection when there is no active network, or when the active one is not
		// available or not connected.
		if (cm.getActiveNetworkInfo() == null || !cm.getActiveNetworkInfo().isAvailable() || !cm.getActiveNetworkInfo().isConnected()) {
		    return false;
		}else{
			return true;
		}
	}
	
	/**
	 * Each entry decides its own layout: null gives a section header, and a Match gives a match
	 * cell.
	 */
	private class ListItemsAdapter extends ArrayAdapter<Match> {
		public ListItemsAdapter(List<Match> mEvents) {
			super(FutbolTv.this, android.R.layout.simple_list_item_1, mEvents);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = new ViewHolder(); 

			Match mMatch = currentdata.get(position);
			
			pd.dismiss();
			
			LayoutInflater inflater = getLayoutInflater();
			View view = null;

			// A header takes its date text from the next entry's time. This depends on each null
			// entry being followed by a match, as the flattening loop produces for days that have
			// matches.
			if(currentdata.get(position) == null){
				view = inflater.inflate(R.layout.sectionheader,null);
				holder.titlesection = (TextView) view.findViewById(R.id.titlesection);
				view.setTag(holder);
	
				// configureDate returns null when the time does not parse, and the header then
				// shows no text.
				String date = Utils.configureDate(currentdata.get(position+1).time);
	
				holder.titlesection.setText(date);

			}else{ 
				view = inflater.inflate(R.layout.matchcell,null);
				holder.time = (TextView) view.findViewById(R.id.time);
				holder.ch1 = (TextView) view.findViewById(R.id.ch1);
				holder.ch2 = (TextView) view.findViewById(R.id.ch2);
				holder.ch3 = (TextView) view.findViewById(R.id.ch3);
				holder.league = (TextView) view.findViewById(R.id.league);
				
				holder.team1 = (TextView) view.findViewById(R.id.team1);
				holder.team2 = (TextView) view.findViewById(R.id.team2);
				
				view.setTag(holder); 
				configureCell(holder, position, mMatch);
			}
			return view;
		}

		private ViewHolder configureCell (ViewHolder holder, int position, Match match){
							
			// configureTime cuts characters 11 to 15 of the time, so a value ending in 21:45:00 is
			// shown as 21:45h.
			String time = Utils.configureTime(currentdata.get(position).time);
			holder.time.setText(time);
			holder.ch1.setText(match.ch1);
			holder.ch2.setText(match.ch2);
			holder.ch3.setText(match.ch3);
			holder.team1.setText(match.team1);
			holder.team2.setText(match.team2);
			
			// leaguecolor is set by Utils.sortMatchesPerLeague, which flips it each time the
			// league changes, so neighbouring league groups show alternate colours.
			if(match.leaguecolor){
				holder.league.setTextColor(Color.YELLOW);
			}else{
				holder.league.setTextColor(Color.WHITE);
			}
			
			holder.league.setText(match.league);
									
			return holder; 
		}
		
		private class ViewHolder{
			TextView titlesection; 
			TextView time;
			TextView ch1;
			TextView ch2;
			TextView ch3;
			TextView league;
			TextView team1;
			TextView team2;
		}
	}		
	
}
