/*
 * ORMLite mapping of one CounterNotification row: a generated id, a base date, a counter kept in
 * the dailyNotifiCounter column, and a maximum.
 */
package com.elderex.sdk.counter;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "CounterNotification")
public class ElderexNotificationsCounter {
	
	@DatabaseField(generatedId = true,columnName="id")
	protected transient long id;
	
	@DatabaseField(columnName="baseDate",dataType = DataType.DATE)
	protected Date mBaseDate;
	
	@DatabaseField(columnName="dailyNotifiCounter")
	protected int counter;
	
	/**
	 * The schema default of 1000 applies when a row is inserted without a value for this column.
	 */
	@DatabaseField(columnName="max",defaultValue = "1000")
	protected int max;
}
