// Stand-in for media3 (not available here): the ExoPlayer interface and its builder; see StandInExoPlayer.
package androidx.media3.exoplayer;

import android.content.Context;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

public interface ExoPlayer extends Player {
    /** Accepted and ignored: nothing is played, so there is no audio focus to manage. */
    void setAudioAttributes(AudioAttributes audioAttributes, boolean handleAudioFocus);

    final class Builder {
        private DefaultHttpDataSource.Factory dataSourceFactory;

        public Builder(Context context) {
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            dataSourceFactory = mediaSourceFactory.getDataSourceFactory();
            return this;
        }

        /** The player must then be used from the main thread, where its listeners are called. */
        public ExoPlayer build() {
            return new StandInExoPlayer(dataSourceFactory != null
                    ? dataSourceFactory : new DefaultHttpDataSource.Factory());
        }
    }
}
