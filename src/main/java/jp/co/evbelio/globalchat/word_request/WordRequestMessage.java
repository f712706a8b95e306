/*
 * Holds one chat row's text and whether the user sent it.
 */
package jp.co.evbelio.globalchat.word_request;

public class WordRequestMessage {
    public String message;
    public boolean isOwn;

    public WordRequestMessage(String message, boolean isOwn) {
        this.message = message;
        this.isOwn = isOwn;
    }
}
