/*
 * Room converter that stores a Date as epoch milliseconds; a null Date stays null.
 */
package com.smart.pay.payRecord;

import android.arch.persistence.room.TypeConverter;

import java.util.Date;

/**
 * Date以毫秒时间戳存储
 */
public class DateConverter {
    @TypeConverter
    public static Long dateToTimestamp(Date date) {
        return date == null ? null : date.getTime();
    }
}
