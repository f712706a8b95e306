package com.mousebird.maply;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for WhirlyGlobe-Maply's QuadImageTileLayer: an image layer paged from a
 * {@link TileSource}. When added to a controller it asks the source for the tiles of the source's
 * lowest zoom level (at most {@link #MAX_START_TILES}) and keeps each tile the source hands back
 * through {@link #loadedTile}, for the tests ({@link #getLoadedTiles}). Tiles are not drawn. Call on
 * the main thread.
 */
public class QuadImageTileLayer {

    public interface TileSource {
        int minZoom();

        int maxZoom();

        /** Fetches a tile and hands it to {@code layer.loadedTile}; frame -1 means a still image. */
        void startFetchForTile(QuadImageTileLayer layer, MaplyTileID tileID, int frame);
    }

    static final int MAX_START_TILES = 16;

    private final TileSource tileSource;
    private final Map<MaplyTileID, MaplyImageTile> loadedTiles = new LinkedHashMap<>();

    public QuadImageTileLayer(MaplyBaseController controller, CoordSystem coordSystem, TileSource tileSource) {
        this.tileSource = tileSource;
    }

    // Rendering options: accepted and ignored, nothing is rendered here.
    public void setSimultaneousFetches(int fetches) {
    }

    public void setHandleEdges(boolean handleEdges) {
    }

    public void setCoverPoles(boolean coverPoles) {
    }

    public void setSingleLevelLoading(boolean singleLevelLoading) {
    }

    public void setUseTargetZoomLevel(boolean useTargetZoomLevel) {
    }

    /** Called by the controller's addLayer. */
    void start() {
        int level = tileSource.minZoom();
        int side = 1 << level;
        int count = 0;
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                if (count++ == MAX_START_TILES) {
                    return;
                }
                tileSource.startFetchForTile(this, new MaplyTileID(x, y, level), -1);
            }
        }
    }

    public void loadedTile(MaplyTileID tileID, MaplyImageTile imageTile, int frame) {
        loadedTiles.put(tileID, imageTile);
    }

    /** The tiles the source has delivered, in arrival order. */
    public Map<MaplyTileID, MaplyImageTile> getLoadedTiles() {
        return loadedTiles;
    }
}
