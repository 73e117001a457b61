/*
 * Base for an area that is stored by ORMLite and mapped from JSON, and that turns an incoming
 * event into a user notification subject to a latch delay, a date window, opening hours and
 * per-rule, per-group and global event counters. handleEvent either applies the rule at once or
 * schedules a LatchTask on a per-area Timer, and the task later calls back into applyRule.
 * applyRule logs the trigger, checks the maximum limits, increments the counters and posts a
 * NotifyUserRunnable to the main looper only when every enabled minimum is also met; otherwise it
 * sets the global last event time to 0. Counters are keyed by area id, area type, event kind and
 * rule id, and are kept by persistor singletons obtained from the manager's Context. RuleOutcome,
 * buildRuleOutcome, replaceUrlPlaceholders and ServerNotificationCallback are used by
 * RuleActionRunnable to build the notification's content.
 */
package com.elderex.sdk.implementation;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventGroupCounterPersistor;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.dto.Area;
import com.elderex.sdk.dto.RuleAction;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogData;
import com.elderex.sdk.log.LogEventTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.ResponseListener;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ElderexArea implements Parcelable, com.elderex.sdk.ElderexArea, Serializable {

	private static final long serialVersionUID = 8902346633694710092L;

	// Encoded name of the class that the log messages are passed to
	private static final byte[] ENCODED_CLASS_NAME = {71, -26, 22, -30, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7,
			-61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};

	/**
	 * Primary key column and JSON id; it is also the area id in every counter key and in the
	 * trigger log.
	 */
	@DatabaseField(canBeNull = false, columnName = "id", id = true)
	@SerializedName(value = "id")
	String mId;

	/**
	 * Null or empty means the area belongs to no group, which turns off all group limits, group
	 * counting and group rollback.
	 */
	@DatabaseField(columnName = "groupId")
    @SerializedName(value = "group_id")
    String mGroupId;

	@DatabaseField(canBeNull = false, columnName = "name")
    @SerializedName(value = "name")
    String mName;

	@DatabaseField(columnName = "address")
    @SerializedName(value = "address")
    String mAddress;

	/**
	 * applyRule fires only strictly after this instant and strictly before mEndDatetime, so both
	 * must be set before any event arrives.
	 */
	@DatabaseField(columnName = "startDatetime", dataType = DataType.DATE)
    @SerializedName(value = "start")
    Date mStartDatetime;

	@DatabaseField(columnName = "endDatetime", dataType = DataType.DATE)
    @SerializedName(value = "end")
    Date mEndDatetime;

	/**
	 * Raw JSON text, parsed on demand by getTimezone.
	 */
	@DatabaseField(columnName = "timezone")
    @SerializedName(value = "timezone")
    private String mTimezone;

	/**
	 * Raw JSON text of the opening hours, parsed on demand by getOpenInterval.
	 */
	@DatabaseField(columnName = "opening_hours")
    @SerializedName(value = "opening_hours")
    private String mSchedule;
	
	/**
	 * Defaults to the construction time when neither the database nor the DTO supplies a value.
	 */
	@DatabaseField(columnName = "lastUpdatedDatetime", dataType = DataType.DATE)
	@SerializedName(value = "updated_at")
	Date mLastUpdatedDatetime = new Date();

	/**
	 * Loaded eagerly together with the area row; resetAllEventsCounters walks this collection.
	 */
	@ForeignCollectionField(eager=true)
    @SerializedName(value = "rules_actions")
	public Collection<ElderexRule> mRules;

	@Override
	public String id() {
		return mId;
	}

	@Override
	public String name() {
		return mName;
	}

	@Override
	public String address() {
		return mAddress;
	}
	
	@Override
	public String groupId() {
		return mGroupId;
	}

	/**
	 * Cache for the parsed schedule; filled by the first successful getOpenInterval call.
	 */
	private ElderexOpenInterval openInterval;
	/**
	 * Parses mSchedule on first use and caches the result, tagged with the area type followed by
	 * the id (type "B" and id "42" give "B42") and with the parsed timezone. Returns null when
	 * there is no schedule. After a parse failure the cache stays null, so parsing is tried again
	 * on the next call.
	 */
	final ElderexOpenInterval getOpenInterval() {
		if(openInterval == null && this.mSchedule != null)
		{
			try {
				openInterval = new ElderexOpenInterval(new JSONObject(this.mSchedule));
                openInterval.setAreaRef(getAreaType() + id());
                openInterval.setTimezone(getTimezone());
			} catch (JSONException e) {
				log("d", "ElderexArea", "Schedule String object cannot be parsed to JSON object. String data must be corrupted.");
			}
		}
		return openInterval;
	}

	private ElderexTimezone timezone;
	/**
	 * Parses mTimezone on first use and caches it. It returns null when there is no timezone text
	 * or when parsing failed, and a failed parse is tried again on the next call.
	 */
	final ElderexTimezone getTimezone()
	{
		if(timezone == null && this.mTimezone != null)
		{
			try {
				timezone = new ElderexTimezone(new JSONObject(this.mTimezone));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return timezone;
	}

	/**
	 * No-argument constructor that ORMLite needs to build rows; the fields are then filled from
	 * the database or from JSON.
	 */
	protected ElderexArea() {
	}

	/**
	 * Copies the DTO. Timezone and opening hours are kept as their JSON text so the getters can
	 * parse them when first needed.
	 */
	public ElderexArea(Area area) {
		super();
		mId = area.id;
		mGroupId = area.group_id;
		mName = area.name;
		mAddress = area.address;
		mStartDatetime = area.start;
		mEndDatetime = area.end;
        mTimezone = area.timezone.toString();
		mSchedule = area.opening_hours.toString();
		mLastUpdatedDatetime = area.updated_at;
		// Each RuleAction is wrapped in a ElderexRule, and the list keeps the server's order.
		mRules = new ArrayList<ElderexRule>(area.rules_actions.size());
		for (RuleAction ruleAction : area.rules_actions) {
			mRules.add(new ElderexRule(ruleAction));
		}
	}
	
	// This should be overridden to provide more exact area type
	public abstract String getAreaType();
	
	/**
	 * Every caller in this class wraps this call in a try block, so a manager that is not
	 * available only causes a log entry.
	 */
	public abstract AreaManager getManager() throws Exception;
	
	/**
	 * Holds at most one pending latch per area. A new event cancels it, even when that event is
	 * for a different rule.
	 */
	private LatchTask latchTask;
	/**
	 * Created on the first latched event and then reused for the life of the area.
	 */
	private Timer latchTimer;

    /**
     * With a non-zero latch time in seconds, the rule is checked again later by LatchTask; for
     * example, 5 gives a 5000 ms delay. Any event that arrives during that delay replaces the
     * pending one, so only the last event is evaluated. A null or 0 latch applies the rule at once
     * on the caller's thread, after the lock is released.
     */
    public final void handleEvent(ElderexEvent event) {
        ElderexRule rule = event.rule();
        rule.antecedant().latchTime();
        boolean immediate;
        synchronized (this) {
            immediate = true;
            if (latchTask != null) {
                latchTask.cancel();
                latchTask = null;
                // Removes the cancelled task from the timer's queue so cancelled tasks do not pile
                // up.
                latchTimer.purge();
            }
			Integer seconds = rule.antecedant().latchTime();
			if (seconds != null && seconds != 0) {
                latchTask = new LatchTask(ElderexArea.this, event, rule);
                if(latchTimer == null)
                    latchTimer = new Timer("ElderexArea Latch Timer");
                // Multiplying by 1000L uses long arithmetic, so a large second count does not
                // overflow int.
                latchTimer.schedule(latchTask, seconds*1000L);
                immediate = false;
            }
        }
        if (immediate)
            applyRule(rule, event);
    }

	/**
	 * Synchronized so that the counter reads and updates for one area do not interleave between
	 * the latch timer thread and the caller's thread.
	 */
	synchronized void applyRule(final ElderexRule rule, final ElderexEvent event) {
		try {
			final int eventKind = event.eventKind();
	        // Only a rule whose trigger value equals the event kind goes on; any other rule is
	        // dropped silently.
	        if ((rule.getAntecedant().getTriggerValue() == eventKind)) {

                final Date date = new Date();

				// Both date bounds are exclusive, and the opening-hours check runs only after the
				// date window passes.
				final boolean isWithinOpenHour = mStartDatetime.before(date) && date.before(mEndDatetime) && getOpenInterval().isWithinOpenHours(date);
				if(isWithinOpenHour)
				{
					// Subclass hook; it runs after the time checks and before any logging or
					// counting.
					if (shouldApplyRule(rule, event)) {
						// The trigger is logged before the limits are checked, so an event that a
						// limit later stops still appears in the log. A logging failure does not
						// stop the rule.
						try {
							final LogItem logItem = new LogItem();
							LogData logData = logItem.getData();
							logItem.setUdid(ElderexSDK.requireInstance().getDeviceId());
							LogAreaTypeEnum type = LogAreaTypeEnum.geofence;
							// A case-insensitive "B" is logged as beacon; every other type is
							// logged as geofence.
							if (ElderexArea.this.getAreaType().equalsIgnoreCase("B"))
								type = LogAreaTypeEnum.beacon;
							LogTriggerEventEnum triggerEvent = LogTriggerEventEnum.on_entry;
							if (eventKind == ElderexEvent.EXITED)
								triggerEvent = LogTriggerEventEnum.on_exit;
							logData.setForTypeTrigger(triggerEvent, type, mId);
							logData.setType(LogTypeEnum.trigger);
							logData.setRuleId(rule.id());
							logItem.setData(logData);
							logItem.setEvent(LogEventTypeEnum.log);

							getManager().addLog(logItem);
						} catch (Exception e) {
							log("d", "ElderexArea", "Failed to log event", e);
						}

						// A global maximum of 0 means no cap. Otherwise the rule stops once the
						// count reaches the cap; for example, a maximum of 3 with 3 events counted
						// returns here.
						if (rule.antecedant().underGlobalCounter() && getGlobalLimitsCounter().getMaximumEventCount() != 0 && countGlobalEvents() >= getGlobalLimitsCounter().getMaximumEventCount())
							return;

						boolean isGroupEvent = (mGroupId != null && !TextUtils.isEmpty(mGroupId));
						// The group cap is checked only for areas that have a group id; for
						// example, a maximum of 2 with 2 group events counted returns.
						if(isGroupEvent)
							if (!rule.antecedant().hasNoMaximumGroupEventCount() && countGroupEvents(rule, eventKind) >= rule.antecedant().maximumGroupEventCount())
								return;

						// The per-rule cap is counted over the rule's period after outdated
						// history is trimmed; a count that reaches the maximum returns without
						// touching any counter.
						if (!rule.antecedant().hasNoMaximumEventCount() && countEvents(rule, eventKind) >= rule.antecedant().maximumEventCount())
							return;

						boolean globalCounterIncremented = false;

						// Records the current time as the global last event time; the branches
						// below set it back to 0 whenever this event will not reach the user.
						if (event.rule().antecedant().underGlobalCounter()) {
							final long eventTimeMillis = System.currentTimeMillis();

							GlobalLimitsCounter globalCounter = new GlobalLimitsCounter();

							try {
								GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalCounter, eventTimeMillis);
							} catch (Exception e) {
								e.printStackTrace();
							}

							globalCounterIncremented = incrementGlobalCounter();
						}

						// The group increment below has its result ignored; only the rule and
						// global results decide the outcome.
						final boolean ruleCounterIncremented = incrementEventCounter(rule, event.eventKind());
						
						if(isGroupEvent)
							incrementGroupEventCounter(rule, event.eventKind());

						// Reset the global last event time unless the user is going to be notified
						if (event.rule().antecedant().underGlobalCounter() && !globalCounterIncremented) {
							GlobalLimitsCounter globalCounter = new GlobalLimitsCounter();
							try {
								GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalCounter, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if(!ruleCounterIncremented) {
							GlobalLimitsCounter globalCounter = new GlobalLimitsCounter();
							try {
								GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalCounter, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if(!rule.antecedant().hasNoMinimumEventCount() && rule.antecedant().minimumEventCount() > countEvents(rule, eventKind)) {
							GlobalLimitsCounter globalCounter = new GlobalLimitsCounter();
							try {
								GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalCounter, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else if( isGroupEvent && !rule.antecedant().hasNoMinimumGroupEventCount() && rule.antecedant().minimumGroupEventCount() > countGroupEvents(rule, eventKind)) {
							GlobalLimitsCounter globalCounter = new GlobalLimitsCounter();
							try {
								GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).setLastEventTimeMillis(globalCounter, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
						} else {
							Handler mainThreadHandler = new Handler(getManager().getContext().getMainLooper());
                            mainThreadHandler.post(new NotifyUserRunnable(ElderexArea.this, event, rule));
						}
					}
				}
	        }
        } catch (Exception e) {
            log("d", "ElderexArea", String.format("Caught exception while applying rule %s for area %s",
                    rule, this), e);
        }
	}
	
    /**
     * Default lets every rule through; a subclass can veto an event before it is logged or
     * counted.
     */
    protected boolean shouldApplyRule(ElderexRule rule, ElderexEvent event) {
    	return true;
    }

	@Override
	public void resetAllEventsCounters() {
		for (ElderexRule rule : mRules) {
			resetRuleCounters(rule, ElderexEvent.ENTERED);
			resetRuleCounters(rule, ElderexEvent.EXITED);
		}
	}

	/**
	 * Resets the rule counter, then subtracts the value it held from the global counter (for rules
	 * under it) and from the group counter, so those totals drop by the same amount. A failed
	 * reset passes -1 on.
	 */
	private void resetRuleCounters(ElderexRule rule, int eventKind) {
		int oldValue = resetEventCounter(rule, eventKind);
		if(rule.antecedant().underGlobalCounter())
			decrementGlobalCounter(oldValue);
		
		boolean isGroupEvent = (mGroupId != null && !TextUtils.isEmpty(mGroupId));
		if(isGroupEvent)
			decrementGroupCounter(rule, eventKind, oldValue);
	}

	/**
	 * Undoes one notification that the delegate declined. The value returned by the rule counter's
	 * decrement is passed to the global and group decrements, in the same order as
	 * resetRuleCounters.
	 */
	public final void rollbackRuleCounters(ElderexRule rule, int eventKind) {
        int oldValue = decrementEventCounter(rule, eventKind);
        if (rule.antecedant().underGlobalCounter())
            decrementGlobalCounter(oldValue);

        boolean isGroupArea = (mGroupId != null && !TextUtils.isEmpty(mGroupId));
        if (isGroupArea)
            decrementGroupCounter(rule, eventKind, oldValue);
    }

	/**
	 * Builds the counter key and limits, trims history entries outside the rule's period, then
	 * reads the current count. Any failure is logged and the count is 0, so a missing counter
	 * never blocks a rule; for example, a first event reads 0.
	 */
	final int countEvents(ElderexRule rule, int eventKind) {
        EventCounter counter = new EventCounter();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEvent(eventKind);
        counter.setRuleId(rule.id());
        counter.setMinimumEventCount(rule.antecedant().minimumEventCount());
        counter.setMaximumEventCount(rule.antecedant().maximumEventCount());
        counter.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
        counter.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());

        try {
            EventCounterPersistor.getInstance(getManager().getContext()).trimOutdatedHistoryElementsOfEventCounter(
            		EventCounterPersistor.getInstance(getManager().getContext()).findEventCounter(counter)
            );
        } catch (Exception e) {
            log("b",
                    "ElderexArea",
                    "Event counter has not yet been initialized: "
                            + e.getMessage());
        }

        int eventCount = 0;

        try {
            eventCount = EventCounterPersistor.getInstance(getManager().getContext()).getCurrentCounter(counter);
        } catch (Exception e) {
            log("b", "ElderexArea",
                            "Failed to retrieve events counter value: " + e.getMessage()
            );
        }
        return eventCount;
	}

	/**
	 * Same trim-then-read sequence for the single global counter; a failure reads as 0.
	 */
	private int countGlobalEvents() {

		GlobalLimitsCounter counter = new GlobalLimitsCounter();

		try {
			GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).trimOutdatedHistoryElementsOfEventCounter();
		} catch (Exception e) {
			log("b",
			        "ElderexArea",
					"Global counter has not yet been initialized: "
			                + e.getMessage());
		}

		int eventCount = 0;

		try {
			eventCount = GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).getCurrentCounter(counter);
		} catch (Exception e) {
			log("b", "ElderexArea",
							"Failed to retrieve global events counter value: " + e.getMessage()
			);
		}
		return eventCount;
	}

	/**
	 * Returns the stored global limits, or a freshly built GlobalLimitsCounter when the lookup
	 * throws.
	 */
	private GlobalLimitsCounter getGlobalLimitsCounter() {

		GlobalLimitsCounter counter = new GlobalLimitsCounter();

		try {
			counter = GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).findGlobalLimitsCounter(counter);
		} catch (SQLException e) {
			log("d", "ElderexArea", "Failed to retrieve global events limit counter", e);
		} catch (Exception e) {
			log("d", "ElderexArea", "Failed to retrieve global events limit counter", e);
		}

		return counter;
	}

	/**
	 * Returns the persistor's result, and false on failure; in applyRule a false result for a rule
	 * under the global counter prevents the notification and clears the global time.
	 */
	private boolean incrementGlobalCounter() {
		boolean counterIncremented = false;
		GlobalLimitsCounter counter = new GlobalLimitsCounter();
		try {
			counterIncremented = GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).increment(counter);
		} catch (android.database.SQLException e) {
			log("d", "ElderexArea", "Failed to increment global events counter", e);
		} catch (Exception e) {
            log("d", "ElderexArea", "Failed to increment global events counter", e);
        }

		return counterIncremented;
	}

	/**
	 * Passes the rule counter's old value to the persistor; a failure is logged and returns false.
	 */
	private boolean decrementGlobalCounter(int oldValue) {
		boolean counterDecremented = false;
		GlobalLimitsCounter counter = new GlobalLimitsCounter();
		try {
			counterDecremented = GlobalLimitsCounterPersistor.getInstance(getManager().getContext()).decrement(counter, oldValue);
		} catch (android.database.SQLException e) {
			log("d", "ElderexArea", "Failed to increment global events counter", e);
		} catch (Exception e) {
            log("d", "ElderexArea", "Failed to increment global events counter", e);
        }

		return counterDecremented;
	}

	/**
	 * Returns the value the persistor reports for the decrement, or -1 if it failed.
	 */
	private int decrementEventCounter(ElderexRule rule, int eventKind) {
        int oldValue = -1;
        EventCounter counter = new EventCounter();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEvent(eventKind);
        counter.setRuleId(rule.id());
        counter.setMinimumEventCount(rule.antecedant().minimumEventCount());
        counter.setMaximumEventCount(rule.antecedant().maximumEventCount());
        counter.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
        counter.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());

		try {
			oldValue = EventCounterPersistor.getInstance(getManager().getContext()).decrement(counter);
		} catch (android.database.SQLException e) {
			log("d", "ElderexArea", "Failed to reset events counter", e);
		} catch (Exception e) {
            log("d", "ElderexArea", "Failed to reset events counter", e);
        }

        return oldValue;
	}

	/**
	 * Returns the value the persistor reports for the reset, or -1 if it failed.
	 */
	private int resetEventCounter(ElderexRule rule, int eventKind) {
		int oldValue = -1;
		EventCounter counter = new EventCounter();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEvent(eventKind);
        counter.setRuleId(rule.id());
        counter.setMinimumEventCount(rule.antecedant().minimumEventCount());
        counter.setMaximumEventCount(rule.antecedant().maximumEventCount());
        counter.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
        counter.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());

		try {
			oldValue = EventCounterPersistor.getInstance(getManager().getContext()).reset(counter);
		} catch (android.database.SQLException e) {
			log("d", "ElderexArea", "Failed to reset events counter", e);
		} catch (Exception e) {
            log("d", "ElderexArea", "Failed to reset events counter", e);
        }

		return oldValue;
	}

	/**
	 * Returns whether the persistor incremented the counter; applyRule notifies only when this is
	 * true.
	 */
	private boolean incrementEventCounter(ElderexRule rule, int eventKind) {
        boolean counterIncremented = false;

        EventCounter counter = new EventCounter();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEvent(eventKind);
        counter.setRuleId(rule.id());
        counter.setMinimumEventCount(rule.antecedant().minimumEventCount());
        counter.setMaximumEventCount(rule.antecedant().maximumEventCount());
        counter.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
        counter.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());

		try {
			counterIncremented = EventCounterPersistor.getInstance(getManager().getContext()).increment(counter);
		} catch (android.database.SQLException e) {
			log("d", "ElderexArea", "Failed to increment events counter", e);
		} catch (Exception e) {
            log("d", "ElderexArea", "Failed to increment events counter", e);
        }

        return counterIncremented;
	}
	
	/**
	 * Same as countEvents, but the counter is also keyed by the group id and uses the group limits
	 * and periods; a failure reads as 0.
	 */
	private int countGroupEvents(ElderexRule rule, int eventKind) {
		EventGroupCounter counter = new EventGroupCounter();
		counter.groupId = groupId();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEvent(eventKind);
        counter.setRuleId(rule.id());
        counter.setMinimumGroupEventCount(rule.antecedant().minimumGroupEventCount());
        counter.setMaximumGroupEventCount(rule.antecedant().maximumGroupEventCount());
        counter.setMinimumGroupEventsPeriod(rule.antecedant().minimumGroupEventsPeriod());
        counter.setMaximumGroupEventsPeriod(rule.antecedant().maximumGroupEventsPeriod());

        try {
            EventGroupCounterPersistor.getInstance(getManager().getContext()).trimOutdatedHistoryElementsOfEventCounter(
            		EventGroupCounterPersistor.getInstance(getManager().getContext()).findEventGroupCounter(counter)
            );
        } catch (Exception e) {
            log("b",
                    "ElderexArea",
                    "Event group counter has not yet been initialized: "
                            + e.getMessage());
        }

        int eventCount = 0;

        try {
            eventCount = EventGroupCounterPersistor.getInstance(getManager().getContext()).getCurrentCounter(counter);
        } catch (Exception e) {
            log("b", "ElderexArea",
                            "Failed to retrieve group events counter value: " + e.getMessage()
            );
        }
		return eventCount;
	}
	
	/**
	 * Result is not used by applyRule; failures are only logged.
	 */
	private boolean incrementGroupEventCounter(ElderexRule rule, int eventKind) {
        boolean counterIncremented = false;

        EventGroupCounter counter = new EventGroupCounter();
        counter.groupId = groupId();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEvent(eventKind);
        counter.setRuleId(rule.id());
        counter.setMinimumGroupEventCount(rule.antecedant().minimumGroupEventCount());
        counter.setMaximumGroupEventCount(rule.antecedant().maximumGroupEventCount());
        counter.setMinimumGroupEventsPeriod(rule.antecedant().minimumGroupEventsPeriod());
        counter.setMaximumGroupEventsPeriod(rule.antecedant().maximumGroupEventsPeriod());

		try {
			counterIncremented = EventGroupCounterPersistor.getInstance(getManager().getContext()).increment(counter);
		} catch (android.database.SQLException e) {
			log("d", "ElderexArea", "Failed to increment group events counter", e);
		} catch (Exception e) {
            log("d", "ElderexArea", "Failed to increment group events counter", e);
        }

        return counterIncremented;
	}

	/**
	 * Passes the rule counter's old value on so the group total drops by the same amount.
	 */
	private void decrementGroupCounter(ElderexRule rule, int eventKind, int oldValue) {
        EventGroupCounter counter = new EventGroupCounter();
        counter.groupId = groupId();
        counter.setAreaId(id());
        counter.setAreaKey(getAreaType());
        counter.setEvent(eventKind);
        counter.setRuleId(rule.id());
        counter.setMinimumGroupEventCount(rule.antecedant().minimumGroupEventCount());
        counter.setMaximumGroupEventCount(rule.antecedant().maximumGroupEventCount());
        counter.setMinimumGroupEventsPeriod(rule.antecedant().minimumGroupEventsPeriod());
        counter.setMaximumGroupEventsPeriod(rule.antecedant().maximumGroupEventsPeriod());

		try {
			EventGroupCounterPersistor.getInstance(getManager().getContext()).decrement(counter, oldValue);
		} catch (android.database.SQLException e) {
			log("d", "ElderexArea", "Failed to increment group events counter", e);
		} catch (Exception e) {
            log("d", "ElderexArea", "Failed to increment group events counter", e);
        }
	}

	/**
	 * Returns null for a null template, so optional URLs pass through unchanged. It replaces
	 * {namespace}, {udid} and {id}, where {id} is the event's area id, and replaces {lat} and
	 * {lng} only when a last location is known. For example, "/visit/{id}?lat={lat}" with area
	 * "A1" and no location gives "/visit/A1?lat={lat}".
	 */
	String replaceUrlPlaceholders(String urlString, ElderexEvent event) throws Exception {
		if (urlString == null)
			return null;

		String modifiedUrl = urlString.replaceAll(
		        "\\{namespace\\}", getManager().namespace)
	            .replaceAll(
		                "\\{udid\\}", ElderexSDK.requireInstance().getDeviceId())
	            .replaceAll(
		                "\\{id\\}", event.area().id());

		Location lastLocation = getManager().lastLocation;
		if (lastLocation != null)
	        modifiedUrl = modifiedUrl
	                .replaceAll("\\{lat\\}", String.valueOf(lastLocation.getLatitude()))
	                .replaceAll("\\{lng\\}", String.valueOf(lastLocation.getLongitude()));

		return modifiedUrl;
	}

	/**
	 * Content chosen for a notification; RuleActionRunnable copies its fields into the event's
	 * notification.
	 */
	public static final class RuleOutcome {
		JSONObject payload;
		String shortText;
		String title;
		String bigIconUrl;
		/**
		 * Starts as true, so the no-argument constructor means the user is not notified.
		 */
		boolean suppressed = true;
		String deepLinkUrl;
		String webPageUrl;
		String passbookUrl;

		public RuleOutcome() {
		}

		/**
		 * The outcome is suppressed exactly when alertBody is absent or JSON null; absent text
		 * fields become null through the null fallback of optString.
		 */
		public RuleOutcome(JSONObject payload) {
			this.payload = payload;
			suppressed = payload.isNull("alertBody");
			shortText = payload.optString("alertBody", null);
			title = payload.optString("alertTitle", null);
			bigIconUrl = payload.optString("bigIconUrl", null);
		}

		public RuleOutcome(String payload) {
			this(ElderexRule.Action.parsePayload(payload));
		}
	}

	/**
	 * Builds the outcome from the rule's own payload and URL templates; the placeholders are
	 * filled later by RuleActionRunnable.
	 */
	static RuleOutcome buildRuleOutcome(ElderexRule rule) {
		final ElderexRule.Action action = rule.getAction();

		RuleOutcome outcome = new RuleOutcome(action.getPayloadJson());
		outcome.webPageUrl = action.webPageUrlTemplate();
		outcome.passbookUrl = action.passbookUrlTemplate();
		outcome.deepLinkUrl = action.getDeepLinkUrlTemplate();

		return outcome;
	}

	/**
	 * Carries a Volley reply to the worker thread that waits in RuleActionRunnable; the outcome is
	 * assigned before done is counted down, so the waiter reads a value that is already set.
	 */
	public static final class ServerNotificationCallback implements ResponseListener {
		// Encoded name of the class that the log messages are passed to
		private static final byte[] ENCODED_CLASS_NAME = {10, -24, 93, -32, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69,
				15, -7, 61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};

		RuleOutcome outcome;
		/**
		 * A count of 1, released once by either onResponse or onError.
		 */
		final CountDownLatch done = new CountDownLatch(1);
		private ElderexArea area;
		private ElderexRule rule;

        public ServerNotificationCallback(ElderexArea area, ElderexRule rule) {
            this.area = area;
            this.rule = rule;
        }

		@Override
		public final void onResponse(JSONObject response) throws Exception {
			log("a", "ElderexArea", "Received server notification response: %s", new Object[] {response});
			String decision = response.optString("decision");
			if (decision == null) {
				outcome = new RuleOutcome();
			} else if (decision.equalsIgnoreCase("enable")) {
				outcome = buildRuleOutcome(rule);
			} else if (decision.equalsIgnoreCase("notify")) {
				RuleOutcome outcome = new RuleOutcome(response.optString("notify_user"));
				outcome.webPageUrl = response.optString("open_url");
				outcome.passbookUrl = response.optString("open_pbk");
				outcome.deepLinkUrl = response.optString("open_deep_link");
				this.outcome = outcome;
			} else {
				outcome = new RuleOutcome();
			}
			done.countDown();
		}

		@Override
		public final void onError(VolleyError error, String urlString) {
			// The outcome is set to suppressed before anything else, so a failed request never
			// notifies. The error is also broadcast as com.elderex.sdk.error, and a broadcast
			// failure is ignored.
			outcome = new RuleOutcome();
			done.countDown();
            log("d", "ElderexArea", String.format("Caught exception while notifying server for area %s at " +
                    "url %s", area, urlString), error);

            try {
                final String message = String.format("%s: %s", "ElderexArea", error);
                Context context = area.getManager().getContext();
                Intent errorIntent = new Intent();
                errorIntent.setAction("com.elderex.sdk.error");
                errorIntent.putExtra("errorMsg", message);
                context.sendBroadcast(errorIntent);
            } catch (Exception ignored) {
            }
		}

		/**
		 * Looks up the class named by the bytes decoded from ENCODED_CLASS_NAME through
		 * ReflectiveBootstrap and calls its static method named by method with the tag, format and
		 * arguments. Any failure throws its cause unchecked.
		 */
		private static void log(String method, String tag, String format, Object[] args) {
			try {
				byte key = (byte) (ENCODED_CLASS_NAME[26] - 1);
				((Integer) ReflectiveBootstrap.loadClass(decodeClassName(key, key, key))
						.getMethod(method, String.class, String.class, Object[].class)
						.invoke(null, new Object[] {tag, format, args})).intValue();
			} catch (Throwable e) {
				throw rethrow(e.getCause());
			}
		}

		private static void log(String method, String tag, String message, Throwable error) {
			try {
				byte key = (byte) (ENCODED_CLASS_NAME[26] - 1);
				((Integer) ReflectiveBootstrap.loadClass(decodeClassName(key, key, key))
						.getMethod(method, String.class, String.class, Throwable.class)
						.invoke(null, new Object[] {tag, message, error})).intValue();
			} catch (Throwable e) {
				throw rethrow(e.getCause());
			}
		}

		/**
		 * Builds the name one byte at a time from a seed-derived start value, subtracting
		 * successive entries of ENCODED_CLASS_NAME read from a seed-derived offset. The bytes
		 * become chars with a high byte of 0.
		 */
		private static String decodeClassName(int sizeSeed, int valueSeed, byte indexSeed) {
			int size = sizeSeed * 2 + 26;
			int start = 4 - indexSeed * 4;
			int value = 99 - valueSeed * 3;
			byte[] source = ENCODED_CLASS_NAME;
			byte[] result = new byte[size];
			int last = size - 1;
			int position;
			int index;
			if (source == null) {
				position = 0;
				index = start;
				index++;
				value = start + -value;
			} else {
				position = 0;
				index = start;
			}
			while (true) {
				result[position] = (byte) value;
				if (position == last) {
					return new String(result, 0);
				}
				position++;
				byte step = source[index];
				index++;
				value += -step;
			}
		}
	}

	/**
	 * Outer-class logger: it calls the decoded class's static method reflectively with the tag and
	 * message, and throws the cause of any failure unchecked.
	 */
	private static void log(String method, String tag, String message) {
		try {
			byte key = (byte) (ENCODED_CLASS_NAME[26] + 1);
			((Integer) ReflectiveBootstrap.loadClass(decodeClassName(key, key, key))
					.getMethod(method, String.class, String.class)
					.invoke(null, new Object[] {tag, message})).intValue();
		} catch (Throwable e) {
			throw rethrow(e.getCause());
		}
	}

	/**
	 * Same as the two-argument logger, but it also passes the Throwable.
	 */
	private static void log(String method, String tag, String message, Throwable error) {
		try {
			byte key = (byte) (ENCODED_CLASS_NAME[26] + 1);
			((Integer) ReflectiveBootstrap.loadClass(decodeClassName(key, key, key))
					.getMethod(method, String.class, String.class, Throwable.class)
					.invoke(null, new Object[] {tag, message, error})).intValue();
		} catch (Throwable e) {
			throw rethrow(e.getCause());
		}
	}

	/**
	 * Unlike the nested decoder, this one adds successive entries of ENCODED_CLASS_NAME to a
	 * running value, starting at an offset and a length derived from the seeds.
	 */
	private static String decodeClassName(byte valueSeed, short indexSeed, byte sizeSeed) {
		int value = 99 - valueSeed * 2;
		int size = 26 - sizeSeed * 4;
		byte[] source = ENCODED_CLASS_NAME;
		int index = indexSeed * 4 + 4;
		byte[] result = new byte[size];
		int last = size - 1;
		int position;
		if (source == null) {
			position = 0;
			value = last + index;
			index++;
		} else {
			position = 0;
		}
		while (true) {
			result[position] = (byte) value;
			if (position == last) {
				return new String(result, 0);
			}
			position++;
			value += source[index];
			index++;
		}
	}

	// Throws any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
