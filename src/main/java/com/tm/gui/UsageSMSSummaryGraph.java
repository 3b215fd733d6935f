/*
 * Builds an achartengine combined chart of running received and sent SMS totals for a day, week or
 * month view, and keeps every intermediate value in static fields that each call overwrites.
 * getGraph runs a fixed sequence: getData fills the series and, through scaleXAxis and
 * calculateSMSSentTrendline, sets the time range and the projected end value. The markers,
 * enableSeriesAccordingToChoices and defineGrid then work from those values. getDataSets and
 * addSeriesRenderer must add series and renderers in the same order so that each index pairs up.
 * Summary strings such as smsSentToday stay in public fields for callers to read after a call.
 */
package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.tm.monitoring.TMCoreMediator;
import com.tm.util.LOG;
import com.tm.view.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

public class UsageSMSSummaryGraph
{
	//Labels
	private static final String TAG = "RO.Monitor." + UsageSMSSummaryGraph.class.getSimpleName();
	/**
	 * Application context from TMCoreMediator, fetched again on each getGraph call and used for
	 * colors, strings and dimensions.
	 */
	private static Context context;
	
	/**
	 * Series colors loaded in getGraph; gold is used for sent data and cyan for received data.
	 */
	static int radioopt_gold;
	static int radioopt_cyan;
	
	/**
	 * Today's counts as text, set by getSummary from the last running total minus the one before
	 * it.
	 */
	public static String smsSentToday = null;
	public static String smsReceivedToday = null;
	
	public static String usedMtCalls = null;
	public static String estimatedMoCalls = null;
	
	/**
	 * Right-aligned hint used as the chart title; it is set only for month and week scaling, so in
	 * day scaling it keeps its earlier value.
	 */
	public static String strSwipe = null;
	/**
	 * Period totals as text built from double values, so a total of 12 reads "12.0".
	 */
	public static String sumSMSSent = null;
	public static String sumSMSReceived = null;
	
	/**
	 * Scaling codes compared with the scaling argument; some methods test the literals 1 and 2 for
	 * MONTH and WEEK instead.
	 */
	public static int DAY = 0;
	public static int MONTH = 1;
	public static int WEEK = 2;
	
	public static boolean SERIES1_ENABLED = true; 	// Receive
	public static boolean SERIES2_ENABLED = true;	// Sent
	
	public static boolean SERIES1_DISABLED = false;		// Receive
	public static boolean SERIES2_DISABLED = false;		// Sent
	
	/**
	 * Pattern "0" prints no decimals, e.g. 37.6 prints as "38".
	 */
	static DecimalFormat df;
	
	//XY scales
	private static double ymaxmtday;
	private static double newappoffset;
	/**
	 * Time range in epoch milliseconds set by scaleXAxis and copied to nxscalemax/nxscalemin by
	 * getData.
	 */
	private static long nend;
	private static long nbegin;
	/**
	 * Top of the y axis, 1.5 times the largest value shown, which leaves headroom above the
	 * highest series or marker.
	 */
	private static double nyscalemax;
	private static long nxscalemax;
	private static long nxscalemin;
	public static String strLabelBegin = null;
	public static String strLabelEnd = null;
	
	//Last value of the estimated trend line
	private static double nEstimatedValue = 0.0;
	
	//Initialize Scaling
	private static int nscaling;
	
	//Marker labels
	private static int nlabelcolor;
	/**
	 * Estimated end value as whole-number text; the substring is the localized word appended after
	 * it in the y label.
	 */
	private static String strEstimatedString = null;
	private static String strEstimatedStringSubstring = null;
	
	//Used for GUI bar graph
	private static XYMultipleSeriesRenderer renderer;
	private static XYMultipleSeriesDataset dataset;
	
    //Render data
	private static XYSeriesRenderer xysr;
	private static SimpleSeriesRenderer ssr;
	/**
	 * Chart type for each series, index-aligned with the dataset's series.
	 */
	private static String[] types;
	
	//Data sources
	private static XYSeries data1;	// Receive
	private static XYSeries data2;	// Sent
	private static XYSeries data3;	// Sent (Trendline)
	
	//Grid lines
	private static XYSeries grid_top;
	private static XYSeries grid_right;
	
