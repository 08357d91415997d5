package com.alnorel.powertrack.Utility;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Cursor wrapper that exposes only a chosen subset of the wrapped cursor's rows
 */
public class SelectableCursorWrapper extends CursorWrapper
{

    /**
     * Positions are indexes into _showArray, which is a snapshot in HashSet iteration order and
     * not sorted.
     */
    private HashSet<Integer> mWhichShow; //container to keep the row positions we wish to see
    private Object[] _showArray;
    public SelectableCursorWrapper(Cursor cursor, HashSet<Integer> whichShow)
    {
        super(cursor);
        mWhichShow = whichShow;
        _showArray = whichShow.toArray();
    }

    @Override
    public int getCount()
    {
        // The count is the number of selected rows, not the wrapped cursor's count.
        return mWhichShow.size();
    }

    //Warning: this is recursive and could cascade into a call stack overflow
    // for positions beyond the shown subset.
    @Override
    public boolean moveToPosition(int position)
    {
        // Positions past the snapshot climb by one until they reach the wrapped count, then move
        // after the last row and return false.
        if (position >= super.getCount())
        {
            return super.moveToPosition(position); //high limit stop condition
        }
        if (position < 0)
        {
            return super.moveToPosition(-1); //low limit: before the first row
        }
        if (_showArray.length > position)
        {
            // Maps the filtered position to the real row stored at that index.
            return super.moveToPosition((Integer)_showArray[position]);
        }
        return moveToPosition(position + 1);
    }

    //go straight to the first position, because it should be faster than recursively moving one to the next
    @Override
    public boolean moveToFirst()
    {
        for (int i = 0; i < mWhichShow.size(); i++)
        {
            if (moveToPosition(i))
            {
                return true;
            }
        }
        return false;
    }

    // The current row's position in the snapshot: -1 before the first row, the count after the last.
    private int shownPosition()
    {
        return super.isAfterLast() ? getCount() : Arrays.asList(_showArray).indexOf(super.getPosition());
    }

    // the following step through the selected rows only, from the current row's position in the snapshot
    @Override
    public  boolean moveToNext()
    {
        return moveToPosition(shownPosition() + 1);
    }

    @Override
    public boolean moveToPrevious()
    {
        return moveToPosition(shownPosition() - 1);
    }

    @Override
    public boolean moveToLast()
    {
        return moveToPosition(getCount() - 1);
    }
}
