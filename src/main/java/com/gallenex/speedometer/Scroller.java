/*
 * A plain state holder. advance moves value one tick at a time, honouring a pause flag and a
 * countdown delay, while the other fields carry a route point's texts and progress flags for other
 * code to set and read.
 */
package com.gallenex.speedometer;

public class Scroller 
{
	String text;
	String label;
	int step = 1;
	boolean enabled = true;
	boolean paused;
	float value;
	float increment = -1;
	boolean wasHeld = false;
	int resetValue = 0;
	int holdTicks;
	String prefix;
	String suffix;
	int delay;
	boolean started = false;
	boolean moving = false;
	boolean finished = false;
	boolean reversed = false;
	// A route point's texts and audio, and its progress through MainService's player queue
	String name = "";
	String details1 = "";
	String details2 = "";
	String audioFilePath = "";
	boolean queued = false;
	boolean completed = false;
	boolean executed = false;

	boolean isDone()
	{
		return completed && executed;
	}
	
	// Returns true once there is nothing left to advance
	boolean advance()
	{ 
		// While paused, nothing moves; a nonzero resetValue reloads holdTicks and clears wasHeld.
		if (paused)
		{
			finished = false;
			moving = false;
			
			if (resetValue != 0)
			{
				holdTicks = resetValue;
				wasHeld = false;
			}
			
			return false;
		}
		
		// Each call during a delay spends one tick, so a delay of 3 holds three calls before value
		// changes.
		if (delay > 0)
		{
			finished = false;
			moving = false;
			delay--;
			
			if (resetValue != 0)
			{
				holdTicks = resetValue;
				wasHeld = false;
			}
			
			return false;
		}
		
		// A value of -1 marks the end. Otherwise the first moving tick adopts value as the
		// increment when it is unset (-1); e.g. 5 gives increment 5, then values 10, 15, and so
		// on.
		if (value != -1)
		{
			if (increment == -1)
			{
				increment = value;
			}
			
			value += increment;
			
			finished = false;
			moving = false;
		}
		else
		{
			finished = true;
			return true;
		}
		
		return false;
	}
}
