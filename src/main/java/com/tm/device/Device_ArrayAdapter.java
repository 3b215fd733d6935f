package com.tm.device;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.tm.util.LOG;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.util.List;

/**
 * Base adapter for items keyed by Integer ids. Subclasses build each item as rows in a TableLayout
 * using the addRow helpers below.
 */
public class Device_ArrayAdapter extends ArrayAdapter<Integer>
{
	protected static final String		TAG			= "RO.Device";
	/**
	 * TextSize
	 * 
	 * Used to ease size changing
	 */
	protected final static float		TEXT_SIZE	= 16;

	/**
	 * Decimal format
	 * 
	 * Used to format numbers in strings
	 */
	private final static DecimalFormat	DECIMAL_FORMAT	= new DecimalFormat("###,###.###");  //$NON-NLS-1$

	/**
	 * View resource id
	 * 
	 * View resource id used to control the view
	 */
	protected final int					myResourceId;

	/**
	 * Context
	 * 
	 * Context passed to the adapter
	 */
	protected final Context				myContext;
	
	
	/**
	 * Constructor
	 * @param _context
	 * @param _viewResourceId
	 * @param items
	 */
	public Device_ArrayAdapter(Context _context, int _viewResourceId, List<Integer> items)
	{
		super(_context, _viewResourceId, items);
		myResourceId = _viewResourceId;
		myContext = _context;
	}

	
	/**
	 * Uses color 0, which addRow treats as "keep the TextView's default color".
	 */
	protected void addRow(TableLayout _tl, String _s1)
	{
		addRow(_tl, _s1, 0);
	}


	/**
	 * The single cell spans two columns so it lines up with the label/value rows of the
	 * three-argument addRow. Because 0 means "no color change", fully transparent black cannot be
	 * requested.
	 */
	protected void addRow(TableLayout _tl, String _s1, int _txtColor)
	{
		TableRow tr = new TableRow(myContext);
		tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView tv1 = new TextView(myContext);
		tv1.setMaxLines(5);
		tv1.setMaxWidth(200);
		tv1.setText(_s1);
		tv1.setTextSize(TEXT_SIZE);
		tv1.setLayoutParams(new TableRow.LayoutParams(0));	/* column 0 */
		TableRow.LayoutParams tlPara = new TableRow.LayoutParams();
		tlPara.span = 2;
		tv1.setMaxWidth(200);
		tr.addView(tv1, tlPara);
		tv1.setMaxWidth(200);
		if(0 != _txtColor)
		{
			tv1.setTextColor(_txtColor);	
		}
		_tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Label goes in column 0 and the value is right-aligned in column 1. A null value is shown as
	 * an empty cell.
	 */
	protected void addRow(TableLayout _tl, String _s1, String _s2)
	{
		
		TableRow tr = new TableRow(myContext);
		tr.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		TextView tv1 = new TextView(myContext);
		tv1.setTextSize(TEXT_SIZE);
		tv1.setLayoutParams(new TableRow.LayoutParams(0));
		tv1.setHorizontallyScrolling(false);
		tv1.setText(_s1);
		tr.addView(tv1);
		String sValue = _s2;
		if(null == sValue)
		{
			sValue = ""; //$NON-NLS-1$
		}
		else
		{
			// These checks run in sequence, so at most one "\r\n", then one "\r", then one "\n"
			// are removed, e.g. "42\r\n" becomes "42". Checking "\r\n" first strips both
			// characters in one step.
			if(sValue.endsWith("\r\n")) //$NON-NLS-1$
			{
				sValue = sValue.substring(0, sValue.length() -2 );
			}
			if(sValue.endsWith("\r")) //$NON-NLS-1$
			{
				sValue = sValue.substring(0, sValue.length() -1);
			}
			if(sValue.endsWith("\n")) //$NON-NLS-1$
			{
				sValue = sValue.substring(0, sValue.length() -1);
			}
		}
		TextView tv2 = new TextView(myContext);
		tv2.setTextSize(TEXT_SIZE);
		tv2.setLayoutParams(new TableRow.LayoutParams(1));
		tv2.setGravity(Gravity.RIGHT);
		tv2.setText(sValue);
		tr.addView(tv2);
		_tl.addView(tr, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
	}
	

	/**
	 * Add file content row
	 * 
	 * @param _tl tablelayout to add the values
	 * @param _sPath path for the value
	 * @param _sKey key for the value
	 */
	protected void addRowFileContent(TableLayout _tl, String _sPath, String _sKey)
	{
		try
		{			
			// The key is appended directly, so _sPath must already end with a separator.
			String sValue = readFile(_sPath + _sKey);
			// Null means the read failed and was already logged, so no row is added.
			if(null != sValue)
			{
				// The file content must be a whole decimal long. A fraction or any stray
				// whitespace throws, is logged below, and the row is skipped. In an English locale
				// "1234567" becomes "1,234,567".
				sValue = DECIMAL_FORMAT.format(Long.valueOf(sValue).longValue());
				addRow(_tl, _sKey.toUpperCase() + ": ", sValue); //$NON-NLS-1$
				
			}
		}
		catch(Exception  e)
		{
			LOG.ee(TAG,  getClass().getSimpleName() + ".addRowFileContent()" + e.toString() ); //$NON-NLS-1$
		}
	}
	
	/**
     * Reads a file and returns its contents as a string
     * 
     * @param sFilePath the file path
     * @return the file contents as a string, or null on error
     */
    protected static String readFile(String sFilePath)
    {
		// Lines are joined with the platform separator and no trailing one is added. An empty file
		// gives "", not null, and only a failure gives null.
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		boolean bError = false;
		try
		{
			File file = new File(sFilePath);
			reader = new BufferedReader(new FileReader(file), 1024);
			boolean bAppend = false;
			while (true)
			{
				String sLine = reader.readLine();
				if (null == sLine)
					break;
				else
				{
					// The separator is written before every line except the first.
					if (bAppend)
						sb.append(System.getProperty("line.separator")); //$NON-NLS-1$
					bAppend = true;

					sb.append(sLine);
				}
			}
		}
		catch (Exception e)
		{
			bError = true;
			LOG.stackTrace(TAG, e);
		}
		finally
		{
			// The reader is closed even after a read error. A failing close is only logged and
			// does not change the returned value.
			if (null != reader)
			{
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
					LOG.stackTrace(TAG, e);
				}
			}

		}

		return bError ? null : sb.toString();
	} // readFile

	
}
