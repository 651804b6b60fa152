package com.brisavan.screendrawlite;

import android.annotation.TargetApi;
import android.content.Intent;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.brisavan.screendraw.supportclasses.Memory;

/**
 * The quick-settings tile: active while the service runs. A click starts the app when it is
 * stopped and exits the service when it runs.
 */
@TargetApi(Build.VERSION_CODES.N)
public class QuickSettingsService extends TileService {

    @Override
    public void onStartListening() {
        updateTileState();
    }

    @Override
    public void onClick() {
        if (Memory.isServiceRunning) {
            Memory.drawService.exit();
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityAndCollapse(intent);
        }
        updateTileState();
    }

    private void updateTileState() {
        Tile tile = getQsTile();
        tile.setState(Memory.isServiceRunning ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        tile.updateTile();
    }
}
