// Stand-in for media3 (not available here): carries the HTTP data source factory to the player.
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;

public final class DefaultMediaSourceFactory {
    private final DefaultHttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Stand-in only: how ExoPlayer.Builder reaches the HTTP settings. */
    public DefaultHttpDataSource.Factory getDataSourceFactory() {
        return dataSourceFactory;
    }
}
