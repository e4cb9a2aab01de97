package com.dravilix.calltalk.contacts.adapter;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.dravilix.calltalk.R;
import com.dravilix.calltalk.model.RingtoneInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Lists ringtones with a play preview and single selection. Rows reserved for an ad show only the
 * ad row.
 */
public class RingtoneAdapter extends RecyclerView.Adapter<RingtoneAdapter.ViewHolder> {

        /**
         * The ringtones.
         */
        private final ArrayList<RingtoneInfo> ringtones;

        /**
         * The context.
         */
        private final Context context;

        /**
         * The MediaPlayer used to play ringtone previews.
         */
        private MediaPlayer player;

        /**
         * The View holder of the currently playing/pausing ringtone.
         */
        private ViewHolder playingHolder;

        /**
         * Instantiates a new ringtone adapter.
         *
         * @param context
         *            the context
         * @param ringtones
         *            the ringtones
         */
        public RingtoneAdapter(Context context, ArrayList<RingtoneInfo> ringtones) {
            this.ringtones = ringtones;
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return ringtones.size();
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {


            final RingtoneInfo ringtone = ringtones.get(position);

            // Ad rows get no text, listeners or playback.
            if (ringtone.isReservedForAd()) {
                holder.dataRow.setVisibility(View.GONE);
                holder.adRow.setVisibility(View.VISIBLE);
            } else {
                holder.dataRow.setVisibility(View.VISIBLE);
                holder.adRow.setVisibility(View.GONE);

                holder.titleView.setText(ringtone.getTitle());
                holder.artistView.setText(ringtone.getArtist());
                // The whole length is shown in seconds. 75500 ms gives 75.5 s, shown as "75.5".
                // "##.##" keeps at most two decimals and drops trailing zeros, so 3.0 shows as "3".
                float fileLengthInSeconds = ringtone.getDuration() / 1000.0f; // Convert milliseconds to seconds
                DecimalFormat df = new DecimalFormat("##.##"); //$NON-NLS-1$
                holder.lengthView.setText(
                        df.format(fileLengthInSeconds) + " " + context.getString(R.string.time_sec)); //$NON-NLS-1$
                // The listener of the row's previous position is removed first, so setting the
                // state below does not select that position.
                holder.checkBox.setOnCheckedChangeListener(null);
                holder.checkBox.setChecked(ringtone.isSelected());
                holder.checkBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {
                                try {
                                    // Any check change, including unchecking, marks this row as
                                    // the only selected ringtone and clears all others.
                                    for (int i = 0; i < ringtones.size(); i++) {
                                        if (i == position) {
                                            ringtones.get(i).setSelected(true);
                                        } else {
                                            ringtones.get(i).setSelected(false);
                                        }
                                        RingtoneAdapter.this.notifyItemChanged(i);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                holder.playButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        playPreview(ringtone.getFileUri(), holder);
                    }
                });
            }
        }


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            Context context = viewGroup.getContext();

            LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.ringtone_item, viewGroup, false);
            return new ViewHolder(v);
        }

        /**
         * Stops playing ringtone previews.
         */
        public void stopPlayback() {
            // A playing player is stopped and released, and its row shows play again; the next
            // preview makes a new one.
            try {
                if (player != null && player.isPlaying()) {
                    player.setOnPreparedListener(null);
                    player.setOnCompletionListener(null);
                    player.stop();
                    player.release();
                    player = null;
                    if (playingHolder != null) {
                        playingHolder.playButton.setImageResource(R.drawable.ic_play);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Replaces the source ringtones for this list
         *
         * @param ringtones
         *            the new ringtones
         */
        public void replaceRingtones(ArrayList<RingtoneInfo> ringtones) {
            // The adapter keeps its own list instance. Passing that same list empties it, because
            // clear runs before addAll.
            this.ringtones.clear();
            this.ringtones.addAll(ringtones);
        }

        /**
         * Play the preview of the audio file at the given URI.
         *
         * @param fileUri
         *            the file uri
         * @param holder
         *            the holder
         */
        public void playPreview(String fileUri, final ViewHolder holder) {
            try {
                // Only one preview plays at a time. The previous player is detached, stopped,
                // released, and its row's icon reset to play.
                if (player != null) {
                    player.setOnPreparedListener(null);
                    player.setOnCompletionListener(null);
                    if (player.isPlaying()) {
                        player.stop();
                    }
                    player.release();
                    if (playingHolder != null) {
                        playingHolder.playButton.setImageResource(R.drawable.ic_play);
                    }
                }
                player = new MediaPlayer();
                player.setDataSource(context, Uri.parse(fileUri));
                player.prepare();
                player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        holder.playButton.setImageResource(R.drawable.ic_pause);
                        mp.start();
                    }
                });
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        holder.playButton.setImageResource(R.drawable.ic_play);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Set even when setup throws, so the next preview resets this row's icon.
                playingHolder = holder;
            }
        }

        /**
         * Retrieves the selected ringtone from the adapter
         *
         * @return the selected ringtone
         */
        public RingtoneInfo getSelectedRingtone() {
            // Returns the first selected ringtone, or null when none is selected.
            for (RingtoneInfo ringtone : ringtones) {
                if (ringtone.isSelected()) {
                    return ringtone;
                }
            }
            return null;
        }

        /**
         * Row items that hold references to all the elements in each ringtone row
         *
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            /**
             * The title of the ringtone.
             */
            protected TextView titleView;

            /**
             * The artist.
             */
            protected TextView artistView;

            /**
             * The length of the audio file.
             */
            protected TextView lengthView;

            /**
             * The play/pause button.
             */
            protected ImageView playButton;

            /**
             * The checkbox to select the ringtone
             */
            protected CheckBox checkBox;

            /**
             * The ad row.
             */
            protected LinearLayout adRow;

            /**
             * The data row.
             */
            protected LinearLayout dataRow;

            /**
             * Instantiates a new ringtone view holder.
             *
             * @param v
             *            the view.
             */
            public ViewHolder(View v) {
                super(v);
                titleView = v.findViewById(R.id.row_title);
                artistView = v.findViewById(R.id.row_artist);
                lengthView = v.findViewById(R.id.row_length);
                playButton = v.findViewById(R.id.play_control);
                checkBox = v.findViewById(R.id.selectionCheckbox);
                adRow = v.findViewById(R.id.ad_row);
                dataRow = v.findViewById(R.id.data_row);
            }
        }
    }