	/**
	 * Horizontal marker lines: mrkr1 at the sent estimate and mrkr2 at the received total; either
	 * is set to null when its value is not shown.
	 */
	private static XYSeries mrkr1;
	private static XYSeries mrkr2;
	
	/**
	 * Display choices: mt shows received and mo shows sent; they decide how series are stacked and
	 * which ones are dropped.
	 */
	private static boolean mt;
	private static boolean mo;
	
	//Fixed GUI marker value, 0 means markers follow the data
	private static float markerpoint;
	
	//Given a hash Hashtable object, return a graphical view
	public static GraphicalView getGraph(Hashtable<String, Hashtable<String, Object>> stats, int scaling, boolean useMt, boolean useMo, float markerPoint)
	{
		//Initialize data according to scale
		df = new DecimalFormat("0");
		// Choices go into static fields because every helper below reads them there instead of
		// taking parameters.
		nscaling = scaling;
		mt = useMt;
		mo = useMo;
		markerpoint = markerPoint;
		
		//Get a handle on the context
		context = TMCoreMediator.getAppContext();
		
		//Load the series colors
		radioopt_gold = context.getResources().getColor(R.color.radioopt_gold);
		radioopt_cyan = context.getResources().getColor(R.color.radioopt_cyan);
		
		//Translate strings
		translateStrings();
		
		//Calculate the min,max and common data points
		getData(stats);
		
 		//Define the markers/threshold objects
		if (markerpoint == 0)
		{
			//Initialize the markers set to the Estimated data and the Threshold data
			mrkr1 = getMarker("estimate", nxscalemax, nEstimatedValue);
			// These markers read nxscalemax, nEstimatedValue and ymaxmtday, so getData must run
			// first.
			mrkr2 = getMarker("mtsum", nxscalemax, ymaxmtday);
		}
		else 
		{
			// A fixed marker point puts both lines at the same height, e.g. 50 for both.
			mrkr1 = getMarker("estimate", nxscalemax, markerpoint);
			mrkr2 = getMarker("mtsum", nxscalemax, markerpoint);	
		}
		
		//Enable data series according to choices
		enableSeriesAccordingToChoices();
		
		//Define the grid lines
		defineGrid();
 		
 	    //Define the data sets arrays
		dataset = getDataSets();
 		
		//bind the renderers with the data sets
 		renderer = new XYMultipleSeriesRenderer();
 	
 		//Configure renderer lines
		configureRenderer();

 		//Add YAxes labels
		addYLabels();
		
 		//Initialize the renderers to the datasets
		addSeriesRenderer();
			
		//construct the graphical view
		return(ChartFactory.getCombinedXYChartView(context, dataset, renderer, types));	
	}

	/**
	 * Drops the series and markers that the mt/mo choices hide, then resets the y maximum and
	 * label color to match; when both flags are false nothing changes. It runs after the markers
	 * are built, because it prunes them, and before defineGrid, which reads nyscalemax.
	 */
	private static void enableSeriesAccordingToChoices()
    {
    	if(mt == true && mo == false) 	//MT only
    	{ 	
    		mrkr1 = null;
    		data2 	= null; // Sent MO
    		data3 	= null;				// Estimated
    				
    		// Example: a received total of 40 gives a y maximum of 60.
    		nyscalemax 					= ymaxmtday * 1.5; 	// Y-axis max scale is set to received max
    		nlabelcolor 				= radioopt_cyan;
    	}
    	
    	if(mt == false && mo == true ) 	//MO only
    	{ 	
    		mrkr2 							= null; 
    		data1 							= null; 
    		// The y maximum follows the projected sent value, e.g. an estimate of 38 gives 57.
    		nyscalemax 					= nEstimatedValue * 1.5; 
    		nlabelcolor 				= radioopt_gold;
    	}
    	
    	if(mt == true  && mo == true ) // MT and MO
    	{
    		// With both shown, received points already include sent ones, so only the estimate
    		// marker stays and the y maximum (estimate + received) × 1.5 from getData is kept.
    		mrkr2 							= null; 
    		nlabelcolor 				= radioopt_gold;
    	}
    	
	}
	
