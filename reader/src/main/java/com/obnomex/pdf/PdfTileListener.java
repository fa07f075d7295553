package com.obnomex.pdf;

import com.obnomex.pdf.engine.PdfTileManager;

/**
 * Receives a tile that PdfTileManager has made ready after it was requested (thumbs, page and
 * gallery tiles). Called on the tile manager's render thread.
 */
public interface PdfTileListener {

    /**
     * @param tile      the ready tile; its bitmap may be null when rendering failed
     * @param fromCache true when the tile was read from the disk cache instead of being rendered
     */
    void onTileAvailable(PdfTileManager.Tile tile, boolean fromCache);
}
