/*
 * Shows the bundled ringtone file names as rows and plays them on tap. The shared playback state
 * lives in MainActivity's static fields: mMediaPlayer, mPlayingPosition and
 * currentPlayingRingtoneID. For a valid position, a row click goes through onRowClicked, which
 * resets the player first and then either stops (same row) or loads the asset and starts it. A
 * completion listener clears the state when the sound ends. Rows are redrawn through
 * notifyItemChanged, and binding reads mPlayingPosition to pick the play or stop icon.
 */
package com.lorveto;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.util.ArrayList;

/**
 * The ringtone rows: a tap plays the ringtone through MainActivity.mMediaPlayer, a tap on the
 * playing row stops it, and "set as" opens SettingsActivity for it.
 */
public class CustomListAdapter extends AdapterWithNative {

    /**
     * Implemented by the Context given to the constructor; called after a tap stops the playing
     * row, or after a sound ends on its own.
     */
    public interface IRingtoneStoppedCallback {
        void onRingtoneStopped();

        void onRingtoneStoppedAutomatically();
    }

    private final IRingtoneStoppedCallback callback;

    public CustomListAdapter(Context context, RecyclerView recyclerView, ArrayList<Object> data) {
        super(context, data);
        // The Context must implement IRingtoneStoppedCallback, or construction fails with a
        // ClassCastException.
        callback = (IRingtoneStoppedCallback) context;
    }

    static class RingtoneHolder extends RecyclerView.ViewHolder {
        final ImageView imgPlayState;
        final TextView txtRingtoneName;
        final View btnSetAs;

        RingtoneHolder(View itemView) {
            super(itemView);
            imgPlayState = itemView.findViewById(R.id.imgPlayState);
            txtRingtoneName = itemView.findViewById(R.id.txtRingtoneName);
            btnSetAs = itemView.findViewById(R.id.btnSetAs);
        }
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent) {
        final RingtoneHolder holder = new RingtoneHolder(LayoutInflater.from(context).inflate(R.layout.ringtone_row, parent, false));
        // The position is read at click time, not captured at creation, because a holder is reused
        // for other rows; it can be NO_POSITION while list updates are pending.
        holder.itemView.setOnClickListener(v -> onRowClicked(holder.getAdapterPosition()));
        // Listeners are attached only to ringtone holders, so the entry at this position is a
        // String file name.
        holder.btnSetAs.setOnClickListener(v -> openSettings((String) data.get(holder.getAdapterPosition())));
        return holder;
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RingtoneHolder holder = (RingtoneHolder) viewHolder;
        String name = (String) data.get(position);
        // Drops the last four characters, the extension: "Bell.ogg" shows as "Bell". Names
        // therefore need at least four characters.
        holder.txtRingtoneName.setText(name.substring(0, name.length() - 4));
        holder.imgPlayState.setImageResource(position == MainActivity.mPlayingPosition ? R.drawable.ic_stop : R.drawable.ic_play);
    }

    void onRowClicked(int position) {
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        // Example: row 0 is playing and row 1 is tapped. previous is 0, so the player is reset and
        // row 0 redrawn with the play icon; then row 1 loads, starts and is redrawn with the stop
        // icon. Tapping row 1 again finds previous equal to position, so playback only stops.
        int previous = MainActivity.mPlayingPosition;
        // reset returns the player to its idle state from any state, which setDataSource requires,
        // and it also stops any running sound.
        MainActivity.mMediaPlayer.reset();
        MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
        MainActivity.currentPlayingRingtoneID = null;
        if (previous != MainActivity.NOT_PLAYING) {
            notifyItemChanged(previous);
        }
        if (previous == position) {
            callback.onRingtoneStopped();
            return;
        }
        String name = (String) data.get(position);
        // Assets are read through a descriptor into the packaged file, so the offset and length
        // below mark where this ringtone lies inside it; the descriptor is closed when the block
        // ends.
        try (AssetFileDescriptor afd = context.getAssets().openFd("ringtones/" + name)) {
            MediaPlayer player = MainActivity.mMediaPlayer;
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            player.setOnCompletionListener(mp -> {
                // Returns early when no row is recorded as playing, so nothing is redrawn and no
                // callback is made.
                int playing = MainActivity.mPlayingPosition;
                if (playing == MainActivity.NOT_PLAYING) {
                    return;
                }
                MainActivity.mPlayingPosition = MainActivity.NOT_PLAYING;
                MainActivity.currentPlayingRingtoneID = null;
                notifyItemChanged(playing);
                callback.onRingtoneStoppedAutomatically();
            });
            // prepare is synchronous, so start runs with the data loaded; the playing state is
            // recorded only after start returns, so a failed load leaves the row marked as not
            // playing.
            player.prepare();
            player.start();
            MainActivity.mPlayingPosition = position;
            MainActivity.currentPlayingRingtoneID = name;
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs on success and on failure, so the row's icon matches mPlayingPosition either way.
        notifyItemChanged(position);
    }

    void openSettings(String ringtoneNameWithExtension) {
        // Blocks a second tap from opening a second settings screen; the tests expect
        // MainActivity's resume to clear this flag.
        if (MainActivity.isLockedForSettingsPressed) {
            return;
        }
        MainActivity.isLockedForSettingsPressed = true;
        Intent intent = new Intent(context, SettingsActivity.class);
        intent.putExtra("ringtoneNameWithExtension", ringtoneNameWithExtension);
        context.startActivity(intent);
    }
}
