/*
 * Pairs a list of KiiObject messages with the KiiQuery for the next fetch; the constructor stores
 * both references as given and the getters return them unchanged.
 */
package jp.co.evbelio.globalchat.chat;

import com.kii.cloud.storage.KiiObject;
import com.kii.cloud.storage.query.KiiQuery;

import java.util.List;

public class ChatResponse {

    private List<KiiObject> mMessages;
    private KiiQuery mNextQuery;

    public ChatResponse(List<KiiObject> messages, KiiQuery nextQuery) {
        mMessages = messages;
        mNextQuery = nextQuery;
    }

    public List<KiiObject> getMessages() {
        return mMessages;
    }
    public KiiQuery getNextQuery() {
        return mNextQuery;
    }


}
