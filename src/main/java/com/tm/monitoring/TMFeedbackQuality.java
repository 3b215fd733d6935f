/*
 * Holds three pairs of quality scores (coverage, data connection and voice), each as [w, m], taken
 * from a JSON array of exactly three objects tagged by "t". update_quality parses that array from
 * a JSON object's "qos" field. store writes the same field Base64-encoded to the private file
 * "qos", and load reads the file's first line back and parses it. The getters return the arrays
 * themselves and give null until a matching entry has been parsed.
 */
package com.tm.monitoring;

import android.content.Context;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMFeedbackQuality {
	
	private double coverage[] = null;
	private double data_connection[] = null;
	private double voice[] = null;

	public void load(Context ctx)
	{
		try
		{
			final String  storage = "qos";
			File f = ctx.getFileStreamPath(storage);
			if (f.exists())
			{
				FileInputStream fis = ctx.openFileInput(storage);
				BufferedReader  br = new BufferedReader(new InputStreamReader(fis));
				String line = br.readLine();
				if (line == null)
				{
					// empty storage file, nothing to parse
					fis.close();
					return;
				}
				// Only the first line is decoded; store writes the whole Base64 text with no line
				// breaks.
				byte[] tmp = Base64.decode(line, Base64.NO_WRAP);
				String json = new String(tmp);
				fis.close();

				JSONArray data_json = new JSONArray(json);
				parse(data_json);
			}
		}
		catch (FileNotFoundException e)
		{
			TMCoreMediator.getInstance().onException(e);
		}
		catch (IOException e)
		{
			TMCoreMediator.getInstance().onException(e);
		}
		catch (JSONException e)
		{
			TMCoreMediator.getInstance().onException(e);
		}

	}

	public void store(JSONObject json, Context ctx)
	{
		try
		{
			final String storage = "qos";
			// The file is opened, and so truncated, before the array is read. A JSON object
			// lacking "qos" therefore leaves an empty file, which load then treats as nothing to
			// parse.
			FileOutputStream fos = ctx.openFileOutput(storage, Context.MODE_PRIVATE);

			JSONArray qos_json = json.getJSONArray("qos");

			String tmp = qos_json.toString();

			fos.write(Base64.encodeToString(tmp.getBytes(), Base64.NO_WRAP).getBytes());
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			TMCoreMediator.getInstance().onException(e);
		}
		catch (IOException e)
		{
			TMCoreMediator.getInstance().onException(e);
		}
		catch (JSONException e)
		{
			TMCoreMediator.getInstance().onException(e);
		}
	}

	public boolean update_quality(JSONObject json)
	{
		boolean result = false;
		try
		{
			JSONArray qos_json = json.getJSONArray("qos");

			result = parse(qos_json);
		}
		catch (JSONException e)
		{
			TMCoreMediator.getInstance().onException(e);
		}
		return result;
	}

	private boolean parse(JSONArray qos_json) throws JSONException {

		int size = qos_json.length();
		// Any count other than exactly three changes nothing and returns false. With three
		// entries, unknown tags are ignored and a repeated tag overwrites. For example, tags cov,
		// cov, voice set coverage twice, leave data_connection as it was, and still return true.
		boolean result = size == 3;

		if(result) {

			for (int p = 0; p < size; p++) {
				// A missing key throws partway through, leaving categories parsed earlier already
				// replaced.
				JSONObject obj = qos_json.getJSONObject(p);
				String s = obj.getString("t");
				if (s != null) {
					if (s.equals("cov")) {
						coverage = new double[2];
						// Index 0 holds "w" and index 1 holds "m" in all three arrays.
						coverage[0] = obj.getDouble("w");
						coverage[1] = obj.getDouble("m");
					} else if (s.equals("data")) {
						data_connection = new double[2];
						data_connection[0] = obj.getDouble("w");
						data_connection[1] = obj.getDouble("m");
					} else if (s.equals("voice")) {
						voice = new double[2];
						voice[0] = obj.getDouble("w");
						voice[1] = obj.getDouble("m");
					}
				}
			}
		}

		return result;
	}

	public double[] getCoverage() {
		return coverage;
	}

	public double[] getDataConnection() {
		return data_connection;
	}

	public double[] getVoice() {
		return voice;
	}

}
