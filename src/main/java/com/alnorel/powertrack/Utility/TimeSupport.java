/*
 * Static helpers that sort TimeLogic codes into time-of-day, duration and allocation groups, and
 * round picked minutes to an interval. Code 9 is both a duration and a time allocation, and -1
 * belongs to no group.
 */
package com.alnorel.powertrack.Utility;

/**
 * Meaning of a type's TimeLogic code (Types.TimeLogic, -1 when NULL) for the entry screens, and
 * rounding of picked minutes to a type's TimeInterval.
 * Time of day (12-hour pickers, AM/PM, "current time"): 1, 5, 3 (Clock In), 4 (Clock Out).
 * Duration (hours and minutes stored as decimal hours): 2, 6 (breaks), 9, 10, 11, 12.
 * Time allocation (footer with the employee's in, out and allocated time): 9.
 */
public class TimeSupport {

	public static boolean isTimeLogic(int timeLogic)
	{
		// Code 2 and codes 6 and above are not time of day, so a NULL TimeLogic read as -1 gives
		// false here and in the two checks below.
		return timeLogic == 1 || timeLogic == 3 || timeLogic == 4 || timeLogic == 5;
	}

	public static boolean isDurationLogic(int timeLogic)
	{
		// Codes 9 through 12 are included by range, so a new code in that range counts as a
		// duration without a change here.
		return timeLogic == 2 || timeLogic == 6 || (timeLogic >= 9 && timeLogic <= 12);
	}

	public static boolean isTimeAllocation(int timeLogic)
	{
		return timeLogic == 9;
	}

	/**
	 * Rounds minutes to the nearest multiple of interval (halves go up). A result of 60 or more
	 * becomes one hour in incrementInHours plus the minutes left over. An interval of 1 or less
	 * leaves the minutes as they are.
	 */
	public static PT_RoundedTime roundToInterval(int minutes, int interval)
	{
		PT_RoundedTime retval = new PT_RoundedTime();
		retval.minutes = minutes;
		// An interval of 0, 1 or a negative one returns the minutes unrounded, which also avoids
		// dividing by zero below.
		if (interval <= 1) return retval;

		// Float division lets Math.round pick the nearest multiple, e.g. 52 minutes with interval
		// 15: 52/15 = 3.47, rounds to 3, gives 45; 53 gives 3.53, rounds to 4, gives 60.
		int rounded = Math.round((float) minutes / interval) * interval;
		// A result of 60, such as 53 rounded to 60, becomes incrementInHours 1 and minutes 0; only
		// one hour is carried.
		if (rounded >= 60)
		{
			retval.incrementInHours = 1;
			rounded -= 60;
		}
		retval.minutes = rounded;
		return retval;
	}
}
