package net.fenvidor.c4p.ui.activity.calendarexport.interfaces;

import net.fenvidor.c4p.ui.activity.calendarexport.views.CalendarDayView;

/**
 * Listener to click event on calendar day
 */
public interface OnDayViewClickListener {
    /**
     * On click listener
     *
     * @param calendarDayView the day clicked
     */
    void onDayViewClick(CalendarDayView calendarDayView);
}
