/*
 * Checks and toggles whether a knowledge card is a favorite by calling services of a separate
 * favorite app through the SDK, always under the kms app's context. toogleCollection first asks
 * isCollected, then calls either the favorite or the unfavorite service depending on that answer.
 */
package com.evvalio.apps.kms.service;

import com.evvalio.apps.kms.cache.CardCache;
import com.evvalio.apps.kms.model.CardModel;
import com.evvalio.bpms.commons.mvc.view.ResponseObject;
import com.evvalio.sdk.local.SDK;

import java.util.HashMap;
import java.util.Map;

public class CollectionService {
    
    public boolean isCollected(String cardId) {
        boolean isFavorite = false;
        // When the favorite app is not active, no call is made and the card counts as not
        // collected.
        if(SDK.getAppAPI().isActive("com.evvalio.apps.favorite")) {
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("appId", "com.evvalio.apps.kms");
            params.put("favoriteId",cardId);
            ResponseObject ro = SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), "aslp://com.evvalio.apps.favorite/isfavorite", params);
            // A null response or a missing isFavorite entry also leaves the result false.
            if(ro != null && ro.get("isFavorite") != null) {
                isFavorite = (Boolean)ro.get("isFavorite");
            }
        }
        return isFavorite;
    }

    /**
     * @return 收藏：true     取消收藏：false
     */
    public boolean toogleCollection(String cardId, String sid) {
        boolean isFavorite = isCollected(cardId);
        if(!isFavorite) {
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("sid", sid);
            // The title sent to the favorite service is the card name read from CardCache for this
            // card id.
            params.put("title",((CardModel)CardCache.getCache().get(cardId)).getCardName());
            params.put("id",cardId);
            SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), "aslp://com.evvalio.apps.favorite/favorite", params);
            return true;
        }else {
            Map<String,Object> params = new HashMap<String,Object>();
            params.put("id",cardId);
            SDK.getAppAPI().callASLP(SDK.getAppAPI().getAppContext("com.evvalio.apps.kms"), "aslp://com.evvalio.apps.favorite/unfavorite", params);
            return false;
        }
    }
}
