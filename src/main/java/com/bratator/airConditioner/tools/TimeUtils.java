/*
 * Reads the current hour, minute and second from an android Time that is reset to now on every
 * call, so two separate calls may straddle a change of minute. It also gives the day of the week
 * with Monday as 1 and Sunday as 7.
 */
package com.bratator.airConditioner.tools;

import android.text.format.Time;

import java.util.Calendar;

public class TimeUtils {
    int hour,minute,second,Week;
    Calendar calendar = Calendar.getInstance();
    Time time=new Time();

    public TimeUtils(){

    }
    public int  getHour(){
        time.setToNow();
        hour= time.hour;
        return hour;
    }
    public int getMinute(){
        time.setToNow();
        minute= time.minute;
        return minute;
    }
    public int getSecond(){
        time.setToNow();
        second= time.second;
        return second;
    }
    /**
     * Calendar counts Sunday as 1, so Monday to Saturday (2 to 7) become 1 to 6 and Sunday becomes
     * 7.
     */
    public int getWeek(){
        Calendar calendar = Calendar.getInstance();
        Week = calendar.get(Calendar.DAY_OF_WEEK);
        // Only Sunday (1) is below MONDAY (2); Wednesday, which Calendar gives as 4, becomes 3.
        if(Week>=Calendar.MONDAY){
            Week=Week-1;
        }
        else{
            Week=7;
        }
        return Week;
    }


}