	/**
	 * Loads the estimate label word and, for month or week scaling, the swipe hint with an arrow
	 * pointing toward the other view.
	 */
	private static void translateStrings()
	{
		strEstimatedStringSubstring = context.getString(R.string.radioopt_gui_statstmsummary_estimated);
		
    	if(nscaling == MONTH){
    		strSwipe = stringformatter(new StringBuilder(context.getString(R.string.radioopt_gui_statstmsummary_swipetoweekview)).append(" \u2192").toString(), 60);
    	}
    	if(nscaling == 2){
    		strSwipe = stringformatter("\u2190 "+context.getString(R.string.radioopt_gui_statstmsummary_swipetomonthview), 60);
    	}
	}

	/**
	 * Left-pads with spaces until the text is longer than reqLength, so a 10-character string with
	 * 60 becomes 61 characters; longer text comes back unchanged.
	 */
	private static String stringformatter(String formatString, int reqLength)
    {
    	String newString = "";
    	
    	newString = "" + formatString;
    	while(newString.length() <= reqLength)
    	{
    		newString = " " + newString;
    	}
    	
    	return newString;
    }

	/**
	 * Reads rows of [time in ms, running count] from stats, where Series_1 holds received and
	 * Series_0 holds sent. Any exception, such as a missing key or an empty array, is logged, and
	 * the fields not yet reached keep their earlier values.
	 */
	private static void getData(Hashtable<String, Hashtable<String, Object>> stats)
	{	
		try
		{	
			data1 = new XYSeries("RECEIVED SMS");
			data2 = new XYSeries("SENT SMS");
			data3 = new XYSeries("Trendline");
			
            long[][] arraySMSReceivedDay;
            long[][] arraySMSSentDay;
            
			arraySMSReceivedDay = (long[][]) stats.get("Series_1").get("values");
			arraySMSSentDay = (long[][]) stats.get("Series_0").get("values");
			
			//Add points for display 
			if(mt == true && mo == false) 
			{
				// The loop is bounded by the received array but also indexes the sent array, so
				// the sent array needs at least as many rows.
				for (int j = 0; j < arraySMSReceivedDay.length; j++)
				{
					data1.add(arraySMSReceivedDay[j][0], arraySMSReceivedDay[j][1]);
					data2.add(arraySMSSentDay[j][0], arraySMSSentDay[j][1]);
				}	
			}
			else
			{
				for (int j = 0; j < arraySMSReceivedDay.length; j++)
				{
					// Received points are stacked on sent ones, so 5 received and 3 sent give a
					// received value of 8.
					data1.add(arraySMSReceivedDay[j][0], arraySMSReceivedDay[j][1] + arraySMSSentDay[j][1]);
					data2.add(arraySMSSentDay[j][0], arraySMSSentDay[j][1]);
				}	
			}
			
			//Get received and sent array points
			ymaxmtday 	= arraySMSReceivedDay[arraySMSReceivedDay.length - 1][1];
			double ymaxmoday 	= arraySMSSentDay[arraySMSSentDay.length - 1][1];

			// scaleXAxis sets nbegin, which the trendline's x values use, so it must come first.
			scaleXAxis(arraySMSSentDay);
			calculateSMSSentTrendline(arraySMSSentDay);
			
			//Calculate XY render data
			nxscalemax		= nend;
			nxscalemin		= nbegin;
			// Default y maximum for when both series are shown; enableSeriesAccordingToChoices may
			// replace it.
			nyscalemax		= (nEstimatedValue + ymaxmtday ) * 1.5;
			
			getSummary(arraySMSReceivedDay, arraySMSSentDay, ymaxmoday);
		}
		catch(Exception e)
		{
			LOG.stackTrace(TAG, e);
		}
	}
	
	/**
	 * With one row, today's count is the total itself; otherwise it is the difference of the last
	 * two rows, e.g. 14 after 10 gives "4".
	 */
	private static void getSummary(long[][] arraySMSReceivedDay, long[][] arraySMSSentDay, double ymaxmoday)
	{	
		sumSMSSent = "" + ymaxmoday;
		sumSMSReceived = "" + ymaxmtday;
		
		if(arraySMSReceivedDay.length == 1)
		{
			smsReceivedToday = "" + (arraySMSReceivedDay[arraySMSReceivedDay.length - 1][1]);
		}
		else
		{
			smsReceivedToday = "" + (arraySMSReceivedDay[arraySMSReceivedDay.length - 1][1] - arraySMSReceivedDay[arraySMSReceivedDay.length - 2][1]);
		}
			
		if(arraySMSSentDay.length == 1)
		{
			smsSentToday = "" + (arraySMSSentDay[arraySMSSentDay.length - 1][1]);
		}
		else
		{
			smsSentToday = "" + (arraySMSSentDay[arraySMSSentDay.length - 1][1] - arraySMSSentDay[arraySMSSentDay.length - 2][1]);
		}
	}

