/*
 * Static helpers: apply the saved user's language to resources and fonts, read a stream into a
 * string, compute the hour offset to the Africa/Casablanca zone, and regroup a JSON array by one
 * field. Only setAppLanguage depends on app state, through the user held by SessionManager; the
 * other helpers work purely on their inputs and the clock.
 */
package ma.newsdisplay.map.mapnewsdisplay;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

public class Utility {

    /**
     * Does nothing unless a user with a non-null language is stored. Otherwise it sets the JVM
     * default locale, pushes that locale into the context's resource configuration, and
     * initializes ViewPump with a Calligraphy font interceptor chosen by language.
     */
    public static void setAppLanguage(Context context) {
        if (SessionManager.getInstance(context).getMapUSer() != null
                && SessionManager.getInstance(context).getMapUSer().getLanguage() != null)
        {
            String Applanguage = SessionManager.getInstance(context).getMapUSer().getLanguage();
            Log.i("AppLanguage", Applanguage);
            Locale locale = new Locale(Applanguage);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
            // The codes "ar" and "nl" each get their own font, and every other code takes the
            // default branch. Each getMapUSer call here re-reads and re-parses the stored JSON.
            switch (SessionManager.getInstance(context).getMapUSer().getLanguage()) {
                default:
                    ViewPump.init(ViewPump.builder()
                            .addInterceptor(new CalligraphyInterceptor(
                                    new CalligraphyConfig.Builder()
                                            .setDefaultFontPath("fonts/HelveticaNeue-Medium.otf")
                                            .setFontAttrId(R.attr.fontPath)
                                            .build()))
                            .build());
                    break;
                case "ar":
                    ViewPump.init(ViewPump.builder()
                            .addInterceptor(new CalligraphyInterceptor(
                                    new CalligraphyConfig.Builder()
                                            .setDefaultFontPath("fonts/JF_Flat_regular_1.otf")
                                            .setFontAttrId(R.attr.fontPath)
                                            .build()))
                            .build());
                    break;
                case "nl":
                    ViewPump.init(ViewPump.builder()
                            .addInterceptor(new CalligraphyInterceptor(
                                    new CalligraphyConfig.Builder()
                                            .setDefaultFontPath("fonts/Quivira.otf")
                                            .setFontAttrId(R.attr.fontPath)
                                            .build()))
                            .build());
            }
        }

    }

    /**
     * Reads every line with the platform default charset and joins the lines with no separator,
     * because readLine drops line terminators: "a\nb" gives "ab". The finally block closes the
     * stream even when reading throws.
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String result = "";
        String line = "";
        try {
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;

    }

    /**
     * Hours to add to local time to reach Casablanca time at this instant, with daylight saving
     * counted on both sides. Integer division truncates toward zero: local +0h and Casablanca +1h
     * give 1, while a 5.5-hour gap gives 5.
     */
    public static int getTimeZoneDiff() {
        long time = System.currentTimeMillis();
        TimeZone local = TimeZone.getDefault(), morocco = TimeZone.getTimeZone("Africa/Casablanca");

        int localOffset = local.getOffset(time), moroccoOffset = morocco.getOffset(time);
        return (moroccoOffset - localOffset) / (60 * 60 * 1000);
    }

    /**
     * Regroups a JSON array into a JSON object keyed by each element's "field_nombre_de_mois"
     * string. For example, two elements whose field is "3" become {"3":[first, second]}. Elements
     * keep their input order within a group, but HashMap decides the order of the keys. Input that
     * is not an array, or an element without the field, throws.
     */
    public static String GroupJsonArray(String s) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper(); //com.fasterxml.jackson.databind.ObjectMapper Jackson JSON
        JsonParser parser = new JsonParser();
        JsonArray jArray = parser.parse(s).getAsJsonArray();
        //Map to store the datas obj
        HashMap<String,ArrayList<JsonNode>> myMap = new HashMap<>();
        //parse my json array, and group by "field_nombre_de_mois".
        for(JsonElement jsonElement : jArray){
            String date = jsonElement.getAsJsonObject().get("field_nombre_de_mois").getAsString();
            JsonNode tempMyObject = objectMapper.readTree(jsonElement.getAsJsonObject().toString());
            Log.i("jsonElement",tempMyObject.toString());
            if(myMap.containsKey(date)){
                myMap.get(date).add(tempMyObject);
            } else {
                ArrayList<JsonNode> tempList = new ArrayList<>();
                tempList.add(tempMyObject);
                myMap.put(date,tempList);
            }
        }
        StringWriter sw = new StringWriter();
        objectMapper.writeValue(sw, myMap);
        Log.i("Mapper old",s);
        Log.i("Mapper new",sw.toString());
        return sw.toString();

    }
}
