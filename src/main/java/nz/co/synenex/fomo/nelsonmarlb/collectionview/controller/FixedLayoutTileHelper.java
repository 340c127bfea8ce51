/*
 * Pairs a tile with a load-state flag that starts at NONE and changes only through setLoadState,
 * which stores any state given without checking the previous one.
 */
package nz.co.synenex.fomo.nelsonmarlb.collectionview.controller;

import nz.co.synenex.fomo.nelsonmarlb.model.Tile;

public class FixedLayoutTileHelper
{
  public enum TileLoadState
  {
    NONE, TILE_ASSETS_AND_OVERLAYS
  }

  private TileLoadState _loadState = TileLoadState.NONE;
  public final Tile tile;

  public FixedLayoutTileHelper(Tile tile)
  {
    this.tile = tile;
  }

  public TileLoadState getLoadState()
  {
    return _loadState;
  }

  public void setLoadState(TileLoadState _loadState)
  {
    this._loadState = _loadState;
  }
}