	/**
	 * Sets nbegin/nend and the begin and end labels for the chosen scaling; month and week scaling
	 * start from the first row's time.
	 */
	private static void scaleXAxis(long[][] arraymobilday)
	{
		Date startDay = new Date(); 
		Date endDay = new Date(); 
		
		//Set XAxis times
		if(nscaling == DAY)
		{
			//Day time scale: Set end and begin dates to be at midnight
			startDay.setHours(0);	
			startDay.setMinutes(0);
			startDay.setSeconds(0);
	
			endDay.setHours(23);	
			endDay.setMinutes(59);
			endDay.setSeconds(59);
			
			strLabelBegin = startDay.getHours()+":"+startDay.getMinutes();
			strLabelEnd = endDay.getHours()+":"+ endDay.getMinutes();
			
			nbegin= startDay.getTime();	
			nend = endDay.getTime();	
		}
		if(nscaling == MONTH)
		{
			//Month time scale: Begin at the month and day of the first date in the data
			String[] mo = new String[12];
			
			mo[0]  = context.getString(R.string.radioopt_gui_statstmsummary_short_january);
			mo[1]  = context.getString(R.string.radioopt_gui_statstmsummary_short_february);
			mo[2]  = context.getString(R.string.radioopt_gui_statstmsummary_short_march);
			mo[3]  = context.getString(R.string.radioopt_gui_statstmsummary_short_april);
			mo[4]  = context.getString(R.string.radioopt_gui_statstmsummary_short_may);
			mo[5]  = context.getString(R.string.radioopt_gui_statstmsummary_short_june);
			mo[6]  = context.getString(R.string.radioopt_gui_statstmsummary_short_july);
			mo[7]  = context.getString(R.string.radioopt_gui_statstmsummary_short_august);
			mo[8]  = context.getString(R.string.radioopt_gui_statstmsummary_short_september);
			mo[9]  = context.getString(R.string.radioopt_gui_statstmsummary_short_october);
			mo[10] = context.getString(R.string.radioopt_gui_statstmsummary_short_november);
			mo[11] = context.getString(R.string.radioopt_gui_statstmsummary_short_december);
			
			startDay.setTime(arraymobilday[0][0]);
			int nmonthstart = startDay.getMonth();
			endDay.setTime(startDay.getTime());
			// Setting the day to 1 before moving the month keeps a date like Jan 31 from
			// overflowing. The last step sets the day before the start date, so Mar 15 ends on Apr
			// 14, a start on the 1st rolls back through day 0 to the start month's last day, and
			// December rolls into the next year.
			endDay.setDate(1);
			endDay.setMonth(nmonthstart+1);
			endDay.setDate(startDay.getDate()-1);
			
			//If the end day lies after the start day, stay in the start month
			if(endDay.getDate() > startDay.getDate())
			{
				endDay.setMonth(nmonthstart);	//Keep at same month
			}
			int nmonthend = endDay.getMonth();
			
			strLabelBegin = mo[nmonthstart] + " "+ startDay.getDate();
			strLabelEnd = mo[nmonthend]+" "+ endDay.getDate();
			
			nbegin= startDay.getTime();	
			nend = endDay.getTime();	
		}
		if(nscaling == WEEK)
		{
			//Week scale covers seven days from the first date in the data
			String[] dow = new String[7];
			
			dow[0]  = context.getString(R.string.radioopt_gui_statstmsummary_short_sunday);
			dow[1]  = context.getString(R.string.radioopt_gui_statstmsummary_short_monday);
			dow[2]  = context.getString(R.string.radioopt_gui_statstmsummary_short_tuesday);
			dow[3]  = context.getString(R.string.radioopt_gui_statstmsummary_short_wednesday);
			dow[4]  = context.getString(R.string.radioopt_gui_statstmsummary_short_thursday);
			dow[5]  = context.getString(R.string.radioopt_gui_statstmsummary_short_friday);
			dow[6]  = context.getString(R.string.radioopt_gui_statstmsummary_short_saturday);
			
			Calendar now = Calendar.getInstance();
			now.setTimeInMillis(arraymobilday[0][0]);
		
			int ndaystart = now.get(Calendar.DAY_OF_WEEK);
			// Worked example: a first point at Wednesday noon gives a range from Wednesday 00:00
			// to the next Wednesday 00:00, exactly seven days.
			nbegin = now.getTimeInMillis() - 43200000 ;
			
			//Increment by one week to get the end of the range
			now.add(Calendar.WEEK_OF_YEAR, 1);
			int ndayend = now.get(Calendar.DAY_OF_WEEK);
			nend = now.getTimeInMillis() - 86400000 + 43200000 ;   //12 hours removed from the begin day and added to end day
			
			//Set label for begin and end dates
			strLabelBegin = dow[ndaystart-1];
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, and one week later falls on the same weekday,
			// so index −2 steps back to the last day shown. A Wednesday start (4) ends at dow[2],
			// Tuesday, and a Sunday (1) wraps to 7 + 1 − 2 = 6, Saturday.
			if(ndayend - 2 < 0)
			{
				ndayend = dow.length + ndayend;
			}
			strLabelEnd = dow[ndayend - 2];
			
		}
	}
	
