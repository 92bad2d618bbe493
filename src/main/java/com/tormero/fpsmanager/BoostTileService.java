package com.tormero.fpsmanager;
// SKELETON: to be filled (issue 8)
public class BoostTileService extends android.service.quicksettings.TileService {}
