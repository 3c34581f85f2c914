/*
 * Builds the project's Gson instance, in which each field name loses one leading and one trailing
 * underscore. Date and Calendar values are read from, and written as, ISO 8601 strings through
 * DateUtils. translateName serves as Gson's FieldNamingStrategy. getGson registers a deserializer
 * and a serializer for each of the two date types and then creates the instance.
 */
package com.quarofen.core;

import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.quarofen.core.utils.DateUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Calendar;
import java.util.Date;

public class QuarofenGsonNamingStrategy implements FieldNamingStrategy {

    @Override
    public String translateName(Field f){

        String name = f.getName();

        // Only one underscore is stripped at each end: "_name_" maps to "name", "__id" maps to
        // "_id", and "name" stays as it is.
        if(name.startsWith("_"))
            name = name.substring(1);

        if(name.endsWith("_"))
            name = name.substring(0,name.length()-1);

        return name;
    }

    public static Gson getGson(){
        GsonBuilder b = new GsonBuilder();
        b.setFieldNamingStrategy(new QuarofenGsonNamingStrategy());
        // Both deserializers pass the element's string value to DateUtils. Both serializers call
        // DateUtils with the flag true. So dates are written and read back through the same ISO
        // 8601 helpers.
        JsonDeserializer<Date> dateDeserializer = new JsonDeserializer<Date>() {
            @Override
            public Date deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return json == null ? null : DateUtils.dateByUsingIso8601Format(json.getAsString());
            }
        };
        JsonDeserializer<Calendar> calendarDeserializer = new JsonDeserializer<Calendar>() {
            @Override
            public Calendar deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                return json == null ? null : DateUtils.calendarByUsingIso8601Format(json.getAsString());
            }
        };
        JsonSerializer<Date> dateSerializer = new JsonSerializer<Date>() {
            @Override
            public JsonElement serialize(Date src, Type typeOfSrc, JsonSerializationContext context) {
                // A null date is written as JSON null rather than as a string.
                return src == null ? JsonNull.INSTANCE : new JsonPrimitive(DateUtils.stringByUsingIso8601Format(src, true));
            }
        };
        JsonSerializer<Calendar> calendarSerializer = new JsonSerializer<Calendar>() {
            @Override
            public JsonElement serialize(Calendar src, Type typeOfSrc, JsonSerializationContext context) {
                return src == null ? JsonNull.INSTANCE : new JsonPrimitive(DateUtils.stringByUsingIso8601Format(src, true));
            }
        };

        b.registerTypeAdapter(Date.class, dateDeserializer).create();
        b.registerTypeAdapter(Calendar.class, calendarDeserializer).create();
        b.registerTypeAdapter(Date.class, dateSerializer).create();
        b.registerTypeAdapter(Calendar.class, calendarSerializer).create();

        return b.setFieldNamingStrategy(new QuarofenGsonNamingStrategy())
                .create();
    }

}
