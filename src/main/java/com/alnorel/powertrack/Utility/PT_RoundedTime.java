package com.alnorel.powertrack.Utility;

public class PT_RoundedTime {
	
	/**
	 * Result of a rounding: whole hours to add plus leftover minutes. minutes also starts at 0 as
	 * an int field.
	 */
	public int 
	    incrementInHours = 0,	//how many hours to increment in this rounding
		minutes;			//the number of minutes remaining after rounding

}
