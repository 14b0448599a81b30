/*
 * Turns a transaction timestamp string into a whole number of days elapsed, never less than one,
 * and keeps that count together with an entry-mode code and minimum and maximum lengths. Each
 * value can be changed afterwards through its setter.
 */
package com.sylavex;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateDiff {

	private int daysElapsed;
	private int code;
	private int lengthMin;
	private int lengthMax;

	private DateDiff (int daysElapsed, int code, int lengthMin, int lengthMax) {
		this.daysElapsed = daysElapsed;
		this.code = code;
		this.lengthMin = lengthMin;
		this.lengthMax = lengthMax;
	}

	private DateDiff (String trDate, int lengthMin, int lengthMax) {

		this.lengthMin = lengthMin;
		this.lengthMax = lengthMax;
		Date now = new Date();
		// Starts as now, so a failed parse gives a zero difference, which the floor below raises
		// to 1.
		Date trDateTime = now;
		// Only the text before the first space is parsed as yyyy-MM-dd, so the input needs a space
		// after the date part.
		String trDateTemp = trDate.substring(0, trDate.indexOf(" "));
		try {
			SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
			trDateTime = SDF.parse(trDateTemp);

		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Whole days come from truncating division by 86,400,000 ms, so a date parsed to midnight
		// 3.5 days ago gives 3.
		int daysDiff = (int) ((now.getTime() - trDateTime.getTime()) / (1000 * 60 * 60 * 24));
		this.daysElapsed = daysDiff;
		// Same-day and future dates give 0 or less and are raised to 1.
		if (this.daysElapsed <= 0) this.daysElapsed = 1;
		this.code =  EntryModeCodes.CONTACTLESS;
	}

	public final int getDaysElapsed() {
		return daysElapsed;
	}

	public final void setDaysElapsed(int daysElapsed) {
		this.daysElapsed = daysElapsed;
	}

	public final int getCode() {
		return code;
	}

	public final void setCode(int code) {
		this.code = code;
	}

	public final int getLengthMin() {
		return lengthMin;
	}

	public final void setLengthMin(int lengthMin) {
		this.lengthMin = lengthMin;
	}

	public final int getLengthMax() {
		return lengthMax;
	}

	public final void setLengthMax(int lengthMax) {
		this.lengthMax = lengthMax;
	}
}
