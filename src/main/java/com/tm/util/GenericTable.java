/*
 * Builds a named table column by column and writes it out as nested brace-delimited text. The
 * constructor fixes the row count. Each addColumn call appends to four parallel lists and
 * increments the column count, and appendSerializedTable walks those lists in insertion order.
 */
package com.tm.util;

import java.util.ArrayList;
import java.util.List;

public class GenericTable
{
    public final String sName;

    private final int nRows;
    /**
     * Stays equal to the size of each of the four lists, because addColumn increments it in step
     * with the four appends.
     */
    private int nCols;

    private final List<String> sCaptions;
    private final List<String> sUnits;
    private final List<String> sDataTypes;
    private final List<String> sColData;

    /**
     * Constructor
     */
    public GenericTable(String _name, int _nRows)
    {
        sName = _name;
        nRows = _nRows;
        nCols = 0;

        sCaptions = new ArrayList<String>();
        sUnits = new ArrayList<String>();
        sDataTypes = new ArrayList<String>();
        sColData = new ArrayList<String>();
    }

    public void addColumn(String _sCaption, String _sUnit, String _sDataType, String _sColData)
    {
        nCols++;

        sCaptions.add(_sCaption);
        sUnits.add(_sUnit);
        sDataTypes.add(_sDataType);
        sColData.add(_sColData);
    }

    public void appendSerializedTable(StringBuilder _sb)
    {
        _sb.append("gtable{");
        // For example, name "t" with 3 rows and 2 columns gives "v{1}name{t}dim{3,2}", followed by
        // the col0 and col1 blocks.
        _sb.append("v{1}name{" + sName+ "}dim{" + nRows + "," + nCols + "}");

        for (int n = 0; n < nCols; n++)
        {
            _sb.append("col" + n + "{caption{" + sCaptions.get(n) + "}unit{" + sUnits.get(n)
                    + "}type{" + sDataTypes.get(n)
                    + "}data{" + sColData.get(n) + "}}");
        }

        _sb.append("}");
    }
}
