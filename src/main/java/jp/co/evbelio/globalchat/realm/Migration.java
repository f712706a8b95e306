package jp.co.evbelio.globalchat.realm;

import io.realm.Realm;
import io.realm.RealmMigration;
import io.realm.internal.ColumnType;
import io.realm.internal.Table;

import jp.co.evbelio.globalchat.chat.Message;

public class Migration implements RealmMigration {

    @Override
    public long execute(Realm realm, long version) {

        // Schema versions 0 and 1 are upgraded. The checks stop a rerun from adding country_code
        // or the key twice, and later versions pass through unchanged.
        if (version == 0) {
            Table messageTable = realm.getTable(Message.class);


            //country_codeカラムの追加
            if (messageTable.getColumnIndex("country_code")== -1) {
                messageTable.addColumn(ColumnType.STRING, "country_code");
            }
            ++version;
        }
        if (version == 1) {
            Table messageTable = realm.getTable(Message.class);

            // uuid becomes the primary key that Message.createAndFetchChatRoom updates rows by
            if (messageTable.getPrimaryKey() < 0) {
                messageTable.setPrimaryKey("uuid");
            }
            ++version;
        }
        return version;
    }
}
