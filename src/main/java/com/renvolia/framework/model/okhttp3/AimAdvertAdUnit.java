/*
 * Builds one ad unit from its JSON object. id and type default to empty strings, and each entry of
 * the adverts array becomes an AimAdvert, in order.
 */
package com.renvolia.framework.model.okhttp3;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * One ad unit of the advert feed: its id, its type and its adverts in feed order.
 */
public class AimAdvertAdUnit {

    private String id;
    private String type;
    private ArrayList<AimAdvert> adverts = new ArrayList<>();

    public AimAdvertAdUnit(JSONObject adUnit) throws JSONException {
        id = adUnit.optString("id", "");
        type = adUnit.optString("type", "");
        // A missing adverts array leaves the list empty.
        JSONArray array = adUnit.optJSONArray("adverts");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an entry is not an object, which aborts the whole
                // constructor.
                adverts.add(new AimAdvert(array.getJSONObject(i)));
            }
        }
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the list held by this object itself.
     */
    public ArrayList<AimAdvert> getAdverts() {
        return adverts;
    }
}
