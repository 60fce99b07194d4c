package ch.penta.securebox.converters;

import androidx.room.TypeConverter;

import ch.penta.securebox.util.OfflineSyncManager;

/**
 * Stores a SyncMode as its ordinal (ONE_WAY 0, TWO_WAY 1) in an INTEGER column; NULL stays null
 * both ways.
 */
public class SyncTypeConverters {
    @TypeConverter
    public static OfflineSyncManager.SyncMode toSyncMode(Integer value) {
        return value == null ? null : OfflineSyncManager.SyncMode.values()[value];
    }

    @TypeConverter
    public static Integer fromSyncMode(OfflineSyncManager.SyncMode mode) {
        return mode == null ? null : mode.ordinal();
    }
}
