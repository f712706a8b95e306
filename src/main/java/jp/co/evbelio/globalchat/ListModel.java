/*
 * Holds one paged list of Parcelable items along with its view type, name, request path and query
 * parameters, and carries all of it through an Android Parcel. Callers replace the items with
 * setList or append with addList, then call setNext with the server's total count. setNext decides
 * whether more items remain and advances nextPage. Each query value is either a string or a string
 * list, and writeToParcel tags every entry with a type code so the Parcel constructor can read it
 * back in the same order. Subclasses supply the Creator used to read the typed item list.
 */
package jp.co.evbelio.globalchat;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class ListModel<T extends Parcelable> implements Parcelable {
    /**
     * Type tags written before each query entry so the reader knows whether one string or a string
     * list follows the key.
     */
    private static final int QUERY_VALUE_TYPE_STRING = 0;
    private static final int QUERY_VALUE_TYPE_LIST = 1;
    public static final String EXTRA_LIST_MODEL = "listModel";
    public static final String QUERY_KEY_KIND = "kind";
    public static final int VIEW_TYPE_MANGA = 0;
    public static final int VIEW_TYPE_GRID = 1;
    public static final int VIEW_TYPE_LIST = 2;
    private int viewType;
    private String name;
    private String path;
    /**
     * Insertion-ordered, so entries are written to and read from the parcel in the order they were
     * put.
     */
    private final LinkedHashMap<String, Object> query;
    /**
     * Final and only changed in place, so a list obtained from getList keeps seeing later setList
     * and addList changes.
     */
    private final List<T> list;
    private boolean next;
    /**
     * Starts at 1, is reset to 1 by setList, and is advanced by setNext only when more items
     * remain.
     */
    private int nextPage;
    /**
     * writeToParcel does not write this flag, so a model rebuilt from a parcel starts with false.
     */
    private boolean notFetchFirst;

    public ListModel(int viewType, String name, String path) {
        this.viewType = viewType;
        this.name = name;
        this.path = path;
        query = new LinkedHashMap<>();
        list = new ArrayList<>();
        next = false;
        nextPage = 1;
        notFetchFirst = false;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing either side alone
     * shifts every later read.
     */
    public ListModel(Parcel source) {
        viewType = source.readInt();
        name = source.readString();
        path = source.readString();
        int querySize = source.readInt();
        query = new LinkedHashMap<>();
        for (int ii = 0; ii < querySize; ii++) {
            int queryValueType = source.readInt();
            // Any tag other than the list code is read as a key followed by one string value.
            if (queryValueType == QUERY_VALUE_TYPE_LIST) {
                String key = source.readString();
                ArrayList<String> temp = new ArrayList<String>();
                source.readStringList(temp);
                query.put(key, temp);
            } else {
                query.put(source.readString(), source.readString());
            }
        }
        list = new ArrayList<T>();
        // A subclass's getItemCreator runs here before that subclass's own field initializers have
        // run, so it must not depend on them.
        source.readTypedList(list, this.getItemCreator());
        int next = source.readInt();
        // writeToParcel stores the flag as 1 or 0.
        this.next = (next > 0);
        nextPage = source.readInt();
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @NonNull
    public HashMap<String, Object> getQuery() {
        return query;
    }

    public abstract Creator<T> getItemCreator();

    public List<T> getList() {
        return list;
    }

    /**
     * Also resets nextPage to 1. For example, after a first-page fetch, setList followed by
     * setNext moves nextPage to 2 if more items remain.
     */
    public void setList(List<T> list) {
        this.list.clear();
        nextPage = 1;
        this.list.addAll(list);
    }

    public void addList(List<T> list) {
        this.list.addAll(list);
    }

    public boolean hasNext() {
        return next;
    }

    /**
     * With 20 items held and totalCount 45, next becomes true and nextPage goes from 1 to 2. With
     * totalCount 20 or less, next is false and nextPage stays. Calling this twice for one fetch
     * advances the page twice.
     */
    public void setNext(int totalCount) {
        this.next = (totalCount > list.size());
        if (hasNext()) {
            nextPage++;
        }
    }

    public int getNextPage() {
        return nextPage;
    }

    public void setNotFetchFirst(boolean notFetchFirst) {
        this.notFetchFirst = notFetchFirst;
    }

    public boolean isNotFetchFirst() {
        return this.notFetchFirst;
    }

    public void putQueryString(String key, String value) {
        query.put(key, value);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(viewType);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeInt(query.size());
        for (Map.Entry<String, Object> entry : query.entrySet()) {
            // Only ArrayList values are written as lists; any other value goes out through
            // toString and comes back as a String.
            if (entry.getValue() instanceof ArrayList) {
                dest.writeInt(QUERY_VALUE_TYPE_LIST);
                dest.writeString(entry.getKey());
                // 読み込み側の readStringList と形式を合わせる
                dest.writeStringList((ArrayList<String>) entry.getValue());
            } else {
                dest.writeInt(QUERY_VALUE_TYPE_STRING);
                dest.writeString(entry.getKey());
                dest.writeString(entry.getValue().toString());
            }
        }
        dest.writeTypedList(list);
        dest.writeInt(next ? 1 : 0);
        dest.writeInt(nextPage);
    }
}
