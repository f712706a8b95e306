package jp.co.evbelio.globalchat.realm;

import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import jp.co.evbelio.globalchat.chat.Message;

public class Migration implements RealmMigration {

    @Override
    public long execute(Realm realm, long version) {

        // Only schema version 0 is upgraded. The column check stops a rerun from adding
        // country_code twice, and other versions pass through unchanged.
        if (version == 0) {
            Table MessageTable = realm.getTable(Message.class);


            //country_codeカラムの追加
            if (MessageTable.getColumnIndex("country_code")== -1) {
                MessageTable.addColumn(ColumnType.STRING, "country_code");
            }
            ++version;
        }
        return version;
    }
}
