package com.tm.gui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;

import com.tm.util.LOG;
import com.tm.view.R;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.SimpleSeriesRenderer;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;

/**
 * Basic View Renderer for Signal Strength Graph
 */
public class SignalStrengthGraph {

private static String TAG = "RO.Monitor.ViewSignalStrengthGraph";

private static XYMultipleSeriesRenderer renderer;
private static XYMultipleSeriesDataset dataset;

private static Context context;

private static String[] types;

private static SimpleSeriesRenderer ssr;
private static XYSeriesRenderer xysr;

static double nxscalemax;
static double nxscalemin;
static double nyscalemax;
static double nyscalemin;
static int nxlabeloffset;
static int nylabeloffset;

private static XYSeries data;
private static XYSeries grid_top;
private static XYSeries grid_right;

static int ncurrent;
static int nmax;
static int nmin;
static int[] CIDs;
static int[] handovers;


/**
 * Rebuilds all static chart state on each call. getData must run before addYLabels, and renderer
 * indexes must follow the series order from getDataSets.
 */
public static GraphicalView getGraph(Context _context, int[] stats) {

context = _context;

nxscalemax = 50.5; //one extra field to be wide aprox. max measured (50) aswell
nxscalemin = -0.5; //one extra field to be wide aprox. min measured (0) aswell
nyscalemax = 80; //a static to fill the screen
nyscalemin = 0;
nylabeloffset = 8;
nxlabeloffset = 15;

//zero value initialisation for handover-indication
handovers = new int[50];
CIDs = new int[50];

renderer = new XYMultipleSeriesRenderer();

getData(stats); //map the measured stats into the data series
defineGrid(); //grid lines at the top and right border
dataset = getDataSets(); //to get a list of our datasets

configureRenderer(); //to get the design done
addYLabels(); //just really showing the values
addSeriesRenderer(); //here types[] gets filled with either Line or Bar, depending on active datasets

return ChartFactory.getCombinedXYChartView(context, dataset, renderer, types); //get a graphview


}

private static void addYLabels() {
renderer.setLabelsTextSize(context.getResources().getDimensionPixelSize(R.dimen.ROcfg_appView_total_textSize));
renderer.setYLabelsAlign(Paint.Align.LEFT);
renderer.addYTextLabel(nyscalemax - 10, " RSSI [dBm]");
renderer.addYTextLabel(nyscalemin + nylabeloffset * 2, " 当前:");
renderer.addYTextLabel(nyscalemin + nylabeloffset, " 最大:");
// Stats hold dBm magnitudes, so -nmax is the weakest level and sits on the bottom row at y 0, with
// -nmin one row up at y 8.
renderer.addYTextLabel(nyscalemin, " 最小:");

// ncurrent above 120 is a handover marker, not a level, so a text is shown instead of a value.
if (ncurrent>120)
renderer.addYTextLabel(nyscalemin + nylabeloffset * 2 + 0.01, stringformatter(" Handover", nxlabeloffset + 5)); //+0.01 to keep the value apart from its caption label
else
renderer.addYTextLabel(nyscalemin + nylabeloffset * 2 + 0.01, stringformatter("-" + ncurrent, nxlabeloffset));

//+0.01 to keep the value apart from its caption label
renderer.addYTextLabel(nyscalemin + nylabeloffset + 0.01, stringformatter("-" + nmin, nxlabeloffset));
//+0.01 to keep the value apart from its caption label
renderer.addYTextLabel(nyscalemin + 0.01, stringformatter("-" + nmax, nxlabeloffset));
}

/**
 * Left-pads with spaces until the length exceeds nOffset: "-85" with 15 becomes 13 spaces plus
 * "-85", 16 characters. Longer strings are returned unchanged.
 */
private static String stringformatter(String strToFormat, int nOffset) {
String strFormatted = "";
strFormatted += strToFormat;
while (strFormatted.length()<=nOffset) {
strFormatted = " " + strFormatted;
}
return strFormatted;
}

private static void addSeriesRenderer() {

// One type per series; renderer index i must match the dataset order grid_top, grid_right, data.
types = new String[dataset.getSeriesCount()];
int i = 0;

//add renderer for top-grid
if (grid_top!=null) {
xysr = new XYSeriesRenderer();
xysr.setColor(Color.GRAY);
types[i] = "Line";
renderer.addSeriesRenderer(i, xysr);
i++;
}

//add renderer for right-grid
if (grid_right!=null) {
xysr = new XYSeriesRenderer();
xysr.setColor(Color.GRAY);
types[i] = "Line";
renderer.addSeriesRenderer(i, xysr);
i++;
}

//add renderer for ssr (SimpleSeriesRenderer)
if (data!=null) {
ssr = new SimpleSeriesRenderer();
ssr.setColor(Color.parseColor("#708090")); //slate-grey
ssr.setGradientEnabled(true);
ssr.setGradientStart(nyscalemin, Color.parseColor("#f50b02")); //red
// Plotted y is 120 minus the stat, so a stat of 80 (-80 dBm) already reaches full green.
ssr.setGradientStop(40, Color.parseColor("#0cf514")); //green
types[i] = "Bar";
renderer.addSeriesRenderer(i, ssr);
i++;
}
}

public static void configureRenderer() {

//graph styling
renderer.setXAxisMin(nxscalemin);
renderer.setXAxisMax(nxscalemax);
renderer.setYAxisMin(nyscalemin);
renderer.setYAxisMax(nyscalemax);
renderer.setAxesColor(Color.GRAY);
renderer.setLabelsColor(Color.parseColor("#525252"));
renderer.setYLabelsColor(0, Color.parseColor("#d9d9d9"));
renderer.setXLabelsColor(Color.parseColor("#525252"));
renderer.setZoomEnabled(false, false);
renderer.setPanEnabled(false, false);
renderer.setClickEnabled(true);
renderer.setMargins(new int[]{0, 20, 0, 25});
renderer.setMarginsColor(Color.BLACK);
renderer.setShowGrid(false);
renderer.setShowLegend(false);
//labels are set to 0 because we doing our own text in the graph
renderer.setXLabels(0);
renderer.setYLabels(0);
renderer.setShowAxes(true);
renderer.setBarSpacing(0);
renderer.setZoomButtonsVisible(false);
renderer.setShowCustomTextGrid(false);
}

private static XYMultipleSeriesDataset getDataSets() {
dataset = new XYMultipleSeriesDataset();
//add data series for grids
dataset.addSeries(grid_top);
dataset.addSeries(grid_right);

//add only non-empty sets
if (data!=null)
dataset.addSeries(data);

return dataset;
}

private static void getData(int[] stats) {
try {

//Signal Strength
data = new XYSeries("SignalStrength"); // mapping starts with index 0
//skip handover markers (values above 120)
for (int i = 0; i<stats.length; i++) {

// A stronger signal gives a taller bar: 70 plots at 50. A 0 stays at 0 as an empty slot; skipped
// markers leave a gap at their index.
if (stats[i]<=120) {
if (stats[i]==0)
data.add(i, 0); //to save start-point 0;0
else
data.add(i, (120-stats[i])); //to get the scaling dealt
}
}
ncurrent = getCurrentValue(stats);
nmax = getMaxValue(stats);
nmin = getMinValue(stats);
}
catch (Exception e) {
LOG.stackTrace(TAG, e);
}
}

/**
 * Assumes non-zero values are packed at the front, so stats[k-1] is the newest; all zero returns
 * 0, an empty array throws.
 */
private static int getCurrentValue(int[] stats) {
int k = 0;
for (int i = 0; i<stats.length; i++)
if (stats[i]!=0) //values behind the first zero are expected to be zero too
k++;
//return the last non-zero value, or the first one if all are zero
if (k==0)
return stats[0];
else
return stats[k-1];
}

/**
 * Max over the first k non-zero entries below 120; the final pass covers the whole prefix. Returns
 * 0 when none qualify.
 */
private static int getMaxValue(int[] stats) {
int nmax = 0;
int k = 0;
for (int i = 0; i<stats.length; i++) {
if (stats[i]!=0) //values behind the first zero are expected to be zero too
k++;
for (int j = 0; j<k; j++)
if (stats[j]<120)
nmax = Math.max(nmax, stats[j]);
}
return nmax;
}

private static int getMinValue(int[] stats) {
// Starts at 150, above any plotted value; stays 150 when no entry is below 120.
int nmin = 150;
int k = 0;
for (int i = 0; i<stats.length; i++) {
if (stats[i]!=0) //values behind the first zero are expected to be zero too
k++;
for (int j = 0; j<k; j++)
if (stats[j]<120)
nmin = Math.min(nmin, stats[j]);
}
return nmin;
}

/**
 * Define grid series to simply draw them under the graph
 */
private static void defineGrid() {
grid_top = new XYSeries("top");
grid_right = new XYSeries("right");

grid_top.add(-0.5, nyscalemax * 0.99);
grid_top.add(nxscalemax, nyscalemax * 0.99);

grid_right.add(nxscalemax, 0);
grid_right.add(nxscalemax - 0.0001, nyscalemax * 0.99);
}

/**
 * Writes in place and needs at least 2 slots. Appends at the first zero slot k, a handover CID
 * going into k+1; when full, values shift left and the new one fills the second-to-last slot.
 */
public static int[] generateDataForMobileSignalStrength(int[] stats, int nSignalStrength, boolean bIsHandover, int nCurrentCID) {
//Check for "First position"-non-zero-value position

if (stats[0]!=0) {
int k = 0;

for (int i = 0; i<stats.length; i++) {
if (stats[i]!=0) //values behind the first zero are expected to be zero too
k++;
}

if (k<stats.length-1) {
stats[k] = nSignalStrength;

if (bIsHandover)
stats[k + 1] = nCurrentCID; //store cid where handover happened on next position
}
else {
//simulate scroll of graph
for (int i = 1; i<stats.length; i++)
stats[i - 1] = stats[i]; //scroll all values (approximatley for drawer)

if (bIsHandover)
stats[stats.length - 2] = nCurrentCID;
else
stats[stats.length - 2] = nSignalStrength; //so not to be exact at border but will be better visually
}
}
else {
stats[0] = nSignalStrength;
if (bIsHandover)
stats[1] = nCurrentCID; //store cid where handover happened on next position
}
//debug output of the array values
String strOut = "";
for (int i = 0; i<stats.length; i++)
strOut += " " + stats[i];
LOG.dd(TAG, strOut);

return stats;
}

/**
 * Same as the mobile variant, but a handover writes 130, which getData skips as above 120 and
 * addYLabels shows as handover.
 */
public static int[] generateDataForWifiSignalStrength(int[] stats, int nSignalStrength, boolean bIsHandover) {
//Check for "First position"-non-zero-value position

if (stats[0]!=0) {
int k = 0;

for (int i = 0; i<stats.length; i++) {
if (stats[i]!=0) //values behind the first zero are expected to be zero too
k++;
}

if (k<stats.length-1) {
stats[k] = nSignalStrength;

if (bIsHandover)
stats[k + 1] = 130; //store handover marker on next position
}
else {
//simulate scroll of graph
for (int i = 1; i<stats.length; i++)
stats[i - 1] = stats[i]; //scroll all values (approximatley for drawer)

if (bIsHandover)
stats[stats.length - 2] = 130;
else
stats[stats.length - 2] = nSignalStrength; //so not to be exact at border but will be better visually
}
}
else {
stats[0] = nSignalStrength;
if (bIsHandover)
stats[1] = 130; //store handover marker on next position
}
//debug output of the array values
String strOut = "";
for (int i = 0; i<stats.length; i++)
strOut += " " + stats[i];
LOG.dd(TAG, strOut);

return stats;
}
}