	/**
	 * Projects sent messages linearly to the end of the period. Because n works out to ymax −
	 * (ymax − ymin) = ymin, each value is round(ymin + step × inc), where inc = (last − first) /
	 * row count. The last value computed becomes nEstimatedValue. If the rows already reach the
	 * loop bound, no point is added and nEstimatedValue keeps its value from an earlier call, or
	 * 0.0.
	 */
	private static void calculateSMSSentTrendline(long[][] arraySMSSentDay)
	{	
		double ymin = arraySMSSentDay[0][1];
		double ymax = arraySMSSentDay[arraySMSSentDay.length-1][1];
		
		double inc = (ymax - ymin)/(arraySMSSentDay.length);
		double n = ymax - ((arraySMSSentDay.length) * inc);
		double yendVal;
		
		if(nscaling == DAY) // Day timeframe
		{
			// Hourly points run from the current row to hour 24; e.g. sent totals from 2 to 8 over
			// 4 rows give inc 1.5 and an estimate of round(24 × 1.5 + 2) = 38.
			for(int j = arraySMSSentDay.length - 1 ;j < 25; j++)
            {
					yendVal = roundScale2((double)((j) * inc) + n);             
					data3.add(( nbegin/1000 + ( j ) * 60 * 60 )*1000, yendVal);
					nEstimatedValue = yendVal;
			}
		}
		
		if(nscaling == MONTH) // Month timeframe
		{
			// With one row inc is 0, so ymax is applied per day instead: z × ymax for days 0 to
			// 31, which makes the estimate 31 × ymax.
			if(arraySMSSentDay.length == 1)
			{
				 yendVal = roundScale2((double)(ymax));  
				 for(int z = 0 ;z <= 31; z++)
		         {
							
					 data3.add(( nbegin/1000 + (  86400 * z ))*1000, (z*yendVal));             
					 nEstimatedValue = (z*yendVal);
				 }
			}
			else
			{
				for(int j = arraySMSSentDay.length - 1 ;j < 31; j++)
				{
					 // Step j+1 is used here, so row j maps to the (j+1)th increment past ymin.
					 yendVal = roundScale2((double)((j+1) * inc) + n);    
					 data3.add(( nbegin/1000 + (  86400 * j ))*1000, yendVal);             
					 nEstimatedValue = yendVal;
				}
			}
		}
		
		if(nscaling == WEEK) // Week timeframe
		{
			if(arraySMSSentDay.length == 1)
			{
				 yendVal = roundScale2((double)(ymax));  
				 for(int z = 0 ;z <= 7; z++)
		         {
							
					 // Adding 43200000 ms cancels the half-day shift of nbegin, so point z falls z
					 // days after the first data point.
					 data3.add(( (nbegin/1000 + (  86400 * z ))*1000) + 43200000, (z*yendVal));             
					 nEstimatedValue = (z*yendVal);
				 }
			}
			else
			{
				for(int j = arraySMSSentDay.length - 1 ;j < 7; j++)
				{
					 yendVal = roundScale2((double)((j+1) * inc) + n);    
					 data3.add(((nbegin/1000 + (  86400 * j))*1000) + 43200000, yendVal);
					 nEstimatedValue = yendVal;
				}
			}
		}
		
		// The estimate is stored as whole-number text for the y label.
		strEstimatedString = df.format(nEstimatedValue);
	}
	
