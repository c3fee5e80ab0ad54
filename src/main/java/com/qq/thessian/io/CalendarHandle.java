/*
 * Serializable handle that carries a calendar's class and its time in milliseconds. On
 * deserialization, readResolve rebuilds a calendar of that class, or a GregorianCalendar when no
 * class was kept.
 */
package com.qq.thessian.io;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Handle for calendar serialization.
 */
public class CalendarHandle implements Serializable {
	private Class type;
	private Date date;

	public CalendarHandle(Class type, long time) {
		// GregorianCalendar is left null because readResolve creates that class by default.
		if (!GregorianCalendar.class.equals(type))
			this.type = type;

		this.date = new Date(time);
	}

	private Object readResolve() {
		try {
			Calendar cal;

			if (type != null)
				cal = (Calendar) type.newInstance();
			else
				cal = new GregorianCalendar();

			cal.setTimeInMillis(date.getTime());

			return cal;
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
