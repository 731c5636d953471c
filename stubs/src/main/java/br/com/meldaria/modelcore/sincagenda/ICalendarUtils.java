// Stand-in for the ERP platform's iCalendar helpers (ical4j): parse events, expand recurrences.
package br.com.meldaria.modelcore.sincagenda;

import java.io.StringReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.Component;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.Period;
import net.fortuna.ical4j.model.PeriodList;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.parameter.Value;
import net.fortuna.ical4j.model.property.DtStart;

/**
 * Reads events kept as iCalendar text (a VEVENT, alone or inside a VCALENDAR) and expands their
 * recurrence rules.
 */
public class ICalendarUtils {

	/**
	 * One occurrence of an event.
	 */
	public static class CalculatedPeriod {

		private final Date dtStart;
		private final Date dtEnd;
		private final boolean allDay;

		public CalculatedPeriod(Date dtStart, Date dtEnd, boolean allDay) {
			this.dtStart = dtStart;
			this.dtEnd = dtEnd;
			this.allDay = allDay;
		}

		public Date getDtStart() {
			return dtStart;
		}

		public Date getDtEnd() {
			return dtEnd;
		}

		public boolean isAllDay() {
			return allDay;
		}
	}

	/**
	 * @return the event of the iCalendar text.
	 * @throws Exception when the text is not iCalendar or has no event.
	 */
	public static VEvent getVEvent(String ical) throws Exception {
		if (ical == null || ical.trim().length() == 0) {
			throw new IllegalArgumentException("Expressão iCalendar do evento não informada.");
		}
		String texto = ical.trim();
		if (!texto.toUpperCase().startsWith("BEGIN:VCALENDAR")) {
			texto = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//mgeserv//agenda//PT\r\n" + texto + "\r\nEND:VCALENDAR";
		}
		texto = texto.replace("\r\n", "\n").replace("\n", "\r\n") + "\r\n";
		Calendar calendar = new CalendarBuilder().build(new StringReader(texto));
		VEvent event = calendar.getComponent(Component.VEVENT);
		if (event == null) {
			throw new IllegalArgumentException("Expressão iCalendar sem evento (VEVENT).");
		}
		return event;
	}

	/**
	 * @return the text without time zones: VTIMEZONE blocks and TZID parameters are removed, so the
	 *         times are read as local times.
	 */
	public static String removerTimeZone(String ical) {
		if (ical == null) {
			return null;
		}
		String texto = ical.replaceAll("(?s)BEGIN:VTIMEZONE.*?END:VTIMEZONE\\r?\\n?", "");
		return texto.replaceAll(";TZID=(\"[^\"]*\"|[^:;]*)", "");
	}

	/**
	 * @return the occurrences of the event that fall within the period, in order.
	 */
	public static Collection<CalculatedPeriod> calculateRecurrence(String ical, Timestamp inicio, Timestamp fim) throws Exception {
		VEvent event = getVEvent(ical);
		DtStart dtStart = event.getStartDate();
		boolean allDay = dtStart != null && Value.DATE.equals(dtStart.getParameter(Parameter.VALUE));
		PeriodList periods = event.calculateRecurrenceSet(new Period(new DateTime(inicio), new DateTime(fim)));
		List<CalculatedPeriod> result = new ArrayList<CalculatedPeriod>();
		for (Period p : periods) {
			result.add(new CalculatedPeriod(new Date(p.getStart().getTime()), new Date(p.getEnd().getTime()), allDay));
		}
		result.sort((a, b) -> a.getDtStart().compareTo(b.getDtStart()));
		return result;
	}
}
