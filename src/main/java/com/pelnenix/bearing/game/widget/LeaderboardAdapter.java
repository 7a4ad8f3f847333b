/*
 * Feeds a RecyclerView with a leaderboard made of a title row, one row per ranked player, and a
 * closing section for the current user. That section's shape depends on sign-in state and on
 * whether the user is visible. getItemCount and getItemViewType lay out positions from the players
 * list and the Me object. onCreateViewHolder turns each view type number into an inflated holder,
 * and onBindViewHolder picks a bind method by holder class. The list and Me are fixed at
 * construction, while AuthenticationHelper is queried on each of these calls rather than stored.
 */
package com.pelnenix.bearing.game.widget;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.ApplicationDelegate;
import com.pelnenix.bearing.client.account.AuthenticationHelper;
import com.pelnenix.bearing.client.util.ImageLoader;
import com.pelnenix.bearing.game.model.LeaderboardPlayer;
import com.pelnenix.bearing.game.model.Me;
import com.pelnenix.view.StyledMaterialButton;

import java.text.NumberFormat;
import java.util.List;

public class LeaderboardAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Ranked rows in display order; adapter row n (counting from 1) shows element n - 1, because
     * row 0 is the title.
     */
    private List<LeaderboardPlayer> players;
    /**
     * The viewing user, possibly null; the bind methods then leave the user rows unfilled and
     * highlight no player row.
     */
    private Me me;

    public LeaderboardAdapter(List<LeaderboardPlayer> players, Me me) {
        this.players = players;
        this.me = me;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        // Type numbers come from getItemViewType. 0 and 2 are both headers and share one layout,
        // and bindHeaderHolder tells them apart by position.
        switch (viewType) {
            case 0:
            case 2:
                viewHolder = createHeaderHolder(parent);
                break;

            case 1:
                viewHolder = createPlayerHolder(parent);
                break;

            case 3:
                viewHolder = createCurrentPlayerHolder(parent);
                break;

            case 4:
                VHAnonymousPlayer anonymousPlayerViewHolder = createAnonymousPlayerHolder(parent);

                // The login button's visibility is decided once, when the holder is created, from
                // the sign-in state at that moment; binding never touches it again.
                if (AuthenticationHelper.isAuthenticated()) {
                    anonymousPlayerViewHolder.loginButton.setVisibility(View.GONE);
                } else {
                    anonymousPlayerViewHolder.loginButton.setVisibility(View.VISIBLE);
                }

                viewHolder = anonymousPlayerViewHolder;
                break;

            // Type 5 uses the no-rank layout, but its holder subclasses the anonymous one, so it
            // is bound the same way.
            case 5:
                viewHolder = createDisabledPlayerHolder(parent);
                break;

            // Any type not listed above fails at once with a RuntimeException naming the type.
            default:
                throw new RuntimeException("Unable to create view holder - there is no type that matches " + viewType);
        }

        return viewHolder;
    }

    private LeaderboardAdapter.VHHeader createHeaderHolder(ViewGroup parent) {
        View vHeader = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.game_leaderboard_header, parent, false);

        LeaderboardAdapter.VHHeader vh = new LeaderboardAdapter.VHHeader(vHeader);

        return vh;
    }

    private LeaderboardAdapter.VHPlayer createPlayerHolder(ViewGroup parent) {
        View vPlayer = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.game_leaderboard_player, parent, false);

        LeaderboardAdapter.VHPlayer vh = new LeaderboardAdapter.VHPlayer(vPlayer);

        return vh;
    }

    private LeaderboardAdapter.VHAnonymousPlayer createAnonymousPlayerHolder(ViewGroup parent) {
        View vPlayer = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.game_leaderboard_anonymous_player, parent, false);

        LeaderboardAdapter.VHAnonymousPlayer vh = new LeaderboardAdapter.VHAnonymousPlayer(vPlayer);

        return vh;
    }

    private LeaderboardAdapter.VHCurrentPlayer createCurrentPlayerHolder(ViewGroup parent) {
        View vPlayer = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.game_leaderboard_current_player, parent, false);

        LeaderboardAdapter.VHCurrentPlayer vh = new LeaderboardAdapter.VHCurrentPlayer(vPlayer);

        return vh;
    }

    private VHDisabledPlayer createDisabledPlayerHolder(ViewGroup parent) {
        View vPlayer = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.game_leaderboard_no_rank_player, parent, false);

        VHDisabledPlayer vh = new VHDisabledPlayer(vPlayer);

        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // VHCurrentPlayer extends VHPlayer, so it must be tested first; with the order swapped,
        // the user's own row would be bound from the players list by position.
        if (holder instanceof LeaderboardAdapter.VHHeader) {
            LeaderboardAdapter.VHHeader vHeader = (LeaderboardAdapter.VHHeader) holder;

            bindHeaderHolder(vHeader, position);
        } else if (holder instanceof LeaderboardAdapter.VHCurrentPlayer) {
            LeaderboardAdapter.VHCurrentPlayer vCp = (LeaderboardAdapter.VHCurrentPlayer) holder;

            bindCurrentPlayerHolder(vCp);
        } else if (holder instanceof LeaderboardAdapter.VHPlayer) {
            LeaderboardAdapter.VHPlayer vHolder = (LeaderboardAdapter.VHPlayer) holder;

            bindPlayerHolder(vHolder, position);
        } else if (holder instanceof LeaderboardAdapter.VHAnonymousPlayer || holder instanceof VHDisabledPlayer) {
            LeaderboardAdapter.VHAnonymousPlayer vAcp = (LeaderboardAdapter.VHAnonymousPlayer) holder;

            bindAnonymousPlayerHolder(vAcp);
        }
    }

    private void bindHeaderHolder(LeaderboardAdapter.VHHeader holder, int position) {
        // Only the first header sits at position 0; the second header (type 2) follows the player
        // rows and gets the own-rank title.
        if (position == 0) {
            holder.title.setText(ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.game_leaderboard_top10));
        } else {
            holder.title.setText(ApplicationDelegate.getContext().getResources().getString(com.pelnenix.bearing.R.string.game_leaderboard_your_rank));
        }
    }

    private void bindPlayerHolder(LeaderboardAdapter.VHPlayer holder, int position) {
        LeaderboardPlayer player = getPlayer(position);

        // When getPlayer returns null, the recycled row keeps whatever it last displayed.
        if (player != null) {
            bindPlayerData(holder, player);

            String playerOid = player.getOid();
            String currentOid = "";
            if (me != null) {
                currentOid = me.getOid();
            }

            // A row is tinted only when the user is signed in and the row's non-empty oid equals
            // the user's; an empty playerOid never matches, even an empty currentOid. Both
            // branches set a colour because a recycled holder keeps its last background.
            if (AuthenticationHelper.isAuthenticated() && !TextUtils.isEmpty(playerOid) && playerOid.equals(currentOid)) {
                holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_super_light_grey));
            } else {
                holder.itemView.setBackgroundColor(ApplicationDelegate.getContext().getResources().getColor(R.color.cc_white));
            }
        }
    }

    /**
     * Only the avatar and score are filled; this holder has no name or rank views.
     */
    private void bindAnonymousPlayerHolder(LeaderboardAdapter.VHAnonymousPlayer holder) {
        if (me != null) {
            ImageLoader.loadImage(holder.avatar, me.getAvatarUrl());
            holder.score.setText(NumberFormat.getInstance().format(me.getScore()));
        }
    }

    private void bindCurrentPlayerHolder(LeaderboardAdapter.VHCurrentPlayer holder) {
        if (me != null) {
            // Me is passed where a LeaderboardPlayer is expected, so the user's own row gets the
            // same rank, avatar, name and score formatting as the ranked rows.
            bindPlayerData(holder, me);
        }
    }

    private void bindPlayerData(LeaderboardAdapter.VHPlayer holder, LeaderboardPlayer player) {
        // A rank of -1 shows as an empty cell rather than as "-1".
        if (player.getRank() == -1) {
            holder.rank.setText("");
        } else {
            // NumberFormat uses the default locale, so a rank of 1234 shows as "1,234" in an
            // English locale.
            holder.rank.setText(NumberFormat.getInstance().format(player.getRank()));
        }

        ImageLoader.loadImage(holder.avatar, player.getAvatarUrl());
        holder.name.setText(player.getName());
        holder.score.setText(NumberFormat.getInstance().format(player.getScore()));
    }

    /**
     * Maps an adapter position to a list index by subtracting one for the title row, so position 1
     * gives index 0. Returns null when the list is null.
     */
    private LeaderboardPlayer getPlayer(int position) {
        LeaderboardPlayer player = null;

        if (players != null && players.size() >= position - 1) {
            player = players.get(position - 1);
        }

        return player;
    }

    @Override
    public int getItemCount() {
        // With no players the list has a single row, which getItemViewType makes the
        // anonymous-user row.
        int itemCount = 1;

        if (hasPlayers()) {
            // Example with 10 players: a signed-in, visible user outside the top gets 13 rows
            // (title, 10 players, second header, own row). Any other user outside the top gets 12
            // (title, 10 players, one user row). A user in the top, or a null Me, gets 11.
            if (me != null && !me.isInTop10()) {
                if (AuthenticationHelper.isAuthenticated() && me.isVisible()) {
                    itemCount = players.size() + 3; // Title, Top 10, second header and the current player.
                } else {
                    itemCount = players.size() + 2; // Title, Top 10, and 1 Anonymous user.
                }
            } else {
                itemCount = players.size() + 1; // Title + #Players
            }
        }

        return itemCount;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = -1;

        // Positions follow getItemCount's layout; with 10 players, position 0 is the title and
        // positions 1 to 10 are players.
        if (hasPlayers()) {
            if (position == 0) {
                viewType = 0; // Header
            } else if (position < players.size() + 1) {
                viewType = 1; // Player.
            } else if (AuthenticationHelper.isAuthenticated()){
                if(!me.isVisible()) {
                    viewType = 5; //Disabled Player for opt-outs
                } else if(position == players.size() + 1){
                    viewType = 2; //Another Header.
                } else if (position == players.size() + 2) {
                    viewType = 3; // Current Player data.
                } else {
                    viewType = 4; // Anonymous Player data.
                }
            } else {
                viewType = 4; // Anonymous Player data.
            }
        } else {
            viewType = 4; // Anonymous Player data.
        }

        return viewType;
    }

    /**
     * True only for a non-null, non-empty list; an empty list is handled like no list at all.
     */
    private boolean hasPlayers() {
        return players != null && players.size() > 0;
    }

    public static class VHHeader extends RecyclerView.ViewHolder {
        public TextView title;

        public VHHeader(View itemView) {
            super(itemView);
            // The header layout's root view must itself be a TextView, because it is cast
            // directly.
            this.title = (TextView) itemView;
        }
    }

    public static class VHPlayer extends RecyclerView.ViewHolder {
        public TextView rank;
        public ImageView avatar;
        public TextView name;
        public TextView score;

        public VHPlayer(View itemView) {
            super(itemView);
            this.rank = (TextView) itemView.findViewById(R.id.rank);
            this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
            this.name = (TextView) itemView.findViewById(R.id.name);
            this.score = (TextView) itemView.findViewById(R.id.score);
        }
    }

    /**
     * Has the same views as VHPlayer; the separate class lets onBindViewHolder fill the user's own
     * row from Me instead of from the list.
     */
    public static class VHCurrentPlayer extends VHPlayer {
        public VHCurrentPlayer(View itemView) {
            super(itemView);
        }
    }

    public static class VHAnonymousPlayer extends RecyclerView.ViewHolder {
        public ImageView avatar;
        public TextView score;
        public StyledMaterialButton loginButton;

        public VHAnonymousPlayer(View itemView) {
            super(itemView);
            this.avatar = (ImageView) itemView.findViewById(R.id.avatar);
            this.score = (TextView) itemView.findViewById(R.id.score);
            this.loginButton = (StyledMaterialButton) itemView.findViewById(R.id.game_leaderboard_login_button);
        }
    }

    /**
     * Adds nothing to VHAnonymousPlayer; only its class marks rows created for type 5.
     */
    public static class VHDisabledPlayer extends VHAnonymousPlayer {
        public VHDisabledPlayer(View itemView) {
            super(itemView);
        }
    }
}
