package com.tm.device;

import android.telephony.CellLocation;
import android.telephony.gsm.GsmCellLocation;

/**
 * Class TMGsmCell
 * 
 * Handles extended cell Ids
 * 
 */
public class TMGsmCell
{
	public int	iLAC;
	public int	iCellId;
	public int	iCellIdExt;

	/**
	 * Constructor
	 * 
	 * @param _cellLoc
	 *            GSM cell location
	 */
	public TMGsmCell(CellLocation _cellLoc )
	{
		GsmCellLocation c = (GsmCellLocation) _cellLoc;
	
		iLAC = c.getLac();
		int i = c.getCid();
		if(i >= 0)
		{
			// The low 16 bits form the cell id, and any higher bits form the extension. For
			// example, cid 65538 (0x10002) gives cell 2 and extension 1.
			iCellId = i & 0xFFFF;
			if( iCellId != i   )
			{
				iCellIdExt = ( i & 0xFFFF0000)>> 16;
			}
			else
			{
				iCellIdExt = -1;
			}
		}
		else
		{
			// A negative cid sets both fields to -1.
			iCellId = -1;
			iCellIdExt = -1;
		}
	}

	/**
	 * Builds the string representation of the cell
	 * 
	 * @return the cell string
	 */
	public String getCellString()
	{
		String s = iLAC + "." + iCellId; //$NON-NLS-1$
		// The extension is appended only when present, so 16-bit ids print as "LAC.CID".
		if ( iCellIdExt >= 0  )
		{
			s = s + "." + iCellIdExt;  //$NON-NLS-1$
		}
		return s;
	}
}
