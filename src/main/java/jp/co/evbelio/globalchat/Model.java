/*
 * Base for models with a long id, settable by subclasses.
 */
package jp.co.evbelio.globalchat;

public class Model {

    protected long id;

    public long getId() {
        return id;
    }
}
