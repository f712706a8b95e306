/*
 * Supplies map tiles to a Maply QuadImageTileLayer from an MBTiles SQLite database shipped in the
 * app's assets. The constructor copies the database into internal storage on first run, opens it
 * and reads the zoom range, which minZoom and maxZoom then report to the layer. startFetchForTile
 * reads one tile's image blob on a new background thread and decodes it to a Bitmap. It then hands
 * the bitmap to the layer on the main thread through a Handler bound to the main looper.
 */
package jp.co.evbelio.globalchat.globe;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import com.mousebird.maply.CoordSystem;
import com.mousebird.maply.MaplyImageTile;
import com.mousebird.maply.MaplyTileID;
import com.mousebird.maply.QuadImageTileLayer;
import com.mousebird.maply.SphericalMercatorCoordSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * MBTiles を利用するための TileSource プラグイン
 */
public class MBTileSource implements QuadImageTileLayer.TileSource {
    private static final String FILENAME_MBTILES = "globalchat.mbtiles";

    /**
     * Spherical Mercator, returned by getCoordSystem for setting up the layer.
     */
    private CoordSystem coordSystem;
    private Context context;
    /**
     * Bound to the main looper so that tile results reach the layer on the UI thread.
     */
    private Handler handler;
    private SQLiteDatabase db;
    private int minZoom;
    private int maxZoom;

    public MBTileSource(Context context) {
        this.context = context;
        coordSystem = new SphericalMercatorCoordSystem(); // setting of Maply
        handler = new Handler(context.getMainLooper());

        // The app's files directory plus the separator and "globalchat.mbtiles".
        String filePath = context.getFilesDir().getAbsolutePath().concat(File.separator).concat(FILENAME_MBTILES);
        File mbtile = new File(filePath);
        // SQLite opens a file path, not an asset, so the bundled database is copied into internal
        // storage once. Later runs reuse the copy. A failed copy is only logged; it is written to a
        // temporary file first, so a partial copy never takes the database's name.
        if (!mbtile.exists()) {
            // 事前にコピーされていなければ assets からコピー
            try (InputStream inputStream = context.getAssets().open(FILENAME_MBTILES);
                 FileOutputStream outputStream = context.openFileOutput(FILENAME_MBTILES + ".tmp", Context.MODE_PRIVATE)) {
                byte[] buffer = new byte[4096];
                int count;
                while (-1 != (count = inputStream.read(buffer))) {
                    outputStream.write(buffer, 0, count);
                }
                inputStream.close();
                outputStream.close();
                context.getFileStreamPath(FILENAME_MBTILES + ".tmp").renameTo(mbtile);
            } catch (IOException e) {
                Log.e(context.getPackageName(), String.format("load MBTile error : %s", e.toString()));
            }
        }

        db = SQLiteDatabase.openDatabase(mbtile.getAbsolutePath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);

        // load min zoom
        Cursor cursor = db.rawQuery("SELECT value FROM metadata WHERE name='minzoom'", null);
        // The metadata value is stored as text such as '3', which getInt reads as the number 3.
        // Without a minzoom row, the smallest zoom_level among the tiles is used, and 0 if that
        // query also yields no row.
        if (cursor.moveToFirst()) {
            minZoom = cursor.getInt(0);
        } else {
            // retry
            cursor.close();
            cursor = db.rawQuery("SELECT MIN(zoom_level) FROM tiles", null);
            if (cursor.moveToFirst()) {
                minZoom = cursor.getInt(0);
            } else {
                Log.w(context.getPackageName(), "cannot load min zoom level. use default.");
                minZoom = 0;
            }
        }

        // load max zoom
        cursor.close();
        // The same fallback for the upper bound: metadata 'maxzoom', then MAX(zoom_level), then 0.
        cursor = db.rawQuery("SELECT value FROM metadata WHERE name='maxzoom'", null);
        if (cursor.moveToFirst()) {
            maxZoom = cursor.getInt(0);
        } else {
            // retry
            cursor.close();
            cursor = db.rawQuery("SELECT MAX(zoom_level) FROM tiles", null);
            if (cursor.moveToFirst()) {
                maxZoom = cursor.getInt(0);
            } else {
                Log.w(context.getPackageName(), "cannot load max zoom level. use default.");
                maxZoom = 0;
            }
        }
        cursor.close();
    }

    @Override
    public int minZoom() {
        return minZoom;
    }

    @Override
    public int maxZoom() {
        return maxZoom;
    }

    @Override
    public void startFetchForTile(final QuadImageTileLayer quadImageTileLayer, final MaplyTileID maplyTileID, final int i) {
        if (db == null) {
            return;
        }

        // Starts one new thread per tile request; every such thread shares the single database
        // handle.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // look up the tile image by column, row and zoom level
                String[] args = new String[]{Integer.toString(maplyTileID.x), Integer.toString(maplyTileID.y), Integer.toString(maplyTileID.level)};
                Cursor cursor = db.rawQuery("SELECT tile_data FROM tiles WHERE tile_column=? AND tile_row=? AND zoom_level=?", args);
                // When no tile matches, only a warning is logged, and loadedTile is never called
                // for this id.
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    Log.w(context.getPackageName(), "cannot load tile_data");
                    return;
                }
                byte[] data = cursor.getBlob(cursor.getColumnIndex("tile_data"));
                cursor.close();
                final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                // Posted to the main thread; the last argument i is handed back to loadedTile
                // unchanged.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        quadImageTileLayer.loadedTile(maplyTileID, new MaplyImageTile(bitmap), i);
                    }
                });
            }
        }).start();
    }

    public CoordSystem getCoordSystem() {
        return coordSystem;
    }
}
