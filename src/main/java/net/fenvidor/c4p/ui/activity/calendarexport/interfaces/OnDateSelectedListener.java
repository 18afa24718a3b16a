package net.fenvidor.c4p.ui.activity.calendarexport.interfaces;

import net.fenvidor.c4p.ui.activity.calendarexport.objects.CalendarDate;

/**
 * Interface to listen selected date
 */
public interface OnDateSelectedListener {

    /**
     * Listener to date selection
     *
     * @param calendarDate selected date
     */
    void onDateSelected(CalendarDate calendarDate);
}
