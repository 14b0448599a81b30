/*
 * Paging and time-window settings for a data query: how many units of a TimePeriod to look back,
 * plus a page number and a page size. One constructor takes these values directly; the other
 * derives a day count from a begin date and always uses DAY.
 */
package com.sylavex.common.client.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RequestFilter {

    private int periodCount;

    private TimePeriod timePeriod;

    private int page;

    private int perPage;

    public RequestFilter(int periodCount, TimePeriod timePeriod, int page, int perPage) {
        this.periodCount = periodCount;
        this.timePeriod = timePeriod;
        this.page = page;
        this.perPage = perPage;
    }

    /**
     * Only the text before the first space is parsed, as yyyy-MM-dd; a beginDate without a space
     * is parsed whole.
     */
    public RequestFilter(String beginDate, int page, int perPage) {
        this.page = page;
        this.perPage = perPage;

        // startDate defaults to now. If the date cannot be parsed, the stack trace is printed, the
        // difference stays zero and the count falls back to one day.
        Date endDate = new Date();
        Date startDate = endDate;
        String justDate = beginDate.indexOf(" ") < 0 ? beginDate : beginDate.substring(0, beginDate.indexOf(" "));
        try {
            startDate = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(justDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // One day is 86,400,000 ms and the division truncates. A begin date ten and a half days
        // back gives 10, and a future date gives a negative count that the next check raises to 1.
        this.periodCount = (int) ((endDate.getTime() - startDate.getTime()) / (3600000L * 24));
        if (this.periodCount <= 0) {
            this.periodCount = 1;
        }
        this.timePeriod = TimePeriod.DAY;
    }

    public int getPeriodCount() {
        return this.periodCount;
    }

    public void setPeriodCount(int periodCount) {
        this.periodCount = periodCount;
    }

    public TimePeriod getTimePeriod() {
        return this.timePeriod;
    }

    public void setTimePeriod(TimePeriod timePeriod) {
        this.timePeriod = timePeriod;
    }

    public int getPage() {
        return this.page;
    }

    public void setPage(int page) {
        this.page = page;
    }

    public int getPerPage() {
        return this.perPage;
    }

    public void setPerPage(int perPage) {
        this.perPage = perPage;
    }

}
