package com.elderex.sdk.obfuscated;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.elderex.sdk.dto.GeofencesResponse;
import com.elderex.sdk.implementation.ElderexOpenInterval;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

/**
 * Parses a geofences reply; every ElderexOpenInterval in it goes through OpenIntervalDeserializer
 * below.
 */
public final class GeofencesResponseParser implements ResponseParser {
    private Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
            .registerTypeAdapter(ElderexOpenInterval.class, new OpenIntervalDeserializer())
            .create();

    @Override
    public final Object parse(String str) throws ConversionException {
        return gson.fromJson(str, GeofencesResponse.class);
    }

    /**
     * Deserializes {@link ElderexOpenInterval} from JSON
     */

    static final class OpenIntervalDeserializer implements JsonDeserializer<ElderexOpenInterval> {

        @Override
        public final ElderexOpenInterval deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // "week" must be present and an object, or this throws; an absent "breaks" or
            // "specific_days" gives an empty list, since getAsJsonObject then returns null.
            JsonObject jsonObject = json.getAsJsonObject();
            ArrayList<ElderexOpenInterval.ElderexTimeInWeek> weekIntervals = OpenIntervalDeserializer.parseIntervals(jsonObject.get("week")
                            .getAsJsonObject(),
                    com.elderex.sdk.ElderexOpenInterval.ElderexInterval.IntervalType.WEEK);
            ArrayList<ElderexOpenInterval.ElderexTimeInWeek> breakIntervals = OpenIntervalDeserializer.parseIntervals(jsonObject.getAsJsonObject("breaks"),
                    com.elderex.sdk.ElderexOpenInterval.ElderexInterval.IntervalType.BREAKS);
            ArrayList<ElderexOpenInterval.ElderexTimeInWeek> specificIntervals = OpenIntervalDeserializer.parseIntervals(jsonObject.getAsJsonObject("specific_days"),
                    com.elderex.sdk.ElderexOpenInterval.ElderexInterval.IntervalType.SPECIFIC);
            return new ElderexOpenInterval(weekIntervals, breakIntervals, specificIntervals);
        }

        /**
         * One entry per member, in the JSON object's order, with the member name passed on as the
         * key. A member whose value is not an object, JSON null included, adds a null entry.
         * Example: {"k":{"open":1,"close":2},"m":null} gives [k 1 to 2, null].
         */
        private static ArrayList<ElderexOpenInterval.ElderexTimeInWeek> parseIntervals(JsonObject object, com.elderex.sdk.ElderexOpenInterval.ElderexInterval.IntervalType type) {
            ArrayList<ElderexOpenInterval.ElderexTimeInWeek> intervalsArray = new ArrayList<ElderexOpenInterval.ElderexTimeInWeek>();
            if (object != null) {
                Set<Map.Entry<String,JsonElement>> jsonElements = object.entrySet();
                for (Map.Entry<String,JsonElement> entry : jsonElements) {
                    String key = entry.getKey();

                    //JsonObject with open/close times
                    JsonElement element = entry.getValue();

                    ElderexOpenInterval.ElderexTimeInWeek tiw = null;
                    if (element.isJsonObject()) {
                        // "open" and "close" must be present and numeric; a missing one throws
                        // here.
                        tiw = new ElderexOpenInterval.ElderexTimeInWeek(
                                key,
                                element.getAsJsonObject().get("open").getAsInt(),
                                element.getAsJsonObject().get("close").getAsInt(),
                                type
                        );
                    }
                    intervalsArray.add(tiw);
                }
            }

            return intervalsArray;
        }
    }
}