	/**
	 * Creates one renderer per dataset series, testing the same fields in the same order as
	 * getDataSets, so index i and types[i] match series i. It must run after getDataSets, which
	 * sets the series count used to size types. Month scaling draws filled lines; day and week
	 * scaling draw bars.
	 */
	private static void addSeriesRenderer()
	{
		//Define the size of the datasets
		types = new String[dataset.getSeriesCount()];
		
		int i = 0;
		
		//Add the lines for the grid
		if(grid_top != null)
		{
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
		if(grid_right != null)
		{
			xysr = new XYSeriesRenderer();
			xysr.setColor(Color.GRAY);
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
		
		if(nscaling == 1)
		{
			// Receive
			if(data1 != null)
			{
				xysr = new XYSeriesRenderer();
				xysr.setColor(radioopt_cyan);
				types[i] = "Line";
			        xysr.setFillBelowLine(true);
			        xysr.setFillBelowLineColor(radioopt_cyan);
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}
			// Sent
			if(data2 != null)
			{
				xysr = new XYSeriesRenderer();
				xysr.setColor(radioopt_gold);
				types[i] = "Line";
			        xysr.setFillBelowLine(true);
				xysr.setFillBelowLineColor(radioopt_gold);
			        xysr.setGradientEnabled(true);
			        xysr.setGradientStart(0, radioopt_gold);
			        // The gradient runs from gold at y 0 to black at the top of the y axis.
			        xysr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}
		}
		else
		{
			if (data1 != null) //Receive
			{
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(radioopt_cyan);
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
			if (data2 != null) //Sent
			{
				ssr = new SimpleSeriesRenderer();
				ssr.setColor(radioopt_gold);
	            ssr.setGradientEnabled(true);
	            ssr.setGradientStart(0, radioopt_gold);
	            ssr.setGradientStop(nyscalemax, Color.parseColor("#000000"));
				types[i] = "Bar";
				renderer.addSeriesRenderer(i, ssr);
				i++;
			}
		}
		data3 = null;
		if(data3 != null)
		{
			if(nscaling == 1)
			{
				xysr = new XYSeriesRenderer();
				xysr.setColor(radioopt_gold);
				types[i] = "Line";
				xysr.setLineWidth(1.5f);
				renderer.addSeriesRenderer(i, xysr);
				i++;
			}
			else
			{
				 	ssr = new SimpleSeriesRenderer();
				 	ssr.setGradientEnabled(true);
		            ssr.setGradientStart(0, radioopt_gold);
		            ssr.setGradientStop(nEstimatedValue, Color.parseColor("#000000"));
					types[i] = "Bar";
					renderer.addSeriesRenderer(i, ssr);
					i++;
			}
		}
		if(mrkr1 != null)
		{
			xysr = new XYSeriesRenderer();
			// Markers take the series colors while they follow the data and turn gray at a fixed
			// marker point.
			if(markerpoint == 0)
			{
				xysr.setColor(radioopt_gold);
			}
			else
			{
				xysr.setColor(Color.GRAY);
			}
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
		if(mrkr2 != null)
		{
			xysr = new XYSeriesRenderer();
			if(markerpoint == 0)
			{
				xysr.setColor(radioopt_cyan);
			}
			else
			{
				xysr.setColor(Color.GRAY);
			}
			types[i] = "Line";
			renderer.addSeriesRenderer(i, xysr);
			i++;
		}
	}
	
	/**
	 * The two grid series are added first, so they are always at indices 0 and 1.
	 */
	private static XYMultipleSeriesDataset getDataSets() 
	{
		//Construct the dataset
		XYMultipleSeriesDataset dataset = new XYMultipleSeriesDataset();

		//Add the grid first
		dataset.addSeries(grid_top);
		dataset.addSeries(grid_right);
	
		if(data1 != null)  	{ dataset.addSeries(data1); }
		if(data2 != null)  { dataset.addSeries(data2); }
		data3 = null;
		if(data3 != null)
		{ 
			dataset.addSeries(data3); 	
		}
		
		//Add markers
 		if(mrkr1 != null) {	dataset.addSeries(mrkr1); }
 		if(mrkr2 != null) { dataset.addSeries(mrkr2); }
 		
		return dataset;
	}
	
	/**
	 * Two points from x 0 to the axis end draw a horizontal line across the whole visible range,
	 * since nxscalemin is a positive time.
	 */
	private static XYSeries getMarker(String markername, long nxscalemax, double nEstimatedValue) 
	{
		//For markers going through the graph
		XYSeries mrkr = new XYSeries(markername);
		mrkr.add(0, nEstimatedValue );
		mrkr.add(nxscalemax, nEstimatedValue);
		return mrkr;
	}

	/**
	 * Draws a top border at 99% of the y maximum and a right border at the x maximum; the right
	 * line's second point is one millisecond earlier, so its two x values differ.
	 */
	private static void defineGrid()
	{
		grid_top = new XYSeries("top");
		grid_right = new XYSeries("right");
	
		grid_top.add(0, nyscalemax*.99);
		grid_top.add(nxscalemax, nyscalemax*.99);
	 		
		grid_right.add(nxscalemax ,0 );
		grid_right.add(nxscalemax - 1, (double)(nyscalemax*.99));
	
	}
	
	/**
	 * Axis ranges come from getData and enableSeriesAccordingToChoices, so this must run after
	 * both.
	 */
	public static void configureRenderer()
	{	
		//This is the renderer for the graphs
		renderer.setXAxisMin(nxscalemin);
		renderer.setXAxisMax(nxscalemax);
		renderer.setYAxisMin(0);
		renderer.setYAxisMax(nyscalemax);
		
		renderer.setAxesColor(Color.GRAY);
		renderer.setLabelsColor( (int)Color.parseColor("#525252"));
		
		renderer.setZoomEnabled(false, false);
		renderer.setPanEnabled(false, false);
		renderer.setClickEnabled(true);
		// Margins are given as top, left, bottom, right in pixels.
		renderer.setMargins(new int[] { 0, 20, 0, 25 });
		
		renderer.setMarginsColor(Color.BLACK);
		

		renderer.setShowGrid(false);
		renderer.setShowLegend(false);
		// Automatic axis labels are off, so the only y labels are the text labels added by
		// addYLabels.
		renderer.setXLabels(0);
		renderer.setYLabels(0);
		

		renderer.setShowAxes(true);	
		renderer.setBarSpacing(0.25);
		renderer.setZoomButtonsVisible(false);
		renderer.setShowCustomTextGrid(false);
	}
	
	/**
	 * Places text labels at the marker heights: the estimate as a whole number plus the localized
	 * word, the received total formatted by df, or, at a fixed marker point, the float text such
	 * as " 50.0". The chart title shows the swipe hint.
	 */
	public static void addYLabels()
	{
		//Rendering for y labels
		renderer.setLabelsTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_total_textSize));
		renderer.setYLabelsAlign(Paint.Align.LEFT);
		
		//Define the left side y-labels
		if (markerpoint == 0)
		{
			if(mrkr1 != null) 
			{
				renderer.addYTextLabel(nEstimatedValue, " " + strEstimatedString + " " + strEstimatedStringSubstring);
				renderer.setYLabelsColor(0, nlabelcolor);
			}
			if(mrkr2 != null) 
			{	
				renderer.addYTextLabel(ymaxmtday, df.format(ymaxmtday) );
				renderer.setYLabelsColor(0, nlabelcolor);
			}
		}
		else
		{	
			if(mrkr1 != null) 
			{
				renderer.addYTextLabel((double)markerpoint, " " + markerpoint);
				renderer.setYLabelsColor(0, Color.GRAY);
			}
			if(mrkr2 != null) 
			{	
				renderer.addYTextLabel((double)markerpoint, " " + markerpoint );
				renderer.setYLabelsColor(0, Color.GRAY);
			}
		}
		
		renderer.setChartTitleTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_rx_tx_textSize));
		renderer.setChartTitle(strSwipe);
	}
	
	/**
	 * Math.round rounds halves up and returns a long that is widened back to double, so 2.5
	 * becomes 3.0.
	 */
	public static double roundScale2(double ndoubleToRound)
	{
	  	return Math.round(ndoubleToRound);
 	 }
	
}
